/*
 * Shows the user's portfolios as a sortable, filterable list with summary totals. onCreateView
 * registers the fragment with the Start activity and starts GetKokpit. GetKokpit's background step
 * fetches JSON for the stored session, and its onPostExecute rebuilds kokpitList, the up/down/flat
 * counters and the summed strings, then calls updateKokpit. updateKokpit sorts kokpitList, copies
 * the rows that pass the name filter into aList, sets the adapter and fills the summary views.
 * setFilter and setSorting rerun it on the data already held, and tapping a row opens PortfelPager
 * for that portfolio.
 */
package pl.fenrator.myfundpl20;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class KokpitView extends ListFragment {

	/**
	 * Sort key and direction handed to ComparatorKokpit in updateKokpit; setSorting toggles or
	 * resets them.
	 */
	private String sortType = "nazwa";
	private String sortOrder = "asc";
	/**
	 * Case-insensitive substring matched against portfolio names; when it is empty, every row is
	 * kept.
	 */
	private String filter = "";
	private Start activity;
	private View rootView;
	private Bundle bundle;
	/**
	 * Holds every portfolio parsed by the last fetch, while aList holds only the sorted, filtered
	 * rows that the adapter and the click handler index by position.
	 */
	private List<Kokpit> kokpitList = new ArrayList<Kokpit>();
	private String[] from = { };
	private int[] to = { };
	private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	private Tracker mTracker;
	
	/**
	 * Counts of portfolios by one-day change, recomputed in onPostExecute from zmiana1D and shown
	 * in the three counter views.
	 */
	public Integer countUp = 0;
	public Integer countDown = 0;
	public Integer countZero = 0;
	/**
	 * Totals from the response's kokpitSum object, kept as strings and parsed again only to pick
	 * the text colour.
	 */
	private String wartoscSum = "";
	private String zyskSum = "";
	private String stopaZwrotuSum = "";
	private String zmiana1DSum = "";
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.kokpit_view, container, false);
		bundle = this.getArguments();
		activity = (Start) getActivity();
		// Get tracker.
		mTracker = activity.getDefaultTracker();
		
		bundle.getString(Start.CUR_PAGE_PORTFEL);
		// Replaces the field defaults, so the screen opens ordered by last visit, descending.
		sortType = "wizyta"; sortOrder = "desc";
		
		activity.fragList.add(this);
		activity.invalidateOptionsMenu();
		
		// Passing false leaves noCache cleared, so the first request carries no random parameter.
		refresh(false);

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setDivider(getResources().getDrawable(R.color.grey));
		getListView().setDividerHeight(1);
		
		// Position indexes aList, which lines up with the list rows because updateKokpit builds
		// the adapter over that same list. The bundle names the portfolio under both the title and
		// portfolio keys, passes its id, and leaves the ticker fields empty.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	        	String idPortfela = aList.get(position).get("idPortfela");
	        	String nazwaPortfela = aList.get(position).get("nazwaPortfela");
                Log.i("PortfelPager", "d");
            	Fragment content = new PortfelPager();
				Bundle bundle = new Bundle();
				bundle.putString(Start.CUR_PAGE_TITLE, aList.get(position).get("nazwaPortfela"));
				bundle.putString(Start.CUR_PAGE_GROUP, "1");
				bundle.putString(Start.CUR_PAGE_TICKER, "");
				bundle.putString(Start.CUR_PAGE_TICKER_NAZWA, nazwaPortfela);
				bundle.putString(Start.CUR_PAGE_TICKER_CLOSE, "");
				bundle.putString(Start.CUR_PAGE_PORTFEL, nazwaPortfela);			
				bundle.putString(Start.CUR_PAGE_PORTFELID, idPortfela);
				activity.setSelected(view);				
				content.setArguments(bundle);
				activity.closeDrawer();
				activity.switchFragment(content, true, "portfel");
			}
	    });
        // Every view creation reports a Kokpit_A screen view and an Action/Share event through the
        // tracker set in onCreateView, which runs before this method.
        Log.i("onPageSelected", "Analytics Kokpit_A");
        // Set screen name.
        mTracker.setScreenName("Kokpit_A");        
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder()
        .setCategory("Action")
        .setAction("Share")
        .build());

	}
	
	/**
	 * Rebuilds the visible list without any network call; the sort is applied to kokpitList
	 * itself, so its order persists between calls.
	 */
	private void updateKokpit() {
		
		/* 
		 *  update portfele list
		 */				
		
		ComparatorKokpit comparatorKokpit = new ComparatorKokpit();
		comparatorKokpit.setSortType(this.sortType, this.sortOrder);
		
		Log.i("updateKokpit", "sortType "+sortType+"sortOrder "+sortOrder+" filter "+ filter);

		Collections.sort(kokpitList, comparatorKokpit);
	
		aList.clear();
		
		for(int i=0; i<kokpitList.size(); i++) {
			// With filter "ike", a portfolio named "IKE Emerytura" passes because both sides are
			// lowercased; an empty filter includes every row.
			if ((kokpitList.get(i).nazwaPortfela().toLowerCase().contains(filter.toLowerCase())) || (filter.length()==0)) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("nazwaPortfela", kokpitList.get(i).nazwaPortfela());
				hm.put("idPortfela", kokpitList.get(i).idPortfela());
				hm.put("dataLastVisit", kokpitList.get(i).dataLastVisit());
				hm.put("waluta", kokpitList.get(i).waluta());
				hm.put("wartosc", kokpitList.get(i).wartosc());
				hm.put("zysk", kokpitList.get(i).zysk());
				hm.put("stopaZwrotu", kokpitList.get(i).stopaZwrotu());
				hm.put("zmiana1D", kokpitList.get(i).zmiana1D());
				hm.put("zmiana1W", kokpitList.get(i).zmiana1W());
				hm.put("zmiana1M", kokpitList.get(i).zmiana1M());
				hm.put("zmiana1Y", kokpitList.get(i).zmiana1Y());
				hm.put("zmianaMTD", kokpitList.get(i).zmianaMTD());
				hm.put("zmianaYTD", kokpitList.get(i).zmianaYTD());

				
				aList.add(hm);
			} 
		}
		
		// A new adapter is created over aList on each call; from and to are empty arrays here.
		setListAdapter(new KokpitAdapter(activity, aList,
				R.layout.kokpit_view, from, to));
		

		((TextView) rootView.findViewById(R.id.portfelWzrost)).setText(this.countUp.toString());
		((TextView) rootView.findViewById(R.id.portfelSpadek)).setText(this.countDown.toString());
		((TextView) rootView.findViewById(R.id.portfelNaZero)).setText(this.countZero.toString());
		
		((TextView) rootView.findViewById(R.id.wartoscSum)).setText(wartoscSum);
		((TextView) rootView.findViewById(R.id.zyskSum)).setText(zyskSum);
		((TextView) rootView.findViewById(R.id.zmiana1DSum)).setText(zmiana1DSum+" %");
		((TextView) rootView.findViewById(R.id.zmianaSum)).setText(stopaZwrotuSum+" %");

		// Colours change only when a sum parses: "-12.5" turns red, "3" turns green, and "0" keeps
		// the current colour. An empty or non-numeric sum throws, is caught, and the remaining
		// colour checks in the block are skipped.
		try {
			if (Double.parseDouble(zyskSum) < 0.0) ((TextView) rootView.findViewById(R.id.zyskSum)).setTextColor(activity.getResources().getColor(R.color.red));
			else if (Double.parseDouble(zyskSum) > 0.0) ((TextView) rootView.findViewById(R.id.zyskSum)).setTextColor(activity.getResources().getColor(R.color.green));
	
			if (Double.parseDouble(zmiana1DSum) < 0.0) ((TextView) rootView.findViewById(R.id.zmiana1DSum)).setTextColor(activity.getResources().getColor(R.color.red));
			else if (Double.parseDouble(zmiana1DSum) > 0.0) ((TextView) rootView.findViewById(R.id.zmiana1DSum)).setTextColor(activity.getResources().getColor(R.color.green));
	
			if (Double.parseDouble(stopaZwrotuSum) < 0.0) ((TextView) rootView.findViewById(R.id.zmianaSum)).setTextColor(activity.getResources().getColor(R.color.red));
			else if (Double.parseDouble(stopaZwrotuSum) > 0.0) ((TextView) rootView.findViewById(R.id.zmianaSum)).setTextColor(activity.getResources().getColor(R.color.green));
	
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
	
	}	

	/**
	 * Shows the progress indicator and stores nc as the activity's noCache flag for doInBackground
	 * to read, then starts a new fetch; GetKokpit does not use its string argument.
	 */
	public void refresh(Boolean nc) {
		activity.setProgressBarIndeterminateVisibility(true);
		activity.noCache = nc;
		new GetKokpit().execute("");	
	
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
		updateKokpit();
	}

	/**
	 * Choosing the current key flips the direction. A new key starts ascending for "nazwa" and
	 * descending otherwise. From wizyta/desc, setSorting("wizyta") gives asc, and then
	 * setSorting("nazwa") gives nazwa/asc.
	 */
	public void setSorting(String sortType) {
		if (this.sortType.equals(sortType)) {
			if (sortOrder.equals("asc")) sortOrder = "desc";
			else sortOrder = "asc";
		} else {
			this.sortType = sortType;
			if (sortType.equals("nazwa")) sortOrder = "asc";
			else sortOrder = "desc";
		}
		updateKokpit();
	}

	/**
	 * Fetches the portfolio JSON off the main thread and applies it in onPostExecute. Failures
	 * come back as strings starting with <LoginError> or <Error> rather than as exceptions, and
	 * onPostExecute branches on those prefixes.
	 */
	private class GetKokpit extends AsyncTask<String, Void, String> {
		String server_response = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... strings) {

			// The session id is read from the SES_ID preference; when it is missing, the parameter
			// is sent with an empty value.
			String url = "https://service.example/mobileAppGetKokpit_v11.php?SesId="
					+ activity.getSharedPreferences(
							"com.fenrator.android.MySettingFile", 0).getString("SES_ID",
							"");

			// the session id is left out of the log
			Log.i("mobileAppGetKokpit: ", "https://service.example/mobileAppGetKokpit_v11.php");
			HttpURLConnection urlConnection = null;
			
			// When noCache is set, a random UUID parameter makes each request URL distinct.
			if (activity.noCache) {
				url +=  "&unused=" + UUID.randomUUID().toString();
			}
			
			try {
				URL urlx = new URL(AppLanguage.apiUrl(url));
				urlConnection = (HttpURLConnection) urlx.openConnection();
				int connStatus = urlConnection.getResponseCode();
						
				// Any status other than 200 returns the <LoginError> prefix without reading the
				// body.
				if (connStatus == HttpURLConnection.HTTP_OK) {
					server_response = readStream(urlConnection.getInputStream());
				} else return "<LoginError> Błąd połączenia z serwisem service.example ";
		
					
			} catch (ClientProtocolException e) {
				  return "<Error> "+e.getMessage();
			} catch (IOException e) {
				return "<Error> "+e.getMessage();
	        } catch (Exception e) {
				return "<Error> "+e.getMessage();
			} finally {
				// Runs on every path, including the early returns, so the connection is always
				// closed.
				if (urlConnection != null) urlConnection.disconnect();
			}
			// clear refresh flag
			activity.noCache = false;
			// Only this path reaches the flag reset above, so after a failed request noCache stays
			// set and the next fetch is again made uncached.
			return server_response;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			try {
			activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e1) {
				e1.printStackTrace();
			} 
			
			// Dialogs for the three error prefixes appear only when the fetch was not an automatic
			// refresh. <AutorisationError> can only come from the response body, because
			// doInBackground itself produces only <LoginError> and <Error>.
			if (response.startsWith("<LoginError>", 0)) {
				if (!activity.autoRefresh) activity.dialogInfo("Pobieranie danych portfeli", "Błąd połączenia z serwisem service.example\n" +
						"Spróbuj odświeżyć za chwilę.", 1, false, false);
			}
			else if (response.startsWith("<Error>")) {
				if (!activity.autoRefresh) activity.dialogInfo("Pobieranie danych portfeli", "Brak połączenia z service.example!\n" +
						"Sprawdź czy masz włączoną transmisję danych.", 1, false, false);
			}
			else if (response.startsWith("<AutorisationError>")) {
				if (!activity.autoRefresh) activity.dialogInfo("Pobieranie danych portfeli", "Błędna autoryzacja w serwise service.example!\n" +
						"Spróbuj wylogować się i zalogować ponownie.", 1, false, false);
			}
			/* try and parse JSON data here */

			else if (response.length() != 0) {
				
				// The list and counters are reset before parsing, so if parsing throws midway, the
				// rows and counts read so far are what gets displayed.
				kokpitList.clear();
				
				countDown = 0;
				countUp = 0;
				countZero = 0;
				
				try {
					JSONObject all = new JSONObject(response);
					JSONObject jstatus = all.getJSONObject("status");
					
					String statusCode = jstatus.getString("code");
					jstatus.getString("text");
					
					// Only status "0" is parsed. Codes "1" to "5" show the raw response in a
					// dialog even during an automatic refresh, and any other code leaves the
					// cleared list to be drawn.
					if (statusCode.equals("0")) {
						
						JSONObject getKokpit = all.getJSONObject("kokpit");

						// Each key of the kokpit object is a portfolio name and becomes that
						// Kokpit's name; its value holds the figures as strings. Key order does
						// not matter because updateKokpit sorts the list.
						Iterator<String> keys = getKokpit.keys();
						
						while(keys.hasNext())
						{
							String key = keys.next();
						    
						    Log.i("nazwaPortfela", key);

							JSONObject aPortfel = getKokpit.getJSONObject(key);
								
						     String idPortfela = aPortfel.getString("idPortfela");
						     String wartosc = aPortfel.getString("wartosc");
						     String zysk = aPortfel.getString("zysk");
						     String stopaZwrotu = aPortfel.getString("stopaZwrotu");
						     String zmiana1M = aPortfel.getString("zmiana1M");      			
						     String zmiana1D = aPortfel.getString("zmiana1D");      			
						     String zmiana1W = aPortfel.getString("zmiana1W");      			
						     String zmiana1Y = aPortfel.getString("zmiana1Y");      			
						     String zmianaMTD = aPortfel.getString("zmianaMTD");      			
						     String zmianaYTD = aPortfel.getString("zmianaYTD");      			
						     String dataLastVisit = aPortfel.getString("dataLastVisit");      			
						     String waluta = aPortfel.getString("waluta");      			
						     
						     Kokpit kokpit = new Kokpit(dataLastVisit, key, waluta, idPortfela, wartosc, zysk, stopaZwrotu, zmiana1D, zmiana1W, zmiana1M, zmiana1Y, zmianaMTD, zmianaYTD);
						    
						     kokpitList.add(kokpit);
						     
						     Log.i("Pobieranie: ", key+" "+Double.valueOf(zmiana1D).toString());		

						     // A zmiana1D of "1.5" counts up and "-0.2" counts down; "0", or any
						     // value of 999999 or more, falls into countZero. A non-numeric value
						     // throws and ends the loop.
						     if ((Double.valueOf(zmiana1D) > 0.0) && (Double.valueOf(zmiana1D) < 999999.0)) 
						    	 countUp += 1;
						     else if ( Double.valueOf(zmiana1D) < 0.0)
						    	 countDown += 1;
						     else
						    	 countZero +=1;
						     
						}
						
						// Read after the loop, so if parsing fails earlier, the previous totals
						// stay on screen.
						JSONObject getKokpitSum = all.getJSONObject("kokpitSum");
					     wartoscSum = getKokpitSum.getString("wartosc");
					     zyskSum = getKokpitSum.getString("zysk");
					     stopaZwrotuSum = getKokpitSum.getString("stopaZwrotu");
					     zmiana1DSum = getKokpitSum.getString("zmiana1D");      			

					     Log.i("getKokpit", "wartosc: " + wartoscSum);
				
					} // statusCode
					else if (statusCode.equals("1") || statusCode.equals("2") || statusCode.equals("3") || statusCode.equals("4") || statusCode.equals("5")) {
						activity.dialogInfo("Pobieranie danych portfeli", response, 1, false, false);
					}
					
				} catch (final Exception e) {
					Log.e("JSON Parser",
							"Error parsing data " + e.toString());
				}
			} // response is empty
			else {
				// An empty body only opens a dialog outside an automatic refresh; kokpitList is
				// not cleared here, so the previous data is redrawn.
				if (!activity.autoRefresh) activity.dialogInfo("Pobieranie danych portfeli", response, 1, false, false);
			}
			
			/* 
			 *  update portfele list
			 */				
			
			updateKokpit();


			// updateKokpit runs after every outcome, including errors, and draws whatever
			// kokpitList then holds. autoRefresh is cleared afterwards, so it suppresses dialogs
			// for one response only.
			activity.autoRefresh = false;
		}

		/**
		 * Read HTTP/HTTPS string.
		 * 
		 * @param is The url connection data stream.
		 * 
		 * @return The HTTP/HTTPS string.
		 */
		private String readStream(InputStream is) {
			// Lines are joined without separators. An IOException while reading is rethrown
			// unchecked, so doInBackground returns the <Error> prefix.
			StringBuffer sb = new StringBuffer();
			BufferedReader br = null;
			String line = "";
			try {
				br = new BufferedReader(new InputStreamReader(is));
				while ((line = br.readLine()) != null) {
					sb.append(line);
				} 
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return sb.toString();
		}
	}

}
