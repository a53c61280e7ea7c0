/*
 * Shows one forum topic fetched from a server as a list of posts, and lets a logged-in user add a
 * post or toggle whether the topic is watched. onCreateView reads the topic id from the fragment
 * arguments, registers the fragment with the host activity and calls refresh, which starts
 * GetForum. GetForum's onPostExecute fills the header fields and forumTopicPostList, then calls
 * updateForumTopic to sort, filter and bind them. SendPost and ChangeObserve each send one GET
 * request and then call refresh, so the screen is rebuilt from a fresh fetch. All three tasks map
 * failures to reply prefixes the same way and clear the activity's autoRefresh flag when done.
 */
package pl.fenrator.myfundpl20;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a Start activity, because onCreateView casts getActivity() to Start and uses
 * its tracker, fragList, logged and autoRefresh members.
 */
public class ForumTopicView extends ListFragment {
	private Start 					activity;
	private	Bundle 					bundle;
	private View 					 	v;
	private Tracker 				mTracker;
	
	/**
	 * Case-insensitive substring matched against post text by updateForumTopic, where empty means
	 * every post is shown. It is cleared after each rendering, so it affects one rendering only.
	 */
	private String filter = "";
	private String topicId = "";
	private String topicTitle = "";
	private String topicTicker = "";		
	private String topicKategoria = "";	
	/**
	 * The value "1" marks the topic as watched and turns the watch button blue; any other value
	 * gives the gray button.
	 */
	private String observe = "";	
	
	/**
	 * Posts from the last successful fetch. GetForum clears and refills the list, and
	 * updateForumTopic sorts it in place.
	 */
	private List<ForumTopicPost> 		forumTopicPostList = new ArrayList<ForumTopicPost>();                 			
    /**
     * Both mapping arrays are empty and are passed unchanged to ForumTopicPostAdapter.
     */
    private String[] 								from = new String[] { };                   
    private int[]         							to = new int[] { };                
    /**
     * Rows actually bound to the list, one map per post that passes the filter, with the string
     * keys id, post, postData and postAuthor.
     */
    private List<HashMap<String, String>> 		aList = new ArrayList<HashMap<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// v has to be assigned before refresh runs below, since refresh looks up the edit field in
		// it.
		v = inflater.inflate(R.layout.forum_topic_view, container, false);
		
		bundle = getArguments();		
		activity = (Start) getActivity();		
		
		mTracker = activity.getDefaultTracker();
		topicId = bundle.getString(Start.CUR_PAGE_FORUM_ID);
		
		// The fragment registers itself in the activity's fragList, and the options menu is
		// rebuilt right after.
		this.activity.fragList.add(this);
		activity.invalidateOptionsMenu();
		// The fetch starts before onViewCreated. Its result is delivered later on the main thread,
		// and only then does updateForumTopic touch the list view.
		refresh();
				
		return v;
	}  
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView listView = getListView();
        // The list gets a light gray divider one pixel high.
        listView.setDivider(getResources().getDrawable(R.color.grayLight));
        listView.setDividerHeight(1);  		
	    
  
		// Tapping a post does nothing, because the listener body is empty.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        }

	    });

		// Every time the view is created, one screen-view hit named "Forum" and one Action/Share
		// event are sent.
		Log.i("onPageSelected", "Analytics Anzlizy_A");
		mTracker.setScreenName("Forum");	
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Share").build());		
		
		LinearLayout editTextBox = (LinearLayout)v.findViewById(R.id.editTextBox);			        			
		LinearLayout editTextBoxInfo = (LinearLayout)v.findViewById(R.id.editTextBoxInfo);			
		// Logged-in users see the input box, and everyone else sees the info box instead. The send
		// and watch listeners below are attached in both cases.
		if(activity.logged){
			editTextBox.setVisibility(View.VISIBLE);
			editTextBoxInfo.setVisibility(View.GONE);
		} else{
			editTextBoxInfo.setVisibility(View.VISIBLE);
			editTextBox.setVisibility(View.GONE);			
		}
				
	    ImageButton imageButton = (ImageButton) v.findViewById(R.id.imageButton);	    
	    imageButton.setImageResource(R.drawable.ic_action_send);
	    
	    ImageButton imageButtonObserve = (ImageButton) v.findViewById(R.id.imageButtonObserve);
	    imageButtonObserve.setImageResource(R.drawable.ic_action_new_observe);
	    
	    imageButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
			    // The spinner turned on here is turned off in SendPost.onPostExecute, and the
			    // refresh that follows turns it on again.
			    activity.setProgressBarIndeterminateVisibility(true);
				new SendPost().execute("");			        	        			
			}
	    });  	
	    
	    imageButtonObserve.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
			    activity.setProgressBarIndeterminateVisibility(true);
				new ChangeObserve().execute("");			        	        			
			}
	    });  			
	}	
	
	/**
	 * Renders the header and list from fields set by GetForum. setFilter also calls it to
	 * re-render cached data without a new request.
	 */
	private void updateForumTopic(){
		TextView forumTopicTitle = (TextView) v.findViewById(R.id.forumTopicTitle);	
		forumTopicTitle.setText(topicTitle);
		
		TextView tickerFotumTopic =(TextView) v.findViewById(R.id.tickerFotumTopic);
		tickerFotumTopic.setText(topicTicker);
		
		TextView kategoriaFotumTopic =(TextView) v.findViewById(R.id.kategoriaFotumTopic);	
		kategoriaFotumTopic.setText(topicKategoria);
		
	    ImageButton imageButtonObserve = (ImageButton) v.findViewById(R.id.imageButtonObserve);
	    // The watch button is blue (#4259DA) only when observe is exactly "1", and gray (#505050)
	    // for any other value, including empty.
	    if(observe.equals("1")){
	    	imageButtonObserve.setBackgroundColor(Color.parseColor("#4259DA"));
	    } else{
	    	imageButtonObserve.setBackgroundColor(Color.parseColor("#505050"));
	    }		
		
		// sortowanie forum		
		ComparatorForumTopic sortForumTopic = new ComparatorForumTopic();
		// Sorts by the "data" key in ascending order, as ComparatorForumTopic defines it. The sort
		// happens in place before filtering, so filtered rows keep the same relative order.
		sortForumTopic.setSortType("data", "asc");
		Collections.sort(forumTopicPostList, sortForumTopic);	
		
		
		aList.clear();	
	    for(int i=0; i<forumTopicPostList.size(); i++){
	    	// Both sides are lowercased before matching. For example, filter "ABC" matches a post
	    	// containing "xabcx", and an empty filter matches every post.
	    	if(
	    			forumTopicPostList.get(i).post().toLowerCase().contains(filter.toLowerCase()) || filter.length()==0
	    	){
			    HashMap<String,String> item = new HashMap<String,String>(); 			
		        // The id is stored as a string because each row map holds only strings.
		        item.put("id", String.valueOf(forumTopicPostList.get(i).id()));
		        item.put("post", forumTopicPostList.get(i).post()); 
		        item.put("postData", forumTopicPostList.get(i).postData());
		        item.put("postAuthor", forumTopicPostList.get(i).postAuthor());
		        aList.add(item);
	    	}
    	}    
	    ForumTopicPostAdapter adapter = new ForumTopicPostAdapter (activity, aList, R.layout.forum_topic_view, from, to);
	    setListAdapter(adapter);
	    // Selecting position size() scrolls toward the bottom of the list, past the last of the
	    // sorted rows.
	    getListView().setSelection(forumTopicPostList.size());
	    	    
	    // Clearing the filter here means the next render, for example after a fetch, shows all
	    // posts again.
	    filter = "";
	}		
	
	/**
	 * Empties and unfocuses the input field, shows the spinner and starts a new GetForum. It runs
	 * at creation and after every send or watch toggle, so any typed text is dropped each time.
	 */
	public void refresh(){	

		Log.i("dialogInfo","refresh"); 	      	
	    activity.setProgressBarIndeterminateVisibility(true);
	    EditText editText = (EditText)v.findViewById(R.id.editText);			        		        			
	    editText.setText("");
	    editText.clearFocus();
	    new GetForum().execute("");	        		        			
	}	
	
	/**
	 * Re-renders the cached posts with s as the filter and sends no request. The view must already
	 * exist, because updateForumTopic looks up widgets in v.
	 */
	public void setFilter(String s){	
		filter = s;
		updateForumTopic();
	}
	
	/**
	 * Fetches the topic as JSON. doInBackground returns the raw body, or text starting with
	 * "<LoginError>" for a non-200 status or "<Error>" when an exception is thrown, and
	 * onPostExecute branches on those prefixes.
	 */
	private class GetForum	extends AsyncTask<String, Void, String> {
		   @Override
		   protected void onPreExecute() {
		   }
		   @Override
		    protected String doInBackground(String... params) {
		    	StringBuilder builder = new StringBuilder();
		    	HttpClient client = new DefaultHttpClient();
		    	// The session id comes from private preferences and is an empty string if it was
		    	// never stored.
		    	SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Start.MODE_PRIVATE);
		        String sesId = settings.getString("SES_ID", "");		        
		        // The random UUID in the query makes every request URL distinct, so a cached reply
		        // to an earlier identical URL cannot be reused.
		        String myUrl = "https://fenrator.pl/mobileAppGetForumTopic_v11.php?topicId=" + topicId + "&SesId=" + sesId + "&dumb=" + UUID.randomUUID().toString();    	   
		    	HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(myUrl)); 		    	
		        // session id is kept out of the log
		        Log.i("URL: ",myUrl.substring(0, myUrl.indexOf("&SesId=")));		    	    
		    	try {
		          HttpResponse response = client.execute(httpGet);
		          StatusLine statusLine = response.getStatusLine();
		          int statusCode = statusLine.getStatusCode();
		          if (statusCode == 200) {
		            HttpEntity entity = response.getEntity();
		            InputStream content = entity.getContent();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(content));	
		            String line; 
		            // Lines are joined without separators. JSON parsing is unaffected, but line
		            // breaks inside the body are lost.
		            while ((line = reader.readLine()) != null) {
		            	builder.append(line);	
		            }
		          } else {
		        	  return "<LoginError> Błąd połączenia "+ "z serwisem fenrator.pl ";
		          }
		        } catch (ClientProtocolException e) {
		        	return "<Error> "+e.getMessage();
		        } catch (IOException e) {
		        	return "<Error> "+e.getMessage();
		        } catch (Exception e) {
		        	return "<Error> "+e.getMessage();
		        } finally {
		        	// The connection manager is shut down on every path, including the early error
		        	// returns above.
		        	client.getConnectionManager().shutdown();
		        }	
		    	return builder.toString();
		    }
		    @Override
		    protected void onPostExecute(String jsonList) {   
		    	try{
		    		activity.setProgressBarIndeterminateVisibility(false);
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}
		    	
		    	// A 200 reply whose body itself starts with "<AutorisationError>" is handled by
		    	// the third branch. All three error dialogs are suppressed while autoRefresh is
		    	// set.
		    	if(jsonList.startsWith("<LoginError>",0)){  		
		    		if(!activity.autoRefresh){	
		    			activity.dialogInfo("Pobieranie danych forum","Błąd połączenia z serwisem fenrator.pl"+"\n"+"Spróbuj odświeżyć za chwilę.",1,false,false);
		    		}
		        } else if(jsonList.startsWith("<Error>")){	
		        	if(!activity.autoRefresh){	
		        		activity.dialogInfo("Pobieranie danych forum","Brak połączenia z fenrator.pl!"+"\n"+"Sprawdź czy masz włączoną transmisję danych.",1,false,false);
		        	}
		        } else if(jsonList.startsWith("<AutorisationError>")){
		        	if(!activity.autoRefresh){	
		        		activity.dialogInfo("Pobieranie danych forum","Błędna autoryzacja w serwise fenrator.pl!"+"\n"+"Spróbuj wylogować się i zalogować ponownie.",1,false,false);
		        	}		        		
		        
		    	} else if(jsonList.length()!=0){	    		    		 	    		 
		    		// The list is cleared only for a non-empty body without an error prefix, so a
		    		// failed fetch leaves the previously shown posts on screen.
		    		forumTopicPostList.clear(); 	    		 
			        JSONObject json_data = null;   	        
			        try{
			        	json_data = new JSONObject(jsonList);				        
			        	
			        	// getString throws when any of these four keys is missing. The catch below
			        	// then logs the error and skips updateForumTopic, so the header and list
			        	// stay as they were.
			        	topicTitle =  json_data.getString("title");		    
			        	topicTicker =  json_data.getString("nazwaWaloru");
			        	topicKategoria =  json_data.getString("kategoria");
			        	observe =  json_data.getString("observe");			        	
			        	
				        // "posts" is optional. When it is absent or not an object, an empty object
				        // is used, so the header still renders with no rows.
				        JSONObject json_dataP = null;			        
				        try{
				        	json_dataP = json_data.getJSONObject("posts");	
				        } catch(JSONException e){				        				    	    		      
				        }				        
						if(json_dataP == null){
							json_dataP = new JSONObject();
						}
						// Keys come out in JSONObject's own order, which is why updateForumTopic
						// sorts the posts before showing them.
						Iterator<?> i = json_dataP.keys();					
						while(i.hasNext()){
							// Every post needs all four fields. One missing field aborts the loop,
							// and posts added before it stay in the list without being rendered
							// until the next update.
							JSONObject json_dataX = json_dataP.getJSONObject((String) i.next());	
							int id 									= json_dataX.getInt("id");	
							String post 						= json_dataX.getString("post");
							String postData 					= json_dataX.getString("postData");
							String postAuthor 					= json_dataX.getString("postAuthor");							
							ForumTopicPost x = new ForumTopicPost(id, post, postData, postAuthor);
							forumTopicPostList.add(x);	
							
							Log.i("Pobieranie: ",postData);
						} 					
						updateForumTopic();
			        } catch(Exception e){
			        	Log.e("JSON Parser", "Error parsing data "+e.toString());
			        }	 
		        } else {
		        	// Only an empty body reaches this branch, and it is passed to the dialog as
		        	// the message text.
		        	if(!activity.autoRefresh){		    		

		        		activity.dialogInfo("Pobieranie danych forum",jsonList,1,false,false);
		        	}
		        }
		        
		        // The flag is cleared after every outcome, so suppressing error dialogs covers a
		        // single reply.
		        activity.autoRefresh = false;		        
		    }
		}	    
	
	/**
	 * Sends the text from the input field as a new post in this topic, then always reloads the
	 * topic.
	 */
	private class SendPost	extends AsyncTask<String, Void, String> {
		   private String post = "";
		   @Override
		   protected void onPreExecute() {
		       // The text is read in onPreExecute on the main thread, because doInBackground runs
		       // off it and must not touch views.
		       EditText et = (EditText)v.findViewById(R.id.editText);
		       post = et.getText().toString();
		   }
		   @Override
		    protected String doInBackground(String... params) {
		    	StringBuilder builder = new StringBuilder();
		    	HttpClient client = new DefaultHttpClient();
		    	SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Start.MODE_PRIVATE);
		        String sesId = settings.getString("SES_ID", "");
		        
		        String postEnc = "";
		        try {
		        	// UTF-8 URL encoding keeps spaces, ampersands and non-ASCII letters intact in
		        	// the query. For example, "a b&c" becomes "a+b%26c".
		        	postEnc = URLEncoder.encode(post, "UTF-8");		        	
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		        String myUrl = "https://fenrator.pl/mobileAppForumSavePost_v11.php?post="+postEnc+"&topicId="+topicId+"&SesId=" + sesId + "&dumb=" + UUID.randomUUID().toString();		    			        		    	
		    	HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(myUrl)); 		    	
		        // session id is kept out of the log
		        Log.i("URL: ",myUrl.substring(0, myUrl.indexOf("&SesId=")));		    	    
		    	try {
		          HttpResponse response = client.execute(httpGet);
		          StatusLine statusLine = response.getStatusLine();
		          int statusCode = statusLine.getStatusCode();
		          if (statusCode == 200) {
		            HttpEntity entity = response.getEntity();
		            InputStream content = entity.getContent();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(content));	
		            String line; 
		            while ((line = reader.readLine()) != null) {
		            	builder.append(line);	
		            }
		          } else {
		        	  return "<LoginError> Błąd połączenia "+ "z serwisem fenrator.pl ";
		          }
		        } catch (ClientProtocolException e) {
		        	return "<Error> "+e.getMessage();
		        } catch (IOException e) {
		        	return "<Error> "+e.getMessage();
		        } catch (Exception e) {
		        	return "<Error> "+e.getMessage();
		        } finally {
		        	client.getConnectionManager().shutdown();
		        }	
		    	return builder.toString();
		    }
		    @Override
		    protected void onPostExecute(String jsonList) {   
		    	try{
		    		activity.setProgressBarIndeterminateVisibility(false);
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}
		    	if(jsonList.startsWith("<LoginError>",0)){   		
		    		if(!activity.autoRefresh){	
		    			activity.dialogInfo("Zapisywanie wpisu","Błąd połączenia z serwisem fenrator.pl"+"\n"+"Spróbuj odświeżyć za chwilę.",1,false,false);
		    		}
		        } else if(jsonList.startsWith("<Error>")){	
		        	if(!activity.autoRefresh){	
		        		activity.dialogInfo("Zapisywanie wpisu","Brak połączenia z fenrator.pl!"+"\n"+"Sprawdź czy masz włączoną transmisję danych.",1,false,false);
		        	}
		        } else if(jsonList.startsWith("<AutorisationError>")){
		        	if(!activity.autoRefresh){	
		        		activity.dialogInfo("Zapisywanie wpisu","Błędna autoryzacja w serwise fenrator.pl!"+"\n"+"Spróbuj wylogować się i zalogować ponownie.",1,false,false);
		        	}		        		
		        
		    	} else if(jsonList.length()!=0){	    		    		 
		    		try{
		    			JSONObject json_data = null;    
			        	// The reply is expected as an object with "status" holding "code" and
			        	// "text". A missing key throws, and the catch only logs it.
			        	json_data = new JSONObject(jsonList).getJSONObject("status");				        
			        	String status =  json_data.getString("code");
			        	String statusMessage =  json_data.getString("text");
			        	
			        	boolean stat = false;
			        	// Only the code "1" sets stat. With stat set, the server's text is shown
			        	// in a dialog; any other code shows a fixed toast.
			        	if(status.equals("1")){
			        		stat = true;
			        	}
			        	
			        	if(stat==true){	
			        		activity.dialogInfo("Dodawanie wpisu",statusMessage,(stat?1:0),false,false);
			        	} else{
				        	Toast.makeText(getActivity(), "Wpis został dodany!", Toast.LENGTH_LONG).show();				    		  
			        	}; 				        		     	        	
				    } catch(Exception e){
				        Log.e("JSON Parser", "Error parsing data "+e.toString());
				    }    		    	         
		        } else {
		        	if(!activity.autoRefresh){		    		

		        		activity.dialogInfo("Zapisywanie wpisu",jsonList,1,false,false);
		        	}
		        }
		    	
			    // refresh runs after every outcome, including errors, so the input field is
			    // emptied and the topic reloaded in all cases.
			    refresh();		        
		        activity.autoRefresh = false;		        
		    }
		}	  	
	
	/**
	 * Asks the server to change the watched state of this topic. The new state appears only after
	 * the following refresh, through the observe field and the button color.
	 */
	private class ChangeObserve	extends AsyncTask<String, Void, String> {
		   @Override
		   protected void onPreExecute() {
		   }
		   @Override
		    protected String doInBackground(String... params) {
		    	StringBuilder builder = new StringBuilder();
		    	HttpClient client = new DefaultHttpClient();
		    	SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Start.MODE_PRIVATE);
		        String sesId = settings.getString("SES_ID", ""); 		        		        			    
		        String myUrl = "https://fenrator.pl/mobileAppForumChangeObserve_v11.php?topicId="+topicId+"&SesId=" + sesId + "&dumb=" + UUID.randomUUID().toString();		    			        		    	
		    	HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(myUrl)); 		    	
		        // session id is kept out of the log
		        Log.i("URL: ",myUrl.substring(0, myUrl.indexOf("&SesId=")));		    	    
		    	try {
		          HttpResponse response = client.execute(httpGet);
		          StatusLine statusLine = response.getStatusLine();
		          int statusCode = statusLine.getStatusCode();
		          if (statusCode == 200) {
		            HttpEntity entity = response.getEntity();
		            InputStream content = entity.getContent();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(content));	
		            String line; 
		            while ((line = reader.readLine()) != null) {
		            	builder.append(line);	
		            }
		          } else {
		        	  return "<LoginError> Błąd połączenia "+ "z serwisem fenrator.pl ";
		          }
		        } catch (ClientProtocolException e) {
		        	return "<Error> "+e.getMessage();
		        } catch (IOException e) {
		        	return "<Error> "+e.getMessage();
		        } catch (Exception e) {
		        	return "<Error> "+e.getMessage();
		        } finally {
		        	client.getConnectionManager().shutdown();
		        }	
		    	return builder.toString();
		    }
		    @Override
		    protected void onPostExecute(String jsonList) {   
		    	try{
		    		activity.setProgressBarIndeterminateVisibility(false);
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}
		    	if(jsonList.startsWith("<LoginError>",0)){   		
		    		if(!activity.autoRefresh){	
		    			activity.dialogInfo("Zapisywanie do obserwowanych","Błąd połączenia z serwisem fenrator.pl"+"\n"+"Spróbuj odświeżyć za chwilę.",1,false,false);
		    		}
		        } else if(jsonList.startsWith("<Error>")){	
		        	if(!activity.autoRefresh){	
		        		activity.dialogInfo("Zapisywanie do obserwowanych","Brak połączenia z fenrator.pl!"+"\n"+"Sprawdź czy masz włączoną transmisję danych.",1,false,false);
		        	}
		        } else if(jsonList.startsWith("<AutorisationError>")){
		        	if(!activity.autoRefresh){	
		        		activity.dialogInfo("Zapisywanie do obserwowanych","Błędna autoryzacja w serwise fenrator.pl!"+"\n"+"Spróbuj wylogować się i zalogować ponownie.",1,false,false);
		        	}		        		
		        
		    	} else if(jsonList.length()!=0){	    		    		 
		    		try{
		    			JSONObject json_data = null;    
			        	// The reply uses the same status object as SendPost, but here both
			        	// branches show the server's text.
			        	json_data = new JSONObject(jsonList).getJSONObject("status");				        
			        	String status =  json_data.getString("code");
			        	String statusMessage =  json_data.getString("text");
			        	
			        	boolean stat = false;
			        	if(status.equals("1")){
			        		stat = true;
			        	}
			        	
			        	if(stat==true){	
			        		activity.dialogInfo("Zapisywaie do obserwowanych",statusMessage,(stat?1:0),false,false);
			        	} else{
				        	Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_LONG).show();				    		  
			        	}; 				        		     	        	
				    } catch(Exception e){
				        Log.e("JSON Parser", "Error parsing data "+e.toString());
				    }    		    	         
		        } else {
		        	if(!activity.autoRefresh){		    		

		        		activity.dialogInfo("Zapisywanie do obserwowanych",jsonList,1,false,false);
		        	}
		        }
	        
			    // As in SendPost, refresh runs after every outcome, so the button color always
			    // reflects the state returned by the next fetch.
			    refresh();
		        activity.autoRefresh = false;		        
		    }
		}		
	
	/**
	 * Taps on list rows are ignored here as well.
	 */
	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {

	}
}
