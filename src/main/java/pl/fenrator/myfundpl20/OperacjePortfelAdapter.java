/*
 * Binds portfolio operation rows to a list layout and handles two actions on them: tapping a row
 * opens a detail pager for that row's asset, and tapping a row's delete button runs a two-step
 * exchange with the server. The delete button starts CheckUsun with the row's "operacje" value.
 * Only when the JSON status code in that reply is "1" is the user asked to confirm, and OK then
 * starts PerformUsun with the same value rewritten from "Check" to "Perform". Both tasks share the
 * hosting Start activity: they toggle its progress indicator, report through its dialogInfo, read
 * its autoRefresh flag and clear that flag when done. After a perform reply parses, the activity's
 * current PortfelPager is refreshed.
 */
package pl.fenrator.myfundpl20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

/**
 * Row views and delete buttons carry their list position as a string tag, and the click handlers
 * turn it back into an index into aList with Integer.parseInt, so the tags must be reset on every
 * bind.
 */
public class OperacjePortfelAdapter extends SimpleAdapter implements View.OnClickListener {

	private final Context context;
	private final Start activity;
	/**
	 * The same list handed to SimpleAdapter; getView and the click handlers index it by position,
	 * and each map must hold non-null "operacje" and "typ" values because equals, length and
	 * substring are called on them.
	 */
	private final List<HashMap<String,String>> aList;
	private final int resource;
	private final String[] from;
	private final int[] to;
	private String urlDelCheck;
	
	public OperacjePortfelAdapter(Context context, List<HashMap<String,String>> aList, int resource, String[] from, int[] to, Start aktywnosc) {
		super(context, aList, resource, from, to);
		this.context = context;
		this.activity=aktywnosc;
		this.aList=aList;
		this.resource=resource;
		this.from=from;
		this.to=to;
	}

	
	
	/**
	 * Reuses convertView when one is given, so the code after the tag assignment must rewrite
	 * every value shown, because a recycled row still shows whatever position it held before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Create inflater 
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        View rowView = null;
        if(convertView==null){
        	rowView = inflater.inflate(R.layout.listview_portfel_operacje, parent, false);
        	// Only freshly inflated rows get the listener; a recycled row already has this adapter
        	// attached from when it was first inflated.
        	rowView.setOnClickListener(this);
        } else {
        	rowView = convertView;
        }
        
        // Refreshed on each bind so that a recycled row reports its current position to onClick,
        // not the position it was built for.
        rowView.setTag(String.valueOf(position));
                

      String tickerNazwa=aList.get(position).get("tickerName");
     
        
      String data=aList.get(position).get("data");
      String ticker=aList.get(position).get("ticker");
      String typOperacji=aList.get(position).get("typOperacji");
      String nazwaKonta=aList.get(position).get("nazwaKonta");
      String waluta=aList.get(position).get("waluta");
      String liczbaJednostek=aList.get(position).get("liczbaJednostek");
      String cena=aList.get(position).get("cena");
      String prowizja=aList.get(position).get("prowizja");
      String wartoscTransakcji=aList.get(position).get("wartoscTransakcji");
      String opis=aList.get(position).get("opis");
      String operacje=aList.get(position).get("operacje");
      
      ImageButton operacjeCheck = (ImageButton)rowView.findViewById(R.id.buttonDel);
      operacjeCheck.setImageResource(R.drawable.ic_action_del);
      // The button gets a fresh position tag and a new listener on every bind; the listener finds
      // its row through the tag at click time rather than through a captured position.
      operacjeCheck.setTag(String.valueOf(position));
      operacjeCheck.setOnClickListener( new View.OnClickListener() {	
    	  @Override
    	  public void onClick( View v ) {
	    	  int selectedTag=Integer.parseInt((v.getTag()).toString());
	    	  urlDelCheck=aList.get(selectedTag).get("operacje");
	    	  CheckUsun task = new CheckUsun();
	    	  // The "operacje" value goes to CheckUsun, which puts it after the site root and
	    	  // follows it with parameters starting with "&", so it is used as a path that already
	    	  // holds a query string; the progress indicator turned on here is turned off in
	    	  // CheckUsun.onPostExecute.
	    	  task.execute(aList.get(selectedTag).get("operacje"));
	    	  activity.setProgressBarIndeterminateVisibility(true);
    	  }
	  } );
 
	  // the delete button is shown only for rows that carry a delete link
	  if(operacje.equals("")){
		  operacjeCheck.setVisibility(View.GONE);
	  } else {
		  operacjeCheck.setVisibility(View.VISIBLE);
	  }
      
  	((TextView) rowView.findViewById(R.id.komTicker)).setText(tickerNazwa);  	
  	((TextView) rowView.findViewById(R.id.komData)).setText(data);
  	((TextView) rowView.findViewById(R.id.komCena)).setText(cena);
  	((TextView) rowView.findViewById(R.id.komWaluta)).setText(waluta);
  	((TextView) rowView.findViewById(R.id.komWartoscTransakcji)).setText(wartoscTransakcji);
  	((TextView) rowView.findViewById(R.id.komProwizja)).setText(prowizja);
  	((TextView) rowView.findViewById(R.id.komTyp)).setText(typOperacji);
  	((TextView) rowView.findViewById(R.id.komLiczbaJednostek)).setText(liczbaJednostek);
  	((TextView) rowView.findViewById(R.id.komOpis)).setText(opis);
		
        return rowView;
	}

	/**
	 * Runs for taps on the row itself, since the delete button has its own listener. Only the
	 * asset types listed below get a detail view, and any type starting with "Akcje" passes on its
	 * first five characters: a typ of "Akcje GPW" gives slowoStart "Akcje" and passes, while
	 * "Akcj" (length 4) stays "Akcj" and gets the toast.
	 */
	@Override
	public void onClick(View v) {
		String typOrgWaloru;		
		
		int selectedTag=Integer.parseInt((v.getTag()).toString());
		typOrgWaloru=aList.get(selectedTag).get("typ");
		Log.i("typOrgWaloru", String.valueOf(typOrgWaloru));
		String slowoStart;
		
		// Shorter values are compared whole, because substring(0, 5) would throw on them.
		if(typOrgWaloru.length()>=5){
			slowoStart=typOrgWaloru.substring(0, 5);
		} else slowoStart=typOrgWaloru;
		
		if(!(slowoStart.equals("Akcje") || typOrgWaloru.equals("Catalyst") || typOrgWaloru.equals("Kontrakty") || typOrgWaloru.equals("Produkty strukturyzowane") ||
				typOrgWaloru.equals("Certyfikaty inwestycyjne") || typOrgWaloru.equals("ETF") || typOrgWaloru.equals("Indeksy zagraniczne") ||
				typOrgWaloru.equals("Waluty") || typOrgWaloru.equals("Kryptowaluty") || typOrgWaloru.equals("Surowce") ||
				typOrgWaloru.equals("OFE") || typOrgWaloru.equals("Fundusze inwestycyjne") || typOrgWaloru.equals("PPE") || typOrgWaloru.equals("PPK"))){
			
			Toast.makeText(this.activity, "Dla tego waloru nie jest dostępny widok szczegółowy.", Toast.LENGTH_SHORT).show();
			return;				
		}
		
				
		// Builds the WalorPager arguments. The row's display name serves as both page title and
		// ticker name, the group is fixed to "5", the row's price goes in as the close value, and
		// the active portfolio name and id come from the activity.
		String walorTicker = aList.get(selectedTag).get("ticker");					
		Fragment newFragment = new WalorPager();
		Bundle args = new Bundle();
		
		args.putString(Start.CUR_PAGE_TITLE, aList.get(selectedTag).get("tickerName"));
		args.putString(Start.CUR_PAGE_GROUP, "5");
		args.putString(Start.CUR_PAGE_TICKER, walorTicker);
		args.putString(Start.CUR_PAGE_TICKER_NAZWA, aList.get(selectedTag).get("tickerName"));
		args.putString(Start.CUR_PAGE_TICKER_CLOSE, aList.get(selectedTag).get("cena"));
		args.putString(Start.CUR_PAGE_PORTFEL, activity.portfel);
		args.putString(Start.CUR_PAGE_PORTFELID, activity.portfelId);
		Log.i("Show walor operacje: ", activity.portfelId+" "+activity.portfel);
			
		args.putBoolean(Start.CUR_PAGE_SHOW_OPERACJE, true);
				
		
       activity.setSelected(v);   
      
		
       // setArguments has to run before the fragment is attached, so it comes before
       // switchFragment; the row is marked selected and the drawer closed first.
       newFragment.setArguments(args);
       activity.closeDrawer();
       activity.switchFragment (newFragment,true,"walor");       
			
	}
	
	/**
	 * First step of a delete: sends the row's path to the server. The String result is one of
	 * three things: the raw reply body, an empty string, or a marker beginning with <LoginError>
	 * or <Error>. onPostExecute branches on those prefixes.
	 */
	public class CheckUsun extends AsyncTask<String,Void,String> {
	    
		private String dataStream="";		
		/**
		 * Kept from doInBackground so that the confirm dialog in onPostExecute can give the same
		 * path to PerformUsun.
		 */
		private String urlBase="";
			
		 @Override
		    protected void onPreExecute() {
		        
		    }
	    
		 @Override
	    protected String doInBackground(String... params) {	    	
			urlBase=params[0];  
			String urlPref="https://fenrator.pl/";
			String urlSuf="&mobileApp=1";   			
			
			StringBuilder builder = new StringBuilder();			
            HttpClient httpClient = new DefaultHttpClient();
            final String mySetName="com.fenrator.android.MySettingFile";
            SharedPreferences prefs = activity.getSharedPreferences(mySetName, Context.MODE_PRIVATE);
            String sesID = prefs.getString("SES_ID", "");
            String url=urlPref+urlBase+urlSuf+"&SesId="+sesID+"&dumb="+UUID.randomUUID().toString();
            HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(url));
            // The logged URL leaves out the session id and the UUID.
            Log.i("URL: ",urlPref+urlBase+urlSuf);
            try {
            	HttpResponse response = httpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Any status other than 200 becomes the <LoginError> marker whatever the actual
                // code, so 403 and 500 both end up in that branch.
                if (statusCode == 200) {
                	HttpEntity entity = response.getEntity();
                	InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    // Lines are joined without separators, so the JSON parser in onPostExecute
                    // sees the body as one line.
                    while ((line = reader.readLine()) != null) {
                      builder.append(line);
                    }
                    dataStream=builder.toString();
                } else {
                	return "<LoginError> Błąd połączenia z serwisem fenrator.pl ";
                	}
             } catch (ClientProtocolException e) {
            	// Each caught exception becomes an <Error> marker carrying its message; the
            	// finally block shuts down the client's connection manager on every path,
            	// including these early returns.
            	return "<Error> "+e.getMessage();
              } catch (IOException e) {
            	return "<Error> "+e.getMessage() ;
              } catch (Exception e) {
            	return "<Error> "+e.getMessage();
              } finally {
            	httpClient.getConnectionManager().shutdown();
              }
            
            // dataStream is assigned only on a 200 reply, so a 200 with an empty body yields an
            // empty result, which onPostExecute handles in its last branch.
            return dataStream;       
	    }
	 
	 	/**
	 	 * Runs on the UI thread. It hides the progress indicator first, inside a guard so that a
	 	 * failure there does not stop the result handling. The marker branches and the
	 	 * empty-result branch show their dialogs only while activity.autoRefresh is false, but the
	 	 * status dialog from parsed JSON is shown regardless of the flag.
	 	 */
	 	@Override
	    protected void onPostExecute(String result) { 	   
	    	   
	          try {
				activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e1) {				
				e1.printStackTrace();
			}
	          
		    if(result.startsWith("<LoginError>", 0)){
		    	if(!activity.autoRefresh){
		    		activity.dialogInfo("Usuwanie operacji", "Błąd połączenia z serwisem fenrator.pl\nSpróbuj odświeżyć za chwilę.",1,false,false);
		    	}
		    	
		    } else if(result.startsWith("<Error>")){
		    	if(!activity.autoRefresh){
		    		activity.dialogInfo("Usuwanie operacji", "Brak połączenia z fenrator.pl!\nSprawdź czy masz włączoną transmisję danych.",1,false,false); 
		    	}
		    }
		    else if(result.startsWith("<AutorisationError>")){
		    	// Reached only when the server's own body begins with <AutorisationError>, because
		    	// doInBackground creates no such marker.
		    	if(!activity.autoRefresh){
		    		activity.dialogInfo("Usuwanie operacji", "Błędna autoryzacja w serwise fenrator.pl!\nSpróbuj wylogować się i zalogować ponownie.",1,false,false);
		    	}
		    } else if(result.length()!=0){
		    	try {
		    		// Expects {"status":{"code":...,"text":...}}. Code "1" sets icoType to 0 and
		    		// leads to the confirm dialog, and any other code shows the status text with
		    		// icoType 1; a missing key or non-JSON text lands in the catch below and is
		    		// only logged.
		    		JSONObject jsonObject = new JSONObject(result);			    			    	
			    	JSONObject object2     = jsonObject.getJSONObject("status");	    
			    	String codeStr 		= object2.getString("code"); 
			    	String statusStr 	= object2.getString("text");
			    						    						    						    	
			    	int icoType=1;
			    	if(codeStr.equals("1")) icoType=0;
		    	
			    	if(icoType==1){
			    		activity.dialogInfo("Usuwanie operacji", statusStr,icoType,false,false);
			    	} else {
			    		// the check passed, ask the user to confirm the delete
			    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    		builder.setTitle("Usuwanie operacji");
			    		builder.setIcon(R.drawable.ic_question_icon);
			    		// With cancelable off, the back key does not close the dialog, so the user
			    		// has to choose OK or Anuluj.
			    		builder.setMessage("Usunąć wybraną operację?").setCancelable(false)
			    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    				@Override
			    				public void onClick(DialogInterface dialog, int which) {
			    					activity.setProgressBarIndeterminateVisibility(true);
			    					PerformUsun task = new PerformUsun();
			    					// The progress indicator is turned on again before PerformUsun
			    					// starts with the saved urlBase, and PerformUsun's
			    					// onPostExecute turns it off.
			    					task.execute(urlBase);
			    					dialog.cancel();
			    				}
			    			}).setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
			    				@Override
			    				public void onClick(DialogInterface dialog, int which) {
			    					dialog.cancel();
			    				}
			    			});
			    		builder.create().show();
			    	}
							    		    		
		    	} catch(Exception e){
		    		 Log.e("JSON Parser", "Error parsing data "+e.toString());
		    	}
            } else {
            	if(!activity.autoRefresh){
            		activity.dialogInfo("Usuwanie operacji", result,1,false,false);
		    	}
            }    
            // Cleared after every result, including a failed parse, so the suppression covers a
            // single reply.
            activity.autoRefresh=false;    
	    	
	    }
	}
	
	/**
	 * Second step of a delete, started only from CheckUsun's confirm dialog: it sends the same
	 * request with the path rewritten, shows the status the server returns and then refreshes the
	 * portfolio view.
	 */
	public class PerformUsun extends AsyncTask<String,Void,String> {
	    
		private String dataStream="";		
			
		 @Override
		    protected void onPreExecute() {
		        
		    }
	    
		 @Override
	    protected String doInBackground(String... params) {
			
			String urlCheck=params[0];
			// String.replace swaps every occurrence, so a path "aCheck?x=Check" becomes
			// "aPerform?x=Perform"; apart from that the request is built exactly as in CheckUsun.
			String urlPerform =urlCheck.replace("Check", "Perform"); 
			     			
			String urlPref="https://fenrator.pl/";
			String urlSuf="&mobileApp=1";   			
			
			StringBuilder builder = new StringBuilder();			
            HttpClient httpClient = new DefaultHttpClient();
            final String mySetName="com.fenrator.android.MySettingFile";
            SharedPreferences prefs = activity.getSharedPreferences(mySetName, Context.MODE_PRIVATE);
            String sesID = prefs.getString("SES_ID", "");
            String url=urlPref+urlPerform+urlSuf+"&SesId="+sesID+"&dumb="+UUID.randomUUID().toString();
            HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(url));
            Log.i("URL: ",urlPref+urlPerform+urlSuf);
            try {
            	HttpResponse response = httpClient.execute(httpGet);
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
                    dataStream=builder.toString();
                } else {
                	// Returns the same markers as CheckUsun, so onPostExecute below uses the same
                	// prefix checks and the same autoRefresh rule.
                	return "<LoginError> Błąd połączenia z serwisem fenrator.pl ";
                	}
             } catch (ClientProtocolException e) {
            	return "<Error> "+e.getMessage();
              } catch (IOException e) {
            	return "<Error> "+e.getMessage() ;
              } catch (Exception e) {
            	return "<Error> "+e.getMessage();
              } finally {
            	httpClient.getConnectionManager().shutdown();
              }
            
            return dataStream;       
	    }
	 
	 	@Override
	    protected void onPostExecute(String result) { 	   
	    	   
	          try {
				activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e1) {				
				e1.printStackTrace();
			}
	          
		    if(result.startsWith("<LoginError>", 0)){
		    	if(!activity.autoRefresh){
		    		activity.dialogInfo("Usuwanie operacji", "Błąd połączenia z serwisem fenrator.pl\nSpróbuj odświeżyć za chwilę.",1,false,false);
		    	}
		    } else if(result.startsWith("<Error>")){
		    	if(!activity.autoRefresh){
		    		activity.dialogInfo("Usuwanie operacji", "Brak połączenia z fenrator.pl!\nSprawdź czy masz włączoną transmisję danych.",1,false,false); 
		    	}
		    }
		    else if(result.startsWith("<AutorisationError>")){
		    	if(!activity.autoRefresh){
		    		activity.dialogInfo("Usuwanie operacji", "Błędna autoryzacja w serwise fenrator.pl!\nSpróbuj wylogować się i zalogować ponownie.",1,false,false);
		    	}
		    } else if(result.length()!=0){
		    	try {
		    		JSONObject jsonObject = new JSONObject(result);			    			    	
			    	JSONObject object2     = jsonObject.getJSONObject("status");	    
			    	String codeStr 		= object2.getString("code"); 
			    	String statusStr 	= object2.getString("text");
			    						    						    						    	
			    	int icoType=1;
			    	if(codeStr.equals("1")) icoType=0;	    	
			    	// The status dialog appears for any code, with icoType 0 only for code "1",
			    	// and the refresh runs in either case.
			    	activity.dialogInfo("Usuwanie operacji", statusStr,icoType,false,false);		    					    	
			    	// getLastFragment must return a PortfelPager at this point; if it does not,
			    	// the cast fails inside this try and is only logged.
			    	PortfelPager oP=(PortfelPager) activity.getLastFragment();
			    	oP.refresh(true, false, true);
			    		    		
		    	} catch(Exception e){
		    		 Log.e("JSON Parser", "Error parsing data "+e.toString());
		    	}
            } else {
            	if(!activity.autoRefresh){
            		activity.dialogInfo("Usuwanie operacji", result,1,false,false);
		    	}
            }    
            activity.autoRefresh=false;    
	    	
	    }
	}

	
}
