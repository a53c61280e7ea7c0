/*
 * Renders the forum topic list. Each row is filled from one map of string fields: id, title,
 * ticker name, category, authors, last post HTML and date, and counts. Each row also has a
 * floating button that switches notifications for its topic, shown only when a user name is
 * stored. Clicking it flips the row's push text and button tint, writes the new value into the
 * backing list, and starts ChangeNoPush. ChangeNoPush sends the change with the session id as one
 * GET request and reports the server's answer through the host Start activity or a toast.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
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
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ForumTopicAdapter extends SimpleAdapter {
    /**
     * The same list passed to SimpleAdapter. getView reads rows from it by position, and the click
     * handler writes the "push" key back into it, so rows built later show the toggled state.
     */
    private final List<HashMap<String, String>> aList;
	private final Context context;
	private final int resource;
	private final String[] from;
	private final int[] to;


	public ForumTopicAdapter(Context context,List< HashMap< String,String > > aList, int resource, String[] from, int[] to) {
		super(context, aList, resource, from, to);
		this.context = context;
		this.aList = aList;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}
	
	/**
	 * Inflates a new row on every call and ignores inView, so no row views are reused. The row map
	 * must hold non-null "observe" and "lastPostData" values, and also "push" when a user name is
	 * stored, because equals or replace is called on them.
	 */
	@Override
    public View getView(final int pos, View inView, ViewGroup parent) {
    	
        final int position = pos;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.listview_forum_topics, parent, false);

        TextView topicId=(TextView) v.findViewById(R.id.topicId);
     	topicId.setText(aList.get(position).get("id"));

     	TextView title=(TextView) v.findViewById(R.id.titleForumTopics);
     	title.setText(aList.get(position).get("title"));
     	
     	//observe
        LinearLayout topicLayout=(LinearLayout) v.findViewById(R.id.topicLayout);
        // Rows whose observe value is "1" get a solid background; all other rows stay transparent.
        if(aList.get(position).get("observe").equals("1")) topicLayout.setBackgroundColor(Color.parseColor("#030340"));
        else topicLayout.setBackgroundColor(Color.TRANSPARENT);
     	
     	TextView walor=(TextView) v.findViewById(R.id.tickerFotumTopics);
     	walor.setText(aList.get(position).get("nazwaWaloru"));

     	TextView kategoria=(TextView) v.findViewById(R.id.kategoriaFotumTopics);
     	kategoria.setText(aList.get(position).get("kategoria"));

     	TextView author=(TextView) v.findViewById(R.id.authorForumTopics);
     	author.setText("Autor: "+aList.get(position).get("author"));

     	TextView authorLast=(TextView) v.findViewById(R.id.authorLastForumTopics);
     	authorLast.setText("Autor ostatniego posta: "+aList.get(position).get("lastPostAuthor"));
     	
     	HtmlTextView desc=(HtmlTextView) v.findViewById(R.id.descForumTopics);
        desc.setHtml(aList.get(position).get("lastPost"));
        // The HTML preview is made non-focusable and non-clickable so that a tap on it goes to the
        // list row instead of the text view.
        desc.setFocusable(false);
        desc.setClickable(false);
        desc.setLongClickable(false);
     	
     	TextView data=(TextView) v.findViewById(R.id.dataForumTopics);
     	// Removes a trailing midnight time, so a value of the form "<date> 00:00:00" shows only
     	// its date part; other times stay as they are.
     	data.setText(aList.get(position).get("lastPostData").replace(" 00:00:00", ""));
     	
     	TextView wpisy=(TextView) v.findViewById(R.id.wpisyForumTopics);
     	wpisy.setText("Wpisy: "+aList.get(position).get("wpisy"));
     	
     	TextView wyswietlenia=(TextView) v.findViewById(R.id.wyswietleniaForumTopics);
     	wyswietlenia.setText("Wyświetlenia: "+aList.get(position).get("wyswietlenia"));
     	
        String observe=aList.get(position).get("push");
     	
     	// Copy of the push value kept in the row's view. The click handler reads and flips this
     	// text, not the list entry, to decide the next toggle.
     	TextView obs=(TextView) v.findViewById(R.id.observeForum);
     	obs.setText(observe);

     	FloatingActionButton fabObserve=(FloatingActionButton) v.findViewById(R.id.observe);
     	// The row position is stored in the tag so that the click handler knows which list entry
     	// to update.
     	fabObserve.setTag(position);
        SharedPreferences sharedPrefs =context.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);
        String userName=sharedPrefs.getString("USERNAME","");
        // Without a stored user name the button is hidden. Otherwise its tint shows the push
        // state: #87ceeb for "1" and #808080 for any other value.
        if(userName.equals("")){
             Log.i("setVisibility", "GONE: ");
        	fabObserve.setVisibility(View.GONE);
        }
        else {
        	fabObserve.setVisibility(View.VISIBLE);
        	 if(observe.equals("1")) fabObserve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#87ceeb")));
             else fabObserve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#808080")));
        }
        fabObserve.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	int pos=((Integer) v.getTag()).intValue();
            	String push="1";
            	// v.getParent() must be the LinearLayout that also holds observeForum and topicId,
            	// because both are looked up from it.
            	LinearLayout line=(LinearLayout)v.getParent();
            	TextView observe=(TextView) line.findViewById(R.id.observeForum);
            	String observeTxt=(String) observe.getText();

            	TextView topicId=(TextView) line.findViewById(R.id.topicId);
            	String topicIdTxt=(String)topicId.getText();

                // "1" turns into "0" with the grey tint. Any other value, including "0" or empty,
                // turns into "1" with the other tint, because push starts as "1" and is lowered
                // only in this branch.
                if(observeTxt.equals("1")){
                	push="0";
                	observe.setText("0");
                	FloatingActionButton fabObserve=(FloatingActionButton) v;
                	fabObserve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#808080")));
                }
                else{
                	observe.setText("1");
                	FloatingActionButton fabObserve=(FloatingActionButton) v;
                	fabObserve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#87ceeb")));
                }
                aList.get(pos).put("push", push);
                // The view and the list are updated before the request is sent. ChangeNoPush
                // receives the new push value and the topic id, in that order.
                new ChangeNoPush().execute(push, topicIdTxt);
            }
        });
      
    	return v;
    }






	/**
	 * params[0] is the push value and params[1] the topic id, as the click handler passes them.
	 */
	private class ChangeNoPush extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}
		
		 @Override
	     protected String doInBackground(String... params) {
	          StringBuilder builder = new StringBuilder();
	          HttpClient client = new DefaultHttpClient();
	          String push = params[0];
	          String id = params[1];
	          // The topic id, push value and session id go into the query string unencoded, and
	          // the finished string goes through AppLanguage.apiUrl.
	          String url="https://portfolio-app.example/mobileAppFrorumChangeNoPush_v11.php?";
	          url+="topicId="+id;
	          url+="&push="+push;
	          url+="&SesId="+context.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE).getString("SES_ID","");
	          //random value to prevent cached responses of httpGet in android
	          url+="&dumb="+UUID.randomUUID().toString();
	          
	          HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(url));	
	          
	          // the session id is masked in the log
	          Log.i("URL: ", url.replaceAll("SesId=[^&]*", "SesId=***"));
	          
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
	              	return ("<LoginError> Błąd połączenia z serwisem portfolio-app.example ");

	              }
	           } catch (ClientProtocolException e) {
	               return ("<Error> " +  e.getMessage());
	           } catch (IOException e) {
	               return ("<Error> " +  e.getMessage());
	           } 
	              catch (Exception e)
	              {
	            	  return ("<Error> " +  e.getMessage());
	              }
	              finally {
	            	  // Runs on every path, including the early returns, so each task shuts down
	            	  // its client's connection manager.
	            	  client.getConnectionManager().shutdown();
	              }

	          
	          return builder.toString();
	      }

	    /**
	     * context must be a Start activity, because it is cast for the progress indicator, the
	     * autoRefresh flag and dialogInfo. Error and empty-reply dialogs are skipped while
	     * autoRefresh is set.
	     */
	    @Override
	      protected void onPostExecute(String result) {
	          	String title="Zapisywanie powiadomień";
	          	String info; 
	          	int icon;
	            try
	            {
	            	((Start)context).setProgressBarIndeterminateVisibility(false);
	            }
	            catch (Exception e){e.printStackTrace();}
	           
	            if(result.startsWith("<LoginError>",0)){
	                info="Błąd połączenia z serwisem portfolio-app.example\nSpróbuj odświeżyć za chwilę.";
	                if(!((Start)context).autoRefresh){
	                	 ((Start)context).dialogInfo(title,info, 1,false,false);
	                }
	              	return;
	            }
	            else if(result.startsWith("<Error>")){
	                info="Brak połączenia z portfolio-app.example!\nSprawdź czy masz włączoną transmisję danych.";
	                 if(!((Start)context).autoRefresh){
	                	 ((Start)context).dialogInfo(title,info, 1,false,false);
	                 }
	              	return;
	            }
	            else if(result.startsWith("<AutorisationError>")){
	                info="Błędna autoryzacja w serwise portfolio-app.example!\nSpróbuj wylogować się i zalogować ponownie.";
	                 if(!((Start)context).autoRefresh){
	                	 ((Start)context).dialogInfo(title,info, 1,false,false);
	                 }
	              	return;
	            }
	          
	            // Code "1" shows a dialog with icon 1, and any other code shows the server text as
	            // a long toast. A reply that is not valid JSON is only logged and the user sees no
	            // message.
	            if (result.length() != 0) {
	            	try {
	            			JSONObject fundInfo = new JSONObject(result);	
	                        JSONObject status = fundInfo.getJSONObject("status");    		
	                        String strCode = status.getString("code");
	                        String strText = status.getString("text");
	                        icon=0; 
	                        if(strCode.equals("1"))icon=1;
	                        if(icon==1) ((Start)context).dialogInfo("Zapisywaie powiadomień",strText, icon,false,false);
	                        else Toast.makeText(context, strText,Toast.LENGTH_LONG).show();
	            	} catch (Exception e) {
	            	   Log.e("JSON Parser", "Error parsing data " + e.toString());
	           	    }
	            }
	            else {
	                 // An empty body shows a dialog with an empty message unless autoRefresh is
	                 // set.
	                 if(!((Start)context).autoRefresh){
	                	 ((Start)context).dialogInfo("Zapisywanie powiadomień",result, 1,false,false);
	                 }
	               return;
	            }
	      }
	}
}
