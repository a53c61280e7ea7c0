/*
 * Downloads a list of analysis entries from a web service, sorts them newest first, filters them
 * by a text and shows them in a list; tapping a row opens that row's link with ACTION_VIEW.
 * onCreateView registers the fragment with the hosting Start activity and calls refresh, which
 * starts a GetAnalizy background task. That task fetches JSON in doInBackground. In onPostExecute,
 * on the UI thread, it either shows an error dialog or rebuilds analizyList, then calls
 * updateAnalizy. updateAnalizy turns analizyList and filter into aList and a new adapter, so
 * setFilter re-renders cached data without a new download. The activity's autoRefresh flag
 * silences the dialogs and is reset after each load.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AnalizyView extends ListFragment {

	private View rootView;
	/**
	 * Text matched, ignoring case, against each entry's title and description; when empty, every
	 * entry is shown.
	 */
	private String filter = "";
	/**
	 * Set in onCreateView; the background task reads shared preferences and the autoRefresh flag
	 * through it, so refresh must not run before it is set.
	 */
	private Start activity;
	private Bundle bundle;
	private Tracker mTracker;

	/**
	 * Entries from the last response that carried no error marker; an error response leaves it
	 * untouched, so the previous entries stay on screen.
	 */
	private List<Analizy> analizyList = new ArrayList<Analizy>();

	/**
	 * Handed to AnalizyAdapter as its from/to arguments; both arrays are empty here.
	 */
	private String[] from = new String[] {};
	private int[] to = new int[] {};
	/**
	 * Rows currently shown, one map per entry that passes the filter; list positions index into
	 * it, which the click listener relies on.
	 */
	private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState){
		
		rootView = inflater.inflate(R.layout.analizy_view, container, false);
		bundle = this.getArguments();
		activity = (Start) getActivity();
		// The tracker is used in onViewCreated, which runs after this method returns.
		mTracker = activity.getDefaultTracker();

		bundle.getString(Start.CUR_PAGE_PORTFEL);
		activity.fragList.add(this);
		
		activity.invalidateOptionsMenu();
		// The download starts at once; the list adapter is set later, from onPostExecute via
		// updateAnalizy.
		refresh();
		return rootView;
	}
	
	@Override
	public void  	onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		ListView listView = getListView();
		// Grey divider between rows, one pixel high, with the colour resource loaded as a
		// drawable.
		listView.setDivider(this.getResources().getDrawable(R.color.grey));
		listView.setDividerHeight(1);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	// position indexes the filtered aList, so the link opened is the one from the row
            	// shown at that position; if no app can view the URI, startActivity throws
            	// ActivityNotFoundException.
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aList.get(position).get("link")));
            	startActivity(intent);
            }
        });
		
		// Each time the view is created, sends a screen view named Analizy and an Action/Share
		// event.
		Log.i("onPageSelected", "Analytics Anzlizy_A");
        mTracker.setScreenName("Analizy");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        mTracker.send(new HitBuilders.EventBuilder()
        .setCategory("Action")
        .setAction("Share")
        .build());
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) { 
}
	
	  private void updateAnalizy(){

		 // Sorts the whole list newest first by lower-cased dataAdd text, so dates order correctly
		 // only when their text sorts like the date, as a year-first form does.
		 ComparatorAnalizy comparator = new ComparatorAnalizy();
			comparator.setSortType("data", "desc");
			Collections.sort(analizyList, comparator);
	    	
	    	// Rebuilt from scratch so no rows survive from a previous filter.
	    	aList.clear();
	    		for(int i=0;i<analizyList.size();i++){
	    			
	    			// An entry is kept when the filter is empty or appears, ignoring case, in its
	    			// title or description; for example, the filter "ABC" keeps a title "Raport
	    			// abc".
	    			if (((analizyList.get(i).title().toLowerCase().contains(filter.toLowerCase()))) || (analizyList.get(i).description().toLowerCase().contains(filter.toLowerCase())) || (filter.length()==0)){
			            // The keys are fixed: the click listener reads "link", and AnalizyAdapter
			            // receives these maps, so renaming a key means changing its readers too.
			            HashMap<String, String> hm = new HashMap<String,String>();
			            hm.put("title",analizyList.get(i).title());
			            hm.put("description",analizyList.get(i).description());
			            hm.put("author",analizyList.get(i).author());
			            hm.put("source",analizyList.get(i).source());
			            hm.put("ticker",analizyList.get(i).ticker());
			            hm.put("link",analizyList.get(i).link());
			            hm.put("image",analizyList.get(i).image());
			            hm.put("dataAdd",analizyList.get(i).dataAdd());
	
			            aList.add(hm);
	    			}
	    		}

	    	
	        // A new adapter is built on every update instead of refreshing the old one.
	        AnalizyAdapter adapter = new AnalizyAdapter(activity , aList,
	                R.layout.analizy_view, from, to);
	        
	        setListAdapter(adapter);	
	        
	    }
	  
	  public void refresh() {
		  
			activity.setProgressBarIndeterminateVisibility(true);
			GetAnalizy analizy = new GetAnalizy();
			// The string argument is not read by doInBackground.
			analizy.execute("");
	  }
	  
	  public void setFilter(String _filter){

		  // Re-renders from the cached analizyList; no new download is made.
		  filter = _filter;
		  updateAnalizy();
	  }
	  
	  /**
	   * Produces either the raw response body or a message beginning with an error marker, which
	   * onPostExecute tells apart by prefix.
	   */
	  private class GetAnalizy extends AsyncTask<String, Void, String> {
		     
		     @Override
		     protected void onPreExecute() {
		    	 
		     }

		    @Override
		    protected String doInBackground(String... params1) {
		    	
		    	// Stays empty on success; each error path fills it with a marked message, and the
		    	// test after the try chooses between it and the body.
		    	String retSrv="";
		    	StringBuilder builder = new StringBuilder();
		    	HttpClient client = new DefaultHttpClient();
		    	SharedPreferences mySettingsFile = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
		    	
		    	// Defaults to an empty string when no session id is saved.
		    	String SesId = mySettingsFile.getString("SES_ID", "");
		    	
		    	String urlBase = "http://portfolio.example/mobileAppGetAnalizy_v11.php";
		    	String url = urlBase+"?SesId="+SesId;
		    	// The URL passes through AppLanguage.apiUrl before the request is built.
		    	HttpGet get = new HttpGet(AppLanguage.apiUrl(url));
		    	// the session id is left out of the log
		    	Log.i("URL: ", urlBase);
		    	
		    	try{
		    		
			    	// Blocking network call, which Android forbids on the main thread, hence its
			    	// place in doInBackground.
			    	HttpResponse response = client.execute(get);	
				
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					// Only status 200 reads the body; any other status yields a LoginError-marked
					// message, which onPostExecute shows as a connection failure.
					if(statusCode == 200){
						
						HttpEntity entity = response.getEntity();
						InputStream content = entity.getContent();
						BufferedReader reader = new BufferedReader(
									new InputStreamReader(content));
						String line;
							// Lines are joined without their line breaks before JSON parsing.
							while((line = reader.readLine()) != null){
								builder.append(line);
							}
							reader.close();
					} else {
							retSrv = "<LoginError> Błąd połączenia z serwisem portfolio.example ";	
					
					}
				} 
		    	 	  catch (ClientProtocolException e) {
							// Each failure becomes an Error-marked message carrying the exception
							// text; the catches run from the most specific type to Exception, as
							// Java requires.
							retSrv = "<Error> "+e.getMessage();	
					  }
					  catch (IOException e) {
							retSrv = "<Error> "+e.getMessage();	
					  }
					  catch (Exception e) {
							retSrv = "<Error> "+e.getMessage();	
					   } finally {
							// Runs on success and on failure, closing the connections of the
							// client this task created.
							client.getConnectionManager().shutdown();
					   }
				// An empty retSrv means no error occurred, so the body is returned.
				if (retSrv.length()==0)			
					retSrv = builder.toString();

				return retSrv;
		     }

		    @Override
		    protected void onPostExecute(String result) {
		          
		    	try {
		    		// Wrapped so that a failure while hiding the spinner does not stop the result
		    		// from being handled.
		    		activity.setProgressBarIndeterminateVisibility(false);
		    	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}

		    	// Error markers are matched by prefix; a dialog appears only when the load was not
		    	// an automatic refresh.
		    	if (result.startsWith("<LoginError>", 0)){
		    		if (activity.autoRefresh==false)
		    			activity.dialogInfo("Pobieranie danych analiz", "Błąd połączenia z serwisem portfolio.example\nSpróbuj odświeżyć za chwilę.", 1, false, false);
		    		
		    	} else if (result.startsWith("<Error>")) {
		    		if (activity.autoRefresh==false)
		    			activity.dialogInfo("Pobieranie danych analiz", "Brak połączenia z portfolio.example!\nSprawdź czy masz włączoną transmisję danych.", 1, false, false);
		    		
		    	} else if (result.startsWith("<AutorisationError>")) {
		    		// doInBackground never produces this marker, so it can only come as the start
		    		// of the server's body.
		    		if (activity.autoRefresh==false)
		    			activity.dialogInfo("Pobieranie danych analiz", "Błędna autoryzacja w serwise portfolio.example!\nSpróbuj wylogować się i zalogować ponownie.", 1, false, false);
		    		
		    	} else if (result.length()!=0){
		    			// Cleared before parsing, so a body that fails part-way leaves only the
		    			// entries read before the failure.
		    			analizyList.clear();
		    		
	    			try {
	    				
		    			// The body is one object whose values are entry objects; the keys are
		    			// dropped, and their order does not matter because updateAnalizy sorts by
		    			// dataAdd.
		    			JSONObject jObj = new JSONObject(result);
		    			 
		    			Iterator<?> keys = jObj.keys();
		    	 
		    			while( keys.hasNext() ){
		    			    String key = (String)keys.next();
		    				JSONObject jObj1=  jObj.getJSONObject(key);
		    				// getString throws if any of the eight fields is missing, which ends
		    				// the loop through the catch below.
		    				String title = jObj1.getString("title");
		    				String description = jObj1.getString("description");
		    				String dataAdd = jObj1.getString("dataAdd");
		    				String link = jObj1.getString("link");
		    				String image = jObj1.getString("image");
		    				String author = jObj1.getString("author");
		    				String source = jObj1.getString("source");
		    				String ticker = jObj1.getString("ticker");

		    				
		    				Analizy analizy = new Analizy(title, description, dataAdd, link, image, author, source, ticker);
		    				analizyList.add(analizy);

		    				Log.i("Pobieranie: ", title);
		    			}							

		                } catch (Exception e) {
		                     Log.e("JSON Parser", "Error parsing data " + e.toString());
		                     if (activity.autoRefresh==false)
		                    	 activity.dialogInfo("Pobieranie danych analiz", "Błędne dane otrzymane z serwisu.\nSpróbuj odświeżyć za chwilę.", 1, false, false);
		                }
		            
		    	} else {
		    		// Reached only for an empty result, for example an empty body with status 200,
		    		// so the dialog text is empty.
		    		if (activity.autoRefresh==false)
		    			activity.dialogInfo("Pobieranie danych analiz", result, 1, false, false);
		    	}		        
		         // Runs after every outcome, rebuilding rows and adapter from whatever analizyList
		         // now holds.
		         updateAnalizy();
		         // Reset after each completed load, so the flag silences at most the dialogs of
		         // the load now finishing.
		         activity.autoRefresh=false;
		    }
		 }

}
