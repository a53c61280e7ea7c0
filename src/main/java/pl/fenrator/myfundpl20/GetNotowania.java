/*
 * Downloads quotes for one portfolio in the background and keeps them in public fields for whoever
 * created the task, along with counts of quotes up, down and flat on a reference day. The
 * constructor fixes the caller kind, context, session id, portfolio name and widget id.
 * doInBackground returns the raw JSON body or an error-tagged string, and onPostExecute fills
 * either notowaniaList and the counters or the dialog fields. If the caller kind names one of
 * three widget classes, a DATA_FETCHED broadcast carrying the widget id is then sent to it, and
 * finish is set last.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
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

public class GetNotowania extends AsyncTask<String, Void, String> {
	
	private Start activity = null;
    private PortfelPager portfelPager;
    public CharSequence portfel = "";
    /**
     * Chooses which widget, if any, is told that data arrived; values other than Widget4x1,
     * Widget4x2 and Widget4x4 send no broadcast.
     */
    String objectClass = "";
    public List<Notowania> notowaniaList = new ArrayList<Notowania>();
    /**
     * Counts of quotes dated on the reference day whose zmiana is positive, negative or zero; all
     * three are reset before each parse.
     */
    public Integer countUp=0;
    public Integer countDown=0;
    public Integer countZero=0;
    /**
     * Starts true and becomes false only after a non-empty body without an error tag has been
     * handled.
     */
    public Boolean error=true;
    public String titleDialog="";                                  // Tytul dialogu
    public String infoDialog="";                                   // Treść dialogu
    /**
     * Set to 1 on every error path and left at 0 after a successful load.
     */
    public int typeDialog = 0;
    public Boolean deleteFragmentsDialog = false;
    public Boolean finishDialog = false;
    /**
     * Set true at the end of onPostExecute on every path, after any widget broadcast has gone out.
     */
    public Boolean finish = false;                          // zakończono
    private String SesId="";
    private Context context;
    /**
     * Copied into the broadcast under the standard app widget id extra.
     */
    public int appWidgetId;
    
    public GetNotowania(String pObjectClass, Context pContext,String pSesId,CharSequence pportfel, int pappWidgetId) {
        super();
        this.context = pContext;
        this.SesId=pSesId;
        this.portfel=pportfel;
        this.objectClass=pObjectClass;
        this.appWidgetId = pappWidgetId;
        
        
    }
	
	@Override
    protected void onPreExecute() {
    }
    @Override
    protected String doInBackground(String... params) {
        HttpClient client = new DefaultHttpClient();
    	StringBuilder stringBuilder = new StringBuilder();
    	
    	String grupa = "";
    	// The cast requires portfel to be a String at runtime; any other CharSequence type throws
    	// ClassCastException here.
    	String pPortfel = (String) portfel;
		try {
			// Encoded as UTF-8 so spaces and non-ASCII portfolio names can travel in the query
			// string; if encoding failed, the raw name would be sent.
			pPortfel = URLEncoder.encode(pPortfel, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	// grupa is always sent empty, and a random UUID makes every request URL distinct.
    	String RequestURL = "https://portfolio-app.example/mobileAppGetNotowania_v11.php?grupa="+grupa+"&portfel="+pPortfel+"&SesId="+SesId+"&unused="+UUID.randomUUID().toString();
		HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(RequestURL) );
		
				// session id is kept out of the log
				Log.i("TAG",RequestURL.replace("SesId="+SesId, "SesId=***"));
			 try {
				 HttpResponse response = client.execute(httpGet);
				 StatusLine statusLine = response.getStatusLine();
				 int statusCode = statusLine.getStatusCode();
			     // Non-200 statuses map to the <LoginError> tag, and exceptions map to <Error>
			     // plus the exception message.
			     if (statusCode == 200) {
			            HttpEntity httpEntity = response.getEntity();
				        InputStream inputStream = httpEntity.getContent();
				        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				        String line = null;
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
					// Runs on every return path, so the connection manager is always shut down.
					client.getConnectionManager().shutdown();
				}
				return stringBuilder.toString();
				
			}
	@Override
	protected void onPostExecute(String result_json) {
		
		// The error branches only fill the dialog fields for the caller to read; nothing is
		// displayed from this task.
		if (result_json.startsWith("<LoginError>", 0))
        {
  			// Only the title depends on the activity check; the remaining dialog fields are set
  			// either way.
  			if (activity != null && !activity.autoRefresh) titleDialog = "Pobieranie notowań";
  			infoDialog = ("Błąd połączenia z serwisem portfolio-app.example\nSpróbuj odświeżyć za chwilę");
  			typeDialog = (1);
  			deleteFragmentsDialog = (false);
  			finishDialog = false; 
 	    } else if (result_json.startsWith("<Error>"))
 		{ 
  			if (activity != null && !activity.autoRefresh) titleDialog = "Pobieranie notowań";
  			infoDialog = "Brak połączenia z portfolio-app.example!\nSprawdź czy masz włączoną transmisję danych.";
  			typeDialog = 1;
  			deleteFragmentsDialog = false;
  			finishDialog = false; 
 	   } else if (result_json.startsWith("<AutorisationError>"))
 	   { 
  			if (activity != null && !activity.autoRefresh) titleDialog = "Pobieranie notowań";
  			infoDialog = "Błędna autoryzacja w serwise portfolio-app.example!\nSpróbuj wylogować się i zalogować ponownie.";
  			typeDialog = 1;
  			deleteFragmentsDialog = false;
  			finishDialog = false; 
		 } else if (result_json.length()!=0) {
				// Previous quotes and counters are reset first, so they reflect this response
				// alone.
				notowaniaList.clear();
				countUp=0;
				countDown=0;
				countZero=0;
				
 		   //Dzis
  	       Calendar cal = Calendar.getInstance();
  	       // Reference day for the up/down/zero counts. 8 hours are subtracted first; then
  	       // Saturday (7) steps back 1 day and Sunday (1) steps back 2, both landing on Friday.
  	       // Sunday 10:00 gives Friday 02:00, Monday 07:00 gives Friday 23:00, and Saturday 05:00
  	       // gives Friday 21:00.
  		  	cal.add(Calendar.HOUR, -8);
  	       int day = cal.get(Calendar.DAY_OF_WEEK);
  	       int delta = 0;
  	 	   if (day==7) delta = 1;
  	 	   if (day==1) delta = 2;
  		 	cal.add(Calendar.DATE, -1*delta);
	   		  
				try {
				    // Each top-level key becomes the first Notowania argument, and each value must
				    // hold every field read below; a missing field or a non-numeric zmiana throws
				    // and ends the loop, keeping the entries already added.
				    JSONObject json_data = new JSONObject(result_json);
				    JSONObject json_data2;
				    
				    Iterator<String> i = json_data.keys();
				    while (i.hasNext()) {
				    	String name = i.next();
					    json_data2 = json_data.getJSONObject(name);
						
					    Notowania d = new Notowania(name,
					    		json_data2.getString("kod") , 
					    		json_data2.getString("nazwa") , 
					    		json_data2.getString("data") , 
					    		json_data2.getString("zmiana") , 
					    		"0" ,
					    		"0",
					    		/* Wolumen       */json_data2.getString("vol"),
					    		/* Close			*/json_data2.getString("close"),
					    		/* Open			*/json_data2.getString("open"),
					    		/* High			*/json_data2.getString("high"),
					    		/* Low			*/json_data2.getString("low"),
					    		/* PrevClose*/json_data2.getString("prevClose"),
					    		/* zmianaWartosciD*/json_data2.getString("zmianaWartosciD"),
					  			 /* Observe */json_data2.getString("observe"));
					    notowaniaList.add(d);
					    
					    //Analiza
						if (json_data2.getString("data").startsWith(String.format("%1$tY-%1$tm-%1$td", cal))) {
							// Only quotes whose data starts with the reference day in yyyy-mm-dd
							// form are counted; zmiana "0.5" adds to countUp, "-0.5" to countDown
							// and "0" to countZero.
							if (Double.valueOf(json_data2.getString("zmiana"))>0 ) countUp+=1;
							else if (Double.valueOf(json_data2.getString("zmiana"))<0 ) countDown+=1;
								else countZero+=1;
							
						} 
						
						
					}
					
				} catch(Exception e){
			        Log.e("JSON Parser", "Error parsing data "+e.toString());
			    }
				
				// Cleared after the parse attempt, whether or not an entry failed.
				error = false;
		 }
		 else //--- Błąd
		 {
			    if (activity != null && !activity.autoRefresh) 
			    	titleDialog="Pobieranie notowań";
			    // Reached only for an empty body, so infoDialog becomes the empty string.
			    infoDialog=(result_json);
			    typeDialog=(1);
				deleteFragmentsDialog=false;
				finishDialog=false;
		}
	    
	    // Each check builds an explicit intent aimed at its own widget provider class; the three
	    // names differ, so at most one broadcast is sent.
	    if (objectClass.equals("Widget4x1")) {
		    //  Przekazanie danych do widgeta
		    // The intent to trigger the broadcast
		    Intent intent = new Intent(context, Widget4x1_notowania.class);
		    intent.setAction("pl.fenrator.myfundpl20.DATA_FETCHED");
		 
		    // add the app widget ID to the intent extras.
		    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		 
		    // broadcast the intent to the widget
		    context.sendBroadcast(intent);
	    }
	    
	    if (objectClass.equals("Widget4x2")) {
		    //  Przekazanie danych do widgeta
		    // The intent to trigger the broadcast
		    Intent intent = new Intent(context, Widget4x2_notowania.class);
		    intent.setAction("pl.fenrator.myfundpl20.DATA_FETCHED");
		 
		    // add the app widget ID to the intent extras.
		    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		 
		    // broadcast the intent to the widget
		    context.sendBroadcast(intent);
	    }
	    
	    if (objectClass.equals("Widget4x4")) {
		    //  Przekazanie danych do widgeta
		    // The intent to trigger the broadcast
		    Intent intent = new Intent(context, Widget4x4_notowania.class);
		    intent.setAction("pl.fenrator.myfundpl20.DATA_FETCHED");
		 
		    // add the app widget ID to the intent extras.
		    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		 
		    // broadcast the intent to the widget
		    context.sendBroadcast(intent);
	    }
	    
	    //Pobrane
	    finish = true;
	    if (activity != null) activity.autoRefresh = false;
	}
}
