/*
 * Shows the forum topic list. onCreateView reads the page ticker as a text filter, registers the
 * fragment with the hosting Start activity and calls refresh, which runs GetForum in the
 * background. GetForum downloads the topics as JSON, fills forumTopicsList on the main thread and
 * calls updateForumTopics. That method sorts the topics, keeps those matching the filter and
 * rebuilds aList and the list adapter. A tap on a row or on the floating button hands a new topic
 * or new-topic fragment to the activity, and setFilter reapplies a filter to the cached topics
 * without a network call.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONObject;

public class ForumView extends ListFragment{

	private Start activity;
	private Bundle bundle;
	private Tracker mTracker;
	private View v;
	/**
	 * Case-insensitive substring matched against each topic's title and ticker; the empty string
	 * matches every topic, and updateForumTopics resets it to empty after each rebuild.
	 */
	private String filter = "";
	/**
	 * Topics from the latest download; updateForumTopics sorts this list in place and builds the
	 * shown rows from it.
	 */
	private List<ForumTopics> forumTopicsList = new ArrayList<ForumTopics>();
	/**
	 * Both mapping arrays stay empty and are handed as they are to ForumTopicAdapter.
	 */
	private String[] from = {};
    private int[] to = {};
    /**
     * One map per topic that passed the filter, in display order; list positions in the row click
     * handler index straight into it, so it must only change together with a new adapter.
     */
    private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {		
		v = inflater.inflate(R.layout.forum_topics_view, container, false);
		// Arguments are required here: a missing bundle or a null CUR_PAGE_TICKER value makes the
		// calls below throw.
		bundle = this.getArguments();
		activity = (Start)getActivity();
		mTracker = activity.getDefaultTracker();
		
		bundle.getString(Start.CUR_PAGE_PORTFEL);
		filter = bundle.getString(Start.CUR_PAGE_TICKER);
		// These two values are the ticker strings this fragment itself passes to the topic and
		// new-topic screens, so here they mean no filter rather than text to match.
		if ( filter.equals ("Forum") ||  filter.equals ("Nowy wątek")) filter="";
		Log.i("onCreateView ForumTopics", "at filter: "+ filter + " nazwa "+ bundle.getString(Start.CUR_PAGE_TICKER_NAZWA));
		
		
	    // grupa is set to 17 for this list, and the click handlers below set 18 for the topic
	    // screen and 19 for the new-topic screen before switching.
	    activity.grupa = "17";

	    Log.i("onCreateView"," fragList: ForumView");
	    activity.fragList.add(this);
	    activity.invalidateOptionsMenu();

		// Starts the background download; onPostExecute runs on the main thread, so its result can
		// only fill the list after this method has returned.
		refresh();
		return v;
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView lv = getListView();
        lv.setDivider(getResources().getDrawable(R.color.grayLight));
        lv.setDividerHeight(1);
        // Row taps are handled by this listener; onListItemClick below is left empty.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			Fragment newContent = new ForumTopicView();
	        Bundle bundle = new Bundle();
	        bundle.putString(Start.CUR_PAGE_TITLE, "Forum");
	        bundle.putString(Start.CUR_PAGE_GROUP, "18");
	        bundle.putString(Start.CUR_PAGE_TICKER, "Forum");
	        // position indexes aList directly, which lines up with the rows because the adapter is
	        // built from this same aList in updateForumTopics.
	        bundle.putString(Start.CUR_PAGE_FORUM_ID, aList.get(position).get("id"));
	        
	        Log.i("Show_topic: ", aList.get(position).get("ticker")+" "+aList.get(position).get("id"));
	        activity.grupa = "18";
	       	// Here v is the tapped row view, which shadows the fragment's root view field of the
	       	// same name.
	       	activity.setSelected(v);
	       	newContent.setArguments(bundle);
	       	
	       	activity.closeDrawer();
	        activity.switchFragment(newContent, true, "topic");
		}
	});
		
		// Looked up on the fragment field v, the inflated layout, since no shadowing parameter
		// exists in this scope.
		FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab_new_tipic);
		fab.setOnClickListener(new View.OnClickListener() {
			
		 @Override
		 public void onClick(View paramView) {
			  Log.i("FloatingActionButton", "tappted");
			  
			  // Opens the new-topic screen with no forum id in its arguments, unlike a row tap.
			  Fragment newContent = new ForumNewTopicView();
		        Bundle bundle = new Bundle();
		        bundle.putString(Start.CUR_PAGE_TITLE, "Nowy wątek");
		        bundle.putString(Start.CUR_PAGE_GROUP, "19");
		        bundle.putString(Start.CUR_PAGE_TICKER, "Nowy wątek");
		       	
		       	activity.grupa = "19";
		       	activity.setSelected(paramView);
		       	newContent.setArguments(bundle);
		       	
		       	activity.closeDrawer();
		        activity.switchFragment(newContent, true, "newTopic");
		 }
		});
		
		Log.i("onPageSelected", "Analytics Anzlizy_A");
		// Every time the view is created, one screen view named Forum and one Action/Share event
		// are sent to the analytics tracker.
		mTracker.setScreenName("Forum");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.send(new HitBuilders.EventBuilder()
			  .setCategory("Action")
			  .setAction("Share")
			  .build());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	
	private void updateForumTopics()
	{
		
		// The comparator is set to key "data" in "desc" order, and Collections.sort reorders
		// forumTopicsList itself, so the cached list keeps this order afterward.
		ComparatorForumTopics c = new ComparatorForumTopics();
		c.setSortType("data", "desc");
		//Sorting
		Collections.sort(forumTopicsList,c);
		// aList is cleared and refilled rather than replaced, so the click handler keeps reading
		// the same list object the adapter receives.
		aList.clear();
		for (int i=0;i<forumTopicsList.size();i++)
		{
			Log.i("updateForumTopics", "i "+i+"filter "+filter );
			// A topic passes when its title or ticker contains the filter, ignoring case, or when
			// the filter is empty; with filter "abc", a ticker "XABCY" passes because both sides
			// are lowercased first.
			if ( forumTopicsList.get(i).title().toLowerCase().contains(filter.toLowerCase()) ||
					forumTopicsList.get(i).ticker().toLowerCase().contains(filter.toLowerCase()) ||
					filter.length() == 0 )
			{
				Log.i("updateForumTopics", "filter "+filter );
				HashMap<String, String> hm = null;
				hm = new HashMap<String, String>();
				// Every value is stored as a string, so id and the numeric counters go through
				// String.valueOf; the click handler reads the "id" and "ticker" keys.
				hm.put("id",String.valueOf(forumTopicsList.get(i).id()));
				hm.put("title", forumTopicsList.get(i).title());
				hm.put("ticker",forumTopicsList.get(i).ticker());
				hm.put("nazwaWaloru",forumTopicsList.get(i).nazwaWaloru());
				hm.put("author",forumTopicsList.get(i).author());
				hm.put("kategoria",forumTopicsList.get(i).kategoria());
				hm.put("lastPost",forumTopicsList.get(i).lastPost());
				hm.put("lastPostData",forumTopicsList.get(i).lastPostData());
				hm.put("lastPostAuthor",forumTopicsList.get(i).lastPostAuthor());
				hm.put("wpisy",String.valueOf(forumTopicsList.get(i).wpisy()));
				hm.put("wyswietlenia",String.valueOf(forumTopicsList.get(i).wyswietlenia()));
				hm.put("observe",String.valueOf(forumTopicsList.get(i).observe()));
				hm.put("push",String.valueOf(forumTopicsList.get(i).push()));
				aList.add(hm);
			}
		}
		// A new adapter is set on each rebuild, so the list shows exactly the freshly filled
		// aList.
		setListAdapter(new ForumTopicAdapter(activity, 
				aList, R.layout.forum_topics_view, from, to));
		// Clearing here makes the filter apply to this one rebuild; the next refresh shows every
		// topic unless setFilter is called again.
		filter = "";
	}


	/**
	 * Downloads the topic list off the main thread and returns either the raw JSON body or a
	 * string starting with an error tag; onPostExecute routes on that tag.
	 */
	private class GetForum extends AsyncTask<String, Void, String> {
		
		@Override
	    protected void onPreExecute() {
	    }
	    @Override
	    protected String doInBackground(String... response) {
	        HttpClient client = new DefaultHttpClient();
	    	StringBuilder stringBuilder = new StringBuilder();
	    	// The session id comes from the app's private preferences; when none is stored, an
	    	// empty SesId parameter is sent.
	    	SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
	    	String SesId = settings.getString("SES_ID", "");
	    	// A fresh random UUID is appended so that no two request URLs are the same.
	    	String RequestURL = "https://portfolio-app.example/mobileAppGetForumTopics_v11.php?SesId="+SesId+"&dumb="+UUID.randomUUID().toString();
	    	HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(RequestURL) );
	    	// session id is kept out of the log
	    	Log.i("URL: ", RequestURL.replace("SesId="+SesId, "SesId=***"));
			
			try {
				 HttpResponse response2 = client.execute(httpGet);
				 StatusLine statusLine = response2.getStatusLine();
				 int statusCode = statusLine.getStatusCode();
			     // Any status other than 200 is reported as the <LoginError> tag, whatever the
			     // actual code was.
			     if (statusCode == 200) {
			            HttpEntity httpEntity = response2.getEntity();
				        InputStream inputStream = httpEntity.getContent();
				        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				        String line = null;
				        // Lines are appended without their line breaks.
				        while ((line = reader.readLine()) != null) {
				        	stringBuilder.append(line);
				        }
				        reader.close();
				} else {
					return "<LoginError> Błąd połączenia z serwisem portfolio-app.example ";
			    }
					
				} catch (ClientProtocolException e) {
					return "<Error> "+e.getMessage();
				} catch (IOException e) {
					return "<Error> "+e.getMessage();
				} catch (Exception e) {
					return "<Error> "+e.getMessage();
				} finally {
					// The finally block runs on every path, the early error returns included, so
					// the connection manager is always shut down.
					client.getConnectionManager().shutdown();
				}
				return stringBuilder.toString();
				
			}

	    @Override
	    protected void onPostExecute(String result_json) {
	    
	    	try {
	    		// Hiding the progress indicator has its own try so that a failure there cannot
	    		// stop the result from being handled.
	    		activity.setProgressBarIndeterminateVisibility(false);
	    	}  catch ( Exception e) {
				e.printStackTrace();
			}
	    	
	    	// <LoginError> and <Error> come from doInBackground, while <AutorisationError> can
	    	// only come from the server body itself; any other non-empty text is parsed as JSON.
	    	if (result_json.startsWith("<LoginError>", 0))
	    {
		  			// Every error dialog here is skipped while the activity's autoRefresh flag is
		  			// set.
		  			if (!activity.autoRefresh) activity.dialogInfo("Pobieranie danych forum", "Błąd połączenia z serwisem portfolio-app.example\nSpróbuj odświeżyć za chwilę.", 1, false, false);
			 } else if (result_json.startsWith("<Error>"))
		  		  { 
		  			if (!activity.autoRefresh) activity.dialogInfo("Pobieranie danych forum", "Brak połączenia z portfolio-app.example!\nSprawdź czy masz włączoną transmisję danych.", 1, false, false);
		  		  } else if (result_json.startsWith("<AutorisationError>"))
		  		  { 
		  			if (!activity.autoRefresh) activity.dialogInfo("Pobieranie danych forum", "Błędna autoryzacja w serwise portfolio-app.example!\nSpróbuj wylogować się i zalogować ponownie.", 1, false, false);
		  		  } else if (result_json.length()!=0) 
		    {
				// Old topics are dropped before parsing, so after a parse failure the cached list
				// holds only the topics read before it.
				forumTopicsList.clear();
		        try {
				    JSONObject json_data = new JSONObject(result_json);
				    JSONObject json_data2;
				    // Top-level keys are ignored, and each value must be an object carrying all
				    // thirteen fields read below; a missing or mistyped field throws and ends the
				    // loop.
				    Iterator<String> i = json_data.keys();
				    while (i.hasNext()) {
				    	String name = i.next();
					    json_data2 = json_data.getJSONObject(name);
					    int id = json_data2.getInt("id");
						String title = json_data2.getString("title");
						String ticker = json_data2.getString("ticker");
						String nazwaWaloru = json_data2.getString("nazwaWaloru");
						String author = json_data2.getString("author");
						String kategoria = json_data2.getString("kategoria");
						String lastPost = json_data2.getString("lastPost");
						String lastPostData = json_data2.getString("lastPostData");
						String lastPostAuthor = json_data2.getString("lastPostAuthor");
						int wpisy = json_data2.getInt("wpisy");
						int wyswietlenia = json_data2.getInt("wyswietlenia");
						int observe = json_data2.getInt("observe");
						int push = json_data2.getInt("push");
						// The constructor takes author before ticker, unlike the order in which
						// the fields are read above.
						ForumTopics d3 = new ForumTopics(id, title, author, ticker, nazwaWaloru, kategoria, lastPost, lastPostData, lastPostAuthor,
							wpisy, wyswietlenia, observe, push);
						forumTopicsList.add(d3);
						Log.i("Pobieranie: ",title);
					}
		            // Reached only when every entry parsed; after an exception the adapter keeps
		            // showing the previous rows.
		            updateForumTopics();
		        } catch(Exception e){
		            Log.e("JSON Parser", "Error parsing data "+e.toString());
		        }
		    }
			else //--- Błąd
			{
				// Reached only for an empty body, so the dialog text is the empty result.
				if (!activity.autoRefresh) activity.dialogInfo("Pobieranie danych forum", result_json, 1, false, false);
			}
	    	
	    	// Cleared after every result, so later failures outside an auto-refresh show their
	    	// dialogs.
	    	activity.autoRefresh = false;
	    }

	}
	
	/**
	 * Shows the activity's progress indicator, which onPostExecute hides, and starts a new
	 * download; the string passed to execute is never read.
	 */
	public void refresh() {
		activity.setProgressBarIndeterminateVisibility(true);	
		
		new GetForum().execute("");
		
	}
	
	/**
	 * Reapplies a filter to the topics already downloaded, without a network call; the rebuild
	 * then clears the filter again.
	 */
	public void setFilter(String filters) {
		filter = filters;
		updateForumTopics();
		
	}
	
	
}
