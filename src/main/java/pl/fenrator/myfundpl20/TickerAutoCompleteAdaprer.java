/*
 * Autocomplete adapter whose suggestions come from a server lookup instead of filtering a local
 * list. Each time the widget filters, performFiltering sends the typed text, the session id and
 * the all flag to the ticker list endpoint. It parses the JSON reply's tickers array into text
 * strings, and publishResults swaps them in as data. getCount and getItem read that data list, so
 * the adapter shows only the last lookup's results.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    public  class TickerAutoCompleteAdaprer extends ArrayAdapter<String> implements Filterable {
        private final String server = "https://invest.example/mobileAppGetTickerList_v11.php?q=";
    	/**
    	 * Session id and all flag are fixed at construction and sent with every lookup.
    	 */
    	private String SesId = "";
    	private int all = 0;
        /**
         * Replaced wholesale by publishResults; starts empty, so getCount is 0 until the first
         * reply.
         */
        private ArrayList<String> data = new ArrayList<String>();

        TickerAutoCompleteAdaprer(Context context, int resource, int textViewResourceId, String sesId, int all_) {
            super(context, resource, textViewResourceId);

            SesId = sesId;
            all = all_;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            return data.get(position);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence raw) {

                	JSONArray jarray = null;
                    InputStream stream = null;
                    HttpURLConnection httpConn = null;

                    FilterResults filter = new FilterResults();
                    if (raw != null) {
                        try {
                            // The typed text is URL-encoded, e.g. "ab c" becomes "ab+c"; the full
                            // URL goes through AppLanguage.apiUrl before opening.
                            String query = URLEncoder.encode(raw.toString(), "UTF-8");
                            URL url = new URL(AppLanguage.apiUrl(server + query + "&SesId=" + SesId + "&all=" + all) );
                            // the session id is left out of the log
                            Log.i("URL:", server + query + "&all=" + all);
                            httpConn = (HttpURLConnection) url.openConnection();
                            stream = httpConn.getInputStream();
                            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                            BufferedReader bf = new BufferedReader(reader, 8 * 1024);
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = bf.readLine()) != null) {
                                builder.append(line);
                            }
                            // The whole body must be one JSON object; a parse failure lands in the
                            // outer catch and returns results with no values.
                            JSONObject json = new JSONObject(builder.toString());

                            try {
                                // A missing tickers key leaves jarray null, so the loop below
                                // throws and the outer catch again yields empty results.
                                jarray = json.getJSONArray("tickers");
                            } catch (JSONException e) {
                            }
                            
                            ArrayList<String> retData = new ArrayList<String>();
                            for (int i = 0; i < jarray.length(); i++) {
                                JSONObject item = jarray.getJSONObject(i);
                                // Each array element must be an object with a text field; one bad
                                // element discards the whole batch.
                                retData.add(item.getString("text"));
                            }

                            filter.values = retData;
                            filter.count = retData.size();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Cleanup runs after success or failure: the stream is closed first,
                            // then the connection is released.
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (httpConn != null) {
                                httpConn.disconnect();
                            }
                        }
                    }
                    return filter;
                }

                @SuppressWarnings("unchecked")
				@Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // Runs on the UI thread. A failed lookup has null values, so the previous list
                    // is kept; an empty successful reply replaces it with an empty list.
                    if (results != null && results.values != null) {
                        data = (ArrayList<String>) results.values;
                    }
                    // With zero results, observers are told the data set is invalid rather than
                    // changed.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();

                    }
                }
            };
        }

    }
