/*
 * Lets a logged-in user start a new forum thread. The form has four inputs: a ticker chosen
 * through an autocomplete fed with the stored session id, a category taken from the activity's
 * list, a title and a first post. Pressing the send button hides the keyboard and runs
 * CheckNewTopic. CheckNewTopic copies the form on the UI thread and sends every value as a
 * URL-encoded query parameter of one GET request. It then turns the reply into a dialog on the
 * host Start activity. The form widgets are static fields, so the task reads whichever form
 * onCreateView bound last.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ForumNewTopicView extends Fragment implements View.OnClickListener {

	private View v;
	private Bundle bundle;
	/**
	 * Category names shown by the category spinner. onCreateView replaces this list with a copy of
	 * the activity's list, and the same list object backs the adapter rebuilt in
	 * CustomOnItemSelectedListener.
	 */
	List<String> kategorie=new ArrayList<String>();
	List<String> walory=new ArrayList<String>();
	private DatePicker dpResult;
	/**
	 * These widgets are static, so every instance of this fragment shares them. onCreateView
	 * rebinds them and CheckNewTopic.onPreExecute reads them.
	 */
	private static EditText titleEdit;
	private static  EditText postEdit;
	private static  AutoCompleteTextView spinnerWalory;
	private static Spinner  spinnerKategoria;
	private String ticker="";
    private Start activity;

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	v = inflater.inflate(R.layout.forum_new_topic, container, false);
		// getActivity() is cast to Start, so this fragment only works inside that activity; any
		// other host throws ClassCastException here.
		activity= ((Start)getActivity());
		walory=new ArrayList<String>();
		kategorie=new ArrayList<String>();
		// The copy gives the spinner adapter its own list instead of the activity's list object.
		kategorie=new ArrayList<String>(activity.kategorie);
		bundle=getArguments();
		titleEdit=(EditText)v.findViewById(R.id.newTopicTitle);
		postEdit=(EditText)v.findViewById(R.id.newTopicPost);

		Log.i("onCreateView", "NewTopcView");
		
    	spinnerWalory =(AutoCompleteTextView )v.findViewById(R.id.walorSpinner);
    	spinnerKategoria =(Spinner )v.findViewById(R.id.kategoriaSpinner);
    	spinnerWalory.setOnItemSelectedListener(new CustomOnItemSelectedListener());
	    // Falls back to an empty string when no session id is stored. The same preference file and
	    // key are read again when the topic is sent.
	    String sesId = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE).getString("SES_ID","");
	    TickerAutoCompleteAdaprer adapter = new TickerAutoCompleteAdaprer(this.activity, R.layout.spinnerall, R.id.item, sesId,0);
        spinnerWalory.setAdapter(adapter);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
				R.layout.spinner300, kategorie);
		spinnerKategoria.setAdapter(dataAdapter);
		spinnerKategoria.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        Button btnWyslij = (Button) v.findViewById(R.id.btnWyslij);
        btnWyslij.setOnClickListener(this);         
	    
        activity.invalidateOptionsMenu();
	    activity.fragList.add(this);
    	return v;
    }
    
    
    /**
     * Shows either the form or the not-logged-in notice, using the activity's logged flag at the
     * moment the view is created. The flag is not checked again while this view lives.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);    
        TextView noTxt=(TextView)v.findViewById(R.id.noNewTopicInfo);
        LinearLayout line1=(LinearLayout)v.findViewById(R.id.addNewTopcLine1);
        LinearLayout line2=(LinearLayout)v.findViewById(R.id.addNewTopcLine2);
        LinearLayout line3=(LinearLayout)v.findViewById(R.id.addNewTopcLine3);
        LinearLayout line4=(LinearLayout)v.findViewById(R.id.addNewTopcLine4);
        Button button=(Button)v.findViewById(R.id.btnWyslij);
        if(activity.logged){
    	    line1.setVisibility(View.VISIBLE);
    	    line2.setVisibility(View.VISIBLE);
    	    line3.setVisibility(View.VISIBLE);
    	    line4.setVisibility(View.VISIBLE);
    	    button.setVisibility(View.VISIBLE);
            noTxt.setVisibility(View.GONE);
        }
        else{
    	    line1.setVisibility(View.GONE);
    	    line2.setVisibility(View.GONE);
    	    line3.setVisibility(View.GONE);
    	    line4.setVisibility(View.GONE);
    	    button.setVisibility(View.GONE);
            noTxt.setVisibility(View.VISIBLE);
        }
    }


    
   /**
    * When a ticker is picked from the autocomplete, this rebuilds the category spinner with the
    * R.layout.spinner row layout and resets it to the first category. Selections in the category
    * spinner use this listener too, but nothing happens for them because their parent id differs.
    */
   public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	  public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		  if(parent.getId()==R.id.walorSpinner){
		    	spinnerKategoria =(Spinner )v.findViewById(R.id.kategoriaSpinner);
		    	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
							R.layout.spinner, kategorie);
				spinnerKategoria.setAdapter(dataAdapter);
				spinnerKategoria.setOnItemSelectedListener(new CustomOnItemSelectedListener());
		        spinnerKategoria.setSelection(0);
		  }
	  }

	  public void onNothingSelected(AdapterView<?> arg0) {
	  }
   }
   

   

    /**
     * Only the send button is handled. The progress indicator turned on here is turned off in
     * CheckNewTopic.onPostExecute, and the "" passed to execute is ignored by doInBackground.
     */
    public void onClick(View view) {  
       if(view.getId()==R.id.btnWyslij){
          activity.setProgressBarIndeterminateVisibility(true);
          ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    	  new CheckNewTopic().execute("");
        }
     }
       

   /**
    * doInBackground hands onPostExecute one string: the body on HTTP 200, a "<LoginError>" string
    * on any other status, or "<Error>" plus the exception message when the request fails.
    */
   private class CheckNewTopic extends AsyncTask<String, Void, String> {
       private String ticker, kategoria, title, post;

       /**
        * Runs on the UI thread before doInBackground, so the widget values are read here and kept
        * in fields. The background thread then works only on these copies.
        */
       @Override
       protected void onPreExecute() {
            ticker=spinnerWalory.getText().toString();
            // getSelectedItem() returns null when the spinner has no items, for example when the
            // category list is empty; doInBackground then sends an empty kategoria.
            kategoria=(String)spinnerKategoria.getSelectedItem();
            title=titleEdit.getText().toString();
            post=postEdit.getText().toString();
       }
          
       @Override
       protected String doInBackground(String... params) {
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            SharedPreferences sharedPrefs =activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);
            String sesId=sharedPrefs.getString("SES_ID","");

            // A null ticker or category becomes an empty parameter. Any other value is UTF-8
            // URL-encoded, so spaces and ampersands cannot split the query string; for example "a
            // b&c" becomes "a+b%26c".
            if(ticker!=null){
            	try {
            		ticker = URLEncoder.encode(ticker, "UTF-8");
            	} catch (UnsupportedEncodingException e) {
            		e.printStackTrace();
            	}
            }
            else ticker="";
            if(kategoria!=null){
            	try {
            		kategoria = URLEncoder.encode(kategoria, "UTF-8");
            	} catch (UnsupportedEncodingException e) {
            		e.printStackTrace();
            	}
            }
            else kategoria="";
            // The title and post come from getText().toString(), so they are encoded without a
            // null check. UTF-8 is a charset every Java runtime must support, so these catch
            // blocks are not reached in practice.
            try {    
            	title = URLEncoder.encode(title, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            }
            try {    
            	post = URLEncoder.encode(post, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            }
            // Parameters are appended in this fixed order, and the session id is the only one not
            // encoded. The finished string goes through AppLanguage.apiUrl before the request is
            // built.
            String url="https://portfolio-app.example/mobileAppZapiszNewTopic_v11.php?SesId="+sesId;
            url+="&ticker="+ticker;
            url+="&kategoria="+kategoria;
            url+="&title="+title;
            url+="&post="+post;
            HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(url));	
            
            // the session id is masked in the log
            Log.i("Walor Kup ",	"url="+url.replaceAll("SesId=[^&]*", "SesId=***"));

            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // The body is read only on status 200. Its lines are joined without separators
                // before onPostExecute parses them.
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
            	// Runs on every path, including the early returns, so each task shuts down the
            	// connection manager of its own client.
            	client.getConnectionManager().shutdown();
            }
            return builder.toString();
        }

        /**
         * Tag prefixes are checked before any JSON parsing, so a reply starting with
         * "<AutorisationError>" gets its own message. Any other non-empty reply is expected to be
         * JSON with a status object holding code and text.
         */
        @Override
        protected void onPostExecute(String result) {
        	Boolean error=true;
            String title="Tworzenie nowego wątku";
            String info;
            int icon;
    
            try
            {
            	activity.setProgressBarIndeterminateVisibility(false);
            }
            catch (Exception e){e.printStackTrace();}

            if(result.startsWith("<LoginError>",0)){
                info="Błąd połączenia z serwisem portfolio-app.example\nSpróbuj jeszcze raz za chwilę.";
                Boolean autoRefresh=false;
        	    activity.dialogInfo(title,info, 1,false,autoRefresh);
            }
            else if(result.startsWith("<Error>")){
                info="Brak połączenia z portfolio-app.example!\nSprawdź czy masz włączoną transmisję danych.";
                Boolean autoRefresh=false;
        	    activity.dialogInfo(title,info, 1,false,autoRefresh);
            }
            else if(result.startsWith("<AutorisationError>")){
                info="Błędna autoryzacja w serwisie portfolio-app.example!\nSpróbuj wylogować się i zalogować ponownie.";
                Boolean autoRefresh=false;
        	    activity.dialogInfo(title,info, 1,false,autoRefresh);
            }
                else if(result.length()!=0){
                  	try {
                  		JSONObject fundInfo = new JSONObject(result);
                  		JSONObject status = fundInfo.getJSONObject("status");    		
                        String strCode = status.getString("code");
                        String strText = status.getString("text");
                        icon=0; 
                        // Code "1" gives icon 1 and error false. Any other code, for example "0",
                        // gives icon 0 and error true, and error is passed as dialogInfo's last
                        // argument.
                        if(strCode.equals("1"))icon=1;
                        error=true;
                        if(strCode.equals("1"))error=false;
                	    activity.dialogInfo(title,strText, icon,false,error);
               	    } catch (Exception e) {
                        info="Błąd połączenia z serwisem portfolio-app.example\nSpróbuj jeszcze raz za chwilę.";
                        Boolean autoRefresh=false;
                	    activity.dialogInfo(title,info, 1,false,autoRefresh);
               	    }
                }
                else{
            	    // An empty body is shown as an empty message with icon 2.
            	    activity.dialogInfo(title,result, 2,false,false);
                }
              	return;   	
       }
   }

}
