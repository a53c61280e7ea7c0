/*
 * Binds each row of a list of string maps to a quote row, and lets a logged-in user flip a
 * per-ticker "observe" flag that is then sent to a server in the background. getView fills the
 * row's texts, colors them by the sign of zmianaD, formats obrot and highlights rows dated today.
 * The row's button flips the flag in a hidden view and in the shared aList entry, then starts
 * ChangeObserve with the new flag and the ticker. ChangeObserve sends an HTTP GET carrying the
 * stored session id and returns either the response body or a tagged error string. onPostExecute
 * turns that string into a dialog or toast, and every path there casts context to Start.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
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
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class NotowaniaAdapter extends SimpleAdapter {

    private final Context context;
    /**
     * The same list the superclass shows; the click handler writes the toggled observe value back
     * into these maps.
     */
    private final List<HashMap<String, String>> aList;
    private final String[] from;
    private final int resource, to[];

    public NotowaniaAdapter(Context context, List<HashMap<String, String>> aList, int resource, String[] from, int[] to) {
        super(context, aList, resource, from, to);
        this.context = context;
        this.aList = aList;
        this.resource = resource;
        this.from = from;
        this.to = to;
    }

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get rowView from inflater
        View rowView = inflater.inflate(R.layout.listview_notowania, parent, false);
        
        String name = aList.get(position).get("nazwa");
        String ticker = aList.get(position).get("ticker");
        String observe = aList.get(position).get("observe");
        // The code is appended only when it is non-empty, differs from the name ignoring case, and
        // is not the literal text "null". For example, nazwa "PKO" with kod "pko" stays "PKO",
        // while kod "PKOBP" gives "PKO (PKOBP)".
        if (aList.get(position).get("kod").length() != 0 &&
                !aList.get(position).get("kod").toLowerCase().equals(aList.get(position).get("nazwa").toLowerCase()) &&
                !aList.get(position).get("kod").equals("null")) {
            name += " (" + aList.get(position).get("kod") + ")";
        }
        // The tickerNot and observeNot views filled here carry the row's ticker and flag for the
        // click handler, which reads them back from the layout.
        TextView textViewTicker = rowView.findViewById(R.id.tickerTicker);
        textViewTicker.setText(name);
        ((TextView)rowView.findViewById(R.id.tickerNot)).setText(ticker);
        ((TextView)rowView.findViewById(R.id.observeNot)).setText(observe);
        
        
        TextView textViewClose = rowView.findViewById(R.id.tickerWartosc);
        textViewClose.setText(aList.get(position).get("close"));

        TextView textViewZmiana = rowView.findViewById(R.id.tickerZmiana);
        TextView textViewTickerWartoscZmiana = rowView.findViewById(R.id.tickerWartoscZmiana);
        TextView textViewTickerProc = rowView.findViewById(R.id.proc);
        
        // This is an exact string comparison with "999999.0". When it matches, the two change
        // views keep their layout text and proc is cleared.
        if (!aList.get(position).get("zmianaD").equals("999999.0")) {
            textViewZmiana.setText(aList.get(position).get("zmianaD"));
            textViewTickerWartoscZmiana.setText(aList.get(position).get("zmianaWartoscD"));
        }
        else {
            textViewTickerProc.setText("");
        }

        FloatingActionButton fb = rowView.findViewById(R.id.observe);
        // An empty or missing USERNAME hides the button, so a user who is not logged in cannot
        // toggle anything.
        final String userName = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE).getString("USERNAME", "");
        if (userName.equals("")) {
        	Log.i("setVisibility", "GONE: ");
        	fb.setVisibility(View.GONE);
        }
        else {
        	fb.setVisibility(View.VISIBLE);
            // The tints match the click handler: sky blue for "1", grey for any other value.
            if (observe.equals("1")) {
                fb.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#87ceeb")));
            }
            else {
                fb.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#808080")));
            }
        }
        // position is captured when the view is built, so a click updates the map of the row this
        // view was made for.
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row state is read from the hidden observeNot and tickerNot views. These must
                // sit in the same LinearLayout that directly holds the button. The toggled value
                // is written to that view and to the aList entry.
                LinearLayout ll = (LinearLayout)v.getParent();

                TextView tv = ll.findViewById(R.id.observeNot);
                String observe = (String) tv.getText();

                TextView tvn = ll.findViewById(R.id.tickerNot);
                String ticker = (String) tvn.getText();

                // The toggle maps "1" to "0" and any other text, including empty, to "1".
                String newObserve = "1";
                if (observe.equals("1")) {
                    tv.setText("0");
                    ((FloatingActionButton) v).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#808080")));
                    newObserve = "0";
                }
                else {
                    tv.setText("1");
                    ((FloatingActionButton) v).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#87ceeb")));
                }

                // The map is updated before the server answers, and onPostExecute never changes it
                // back, so a later getView shows the new state even if the request fails.
                aList.get(position).put("observe", newObserve);
                new ChangeObserve().execute(new String[] {newObserve, ticker});
            }
        });

        TextView textViewData = rowView.findViewById(R.id.tickerData);
        textViewData.setText(aList.get(position).get("data"));
        
        // obrot must parse as a double. A negative value leaves tickerVol at its layout text. The
        // French locale groups digits with spaces and uses a comma decimal, so 1234567.5 becomes
        // "1 234 567,5".
        if (Double.valueOf(aList.get(position).get("obrot")) >= 0) {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.FRANCE);
            String vol=aList.get(position).get("obrot");
            double d = Double.valueOf(vol);
            String volF = nf.format(d);

            TextView textViewVol = rowView.findViewById(R.id.tickerVol);
            textViewVol.setText(volF);
        }
        
        // Negative changes turn four views red. Positive changes turn them green, but the sentinel
        // has to be excluded explicitly because 999999.0 is itself positive. Zero keeps the
        // default colors.
        if (Double.valueOf(aList.get(position).get("zmianaD")) < 0) {
            textViewTicker.setTextColor(context.getResources().getColor(R.color.red));
            textViewZmiana.setTextColor(context.getResources().getColor(R.color.red));
            textViewTickerWartoscZmiana.setTextColor(context.getResources().getColor(R.color.red));
            textViewTickerProc.setTextColor(context.getResources().getColor(R.color.red));
        }
        else if (Double.valueOf(aList.get(position).get("zmianaD")) > 0 && !aList.get(position).get("zmianaD").equals("999999.0")) {
            textViewTicker.setTextColor(context.getResources().getColor(R.color.green));
            textViewZmiana.setTextColor(context.getResources().getColor(R.color.green));
            textViewTickerWartoscZmiana.setTextColor(context.getResources().getColor(R.color.green));
            textViewTickerProc.setTextColor(context.getResources().getColor(R.color.green));
        }

        //Mark todays date
        Calendar calendar = Calendar.getInstance();
        // Builds a zero-padded yyyy-MM-dd string. Calendar.MONTH counts from 0, so month index 2
        // gives "03", and day 5 gives "05".
        String todaysDate = calendar.get(Calendar.YEAR) + "-";
        todaysDate += (calendar.get(Calendar.MONTH) + 1 > 9 ? "" : "0") + (calendar.get(Calendar.MONTH) + 1) + "-";
        todaysDate += (calendar.get(Calendar.DAY_OF_MONTH) > 9 ? "" : "0") + calendar.get(Calendar.DAY_OF_MONTH);
        // A prefix match, so a data value that carries a time after the date still counts as
        // today.
        if (aList.get(position).get("data").startsWith(todaysDate)) {
        	rowView.setBackgroundColor(context.getResources().getColor(R.color.green_tansparent));
        }        
        return rowView;
    }
    
    
    /**
     * params[0] is the new observe value ("0" or "1") and params[1] is the ticker. The result
     * string is handed to onPostExecute on the UI thread.
     */
    private class ChangeObserve extends AsyncTask<String, Void, String> {
    	
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet;
            String url="";
            String _o = params[0];
            // Only the ticker is Uri-encoded; the observe value and the session id go in as they
            // are. The random UUID makes every request URL different.
            url = "https://stockportal.example/" + "mobileAppUlubChangeObserve_v11.php?"
                    + "ticker=" + Uri.encode(params[1]) + "&observe=" + _o
                    + "&SesId=" + context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE).getString("SES_ID", "")
                    + "&dumb=" + UUID.randomUUID();
            httpGet = new HttpGet(AppLanguage.apiUrl(url));
            // Log without the session id
            Log.i("URL: ", url.substring(0, url.indexOf("&SesId=")));
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // A non-200 status yields the "<LoginError>" tag and any exception yields
                // "<Error>". The finally block shuts the connection manager down on every path,
                // including these early returns.
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            content));
                    String line;
                    // Lines are joined without separators, which is harmless for the single JSON
                    // object the code expects.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                } else {
                    return "<LoginError> B\u0142\u0105d po\u0142\u0105czenia z serwisem stockportal.example ";
                }
            } catch (ClientProtocolException e) {
                return "<Error> " + e.getMessage();
            } catch (IOException e) {
                return "<Error> " + e.getMessage();
            } catch (Exception e) {
                return "<Error> " + e.getMessage();
            } finally {
                client.getConnectionManager().shutdown();
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Failing to hide the progress indicator is only printed, so the result is still
            // handled.
            try {
                ((Start)context).setProgressBarIndeterminateVisibility(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Tags are checked in this order, and each tagged case opens a dialog only when
            // Start's autoRefresh is false, so background refreshes stay silent.
            if (result.startsWith("<LoginError>", 0)) {
                if (!((Start)context).autoRefresh) {
                    ((Start) context).dialogInfo("Zapisywanie do obserwowanych",
                            "B\u0142\u0105d po\u0142\u0105czenia z serwisem stockportal.example\nSpr\u00f3buj od\u015bwie\u017cy\u0107 za chwil\u0119.",
                            1, false, false);
                }
            }
            else if (result.startsWith("<Error>")) {
                // error
                if (!((Start)context).autoRefresh) {
                    ((Start) context).dialogInfo("Zapisywanie do obserwowanych",
                             "Brak po\u0142\u0105czenia z stockportal.example!\nSprawd\u017a czy masz w\u0142\u0105czon\u0105 transmisj\u0119 danych.",
                             1, false, false);
                }
            }
            else if (result.startsWith("<AutorisationError>")) {
                // doInBackground never builds this tag itself, so it can only arrive as the start
                // of the server's body.
                if (!((Start)context).autoRefresh) {
                    ((Start) context).dialogInfo("Zapisywanie do obserwowanych",
                            "B\u0142\u0119dna autoryzacja w serwise stockportal.example!\nSpr\u00f3buj wylogowa\u0107 si\u0119 i zalogowa\u0107 ponownie.",
                            1, false, false);
                }
            }
            else if (result.length() != 0) {
                // The expected shape is {"status":{"code":..., "text":...}}. A code of "1" shows
                // text in a dialog of type 1; any other code shows it as a long toast. Malformed
                // JSON is only logged.
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    JSONObject jsonObjectTT = jsonResult.getJSONObject("status");
                    String error = jsonObjectTT.getString("code");
                    String message = jsonObjectTT.getString("text");
                    boolean isError = false;
                    if (error.equals("1")) {
                        isError = true;
                    }
                    if (isError) {
                        ((Start)context).dialogInfo("Zapisywaie do obserwowanych",
                                message,
                                isError?1:0, false, false);
                    }
                    else {
                        Toast.makeText(context,
                                message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }
            }
            else if (!((Start)context).autoRefresh) {
                ((Start) context).dialogInfo("Zapisywanie do obserwowanych",
                        result,
                        1, false, false);
            }
        }
    }
    // End of AsyncTask class
    
}
