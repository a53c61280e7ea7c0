/*
 * Shows a list of quotes for one portfolio or group, fetched from a server as JSON, and counts how
 * many rows moved up, down or stayed flat on the current trading day. onCreateView picks the
 * default sort from the portfolio name in the fragment arguments, registers the fragment with the
 * hosting Start activity and calls refresh, which starts the GetNotowania background task. That
 * task builds the request from the arguments and the stored session id, reads the response body,
 * and in onPostExecute parses it into notowaniaList and the counters. It then calls
 * updateNotowania, which sorts, filters by name and rebuilds aList, the row maps that the adapter
 * and both click listeners index by position.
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
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class NotowaniaView  extends ListFragment {
	
	/**
	 * Sort key and direction passed to ComparatorNotowania; the defaults sort ascending by name.
	 */
	private String sortType = "nazwa";
	private String sortOrder = "asc";
	/**
	 * Case-insensitive substring matched against each row name in updateNotowania.
	 */
	private String filter = "";
	/**
	 * Full parsed result, cleared only when a non-empty, non-error response arrives.
	 */
	private List<Notowania> notowaniaList = new ArrayList<Notowania>();
	
	private Bundle bundle;
	private Start activity;
	private View v;
	private Tracker mTracker;
	private String[] from = new String[] {};
	private int[] to = new int[] {};
	/**
	 * Rows actually displayed, after sorting and filtering. List positions index into this list,
	 * not into notowaniaList.
	 */
	private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

	/**
	 * Counts of rows dated on dataStat, split by the sign of their change. They are reset only
	 * before a new parse, so error responses keep the previous values on screen.
	 */
	public Integer countUp = 0, countDown = 0, countZero = 0;
	/**
	 * The yyyy-MM-dd day the counters refer to, shown in the header.
	 */
	private String dataStat = "";
		
	public NotowaniaView(){}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		v = inflater.inflate(R.layout.notowania_view, container, false);
		// The arguments must contain CUR_PAGE_PORTFEL, because curPortfel.equals below
		// dereferences it.
		bundle = this.getArguments();
		
		// The host activity must be Start; otherwise this cast throws.
		activity = (Start) getActivity();
		mTracker = activity.getDefaultTracker();
		String curPortfel = bundle.getString(Start.CUR_PAGE_PORTFEL);
		// Index and currency pages replace the name sort with a descending sort by priority or by
		// date.
		if(curPortfel.equals("Indeksy")) {
			sortType = "priority";
			sortOrder = "desc";
		}
		if(curPortfel.equals("Waluty")) {
			sortType = "data";
			sortOrder = "desc";
		}
		
		activity.fragList.add(this);
		// v is assigned before the first fetch, so updateNotowania can reach the header views when
		// the result arrives.
		refresh(false);
		
		return v;
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView listView = getListView();
		// Gives a one-pixel grey divider between rows.
		listView.setDivider(getResources().getDrawable(R.color.grey));
		listView.setDividerHeight(1);
		
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	Toast.makeText(getActivity(), "List item was clicked at " + position, Toast.LENGTH_SHORT).show();
		    	// position indexes aList, which holds the filtered, sorted rows, so the values
		    	// read here match the tapped row.
		    	String ticker = aList.get(position).get("ticker");
		    	String nazwa = aList.get(position).get("nazwa");
		    	String data = aList.get(position).get("close");
		    	// Opens WalorPager for the tapped instrument with group "5", carrying over its
		    	// name, ticker, close price and the current portfolio name and id.
		    	Fragment f = new WalorPager();

		        Bundle b = new Bundle();
		        b.putString(Start.CUR_PAGE_TITLE, aList.get(position).get("nazwa"));
		        b.putString(Start.CUR_PAGE_GROUP, "5");
		        b.putString(Start.CUR_PAGE_TICKER, ticker);
		        b.putString(Start.CUR_PAGE_TICKER_NAZWA, nazwa);
		        b.putString(Start.CUR_PAGE_TICKER_CLOSE, data);
		        b.putString(Start.CUR_PAGE_PORTFEL, bundle.getString(Start.CUR_PAGE_PORTFEL));
		        b.putString(Start.CUR_PAGE_PORTFELID, bundle.getString(Start.CUR_PAGE_PORTFELID));
		        b.putBoolean(Start.CUR_PAGE_SHOW_OPERACJE, false);
		        activity.setSelected(view);
		        f.setArguments(b);
				activity.closeDrawer();
		        activity.switchFragment(f, true, "walor");
		    }
		};
		listView.setOnItemClickListener(listener);
		
		AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		        // The long-press menu depends on login and subscription. Only a logged-in
		        // subscriber gets the full menu and has the row stored on the activity. The other
		        // cases show a toast and a reduced menu. Every variant routes item clicks to the
		        // activity's onOptionsItemSelected.
		        if(activity.logged) {
					if(activity.abonamentOK) {
		        	String ticker = aList.get(position).get("ticker");
		        	String nazwa = aList.get(position).get("nazwa");
		        	String data = aList.get(position).get("close");
					// Stores the long-pressed row on the activity with group "6" before the popup
					// opens.
					activity.mTitle = nazwa;
					activity.tickerNazwa = nazwa;
					activity.grupa = "6";
					activity.ticker = ticker;
					activity.tickerClose = data;

						PopupMenu popupMenu = new PopupMenu(activity, view);
						popupMenu.inflate(R.menu.action_walor_menu_k_logged);
						popupMenu.setOnMenuItemClickListener(activity::onOptionsItemSelected);
						popupMenu.show();
					} else {
						Toast.makeText(activity, "Dodawanie walorów do portfela oraz dodawanie alertów możliwe jest po wykupieniu abonamentu Pro", Toast.LENGTH_LONG).show();
						PopupMenu popupMenu = new PopupMenu(activity, view);
						popupMenu.inflate(R.menu.action_walor_menu_abo);
						popupMenu.setOnMenuItemClickListener(activity::onOptionsItemSelected);
						popupMenu.show();
					}

				} else {
					Toast.makeText(activity, "Dodawanie walorów do portfela oraz dodawanie alertów możliwe jest po zalogowaniu do portfel-serwis.example", Toast.LENGTH_LONG).show();

					PopupMenu popupMenu = new PopupMenu(activity, view);
					popupMenu.inflate(R.menu.action_walor_menu);
					popupMenu.setOnMenuItemClickListener(activity::onOptionsItemSelected);
					popupMenu.show();
				}
		    	

		        // Returning true consumes the long press, so the ordinary item click does not also
		        // fire.
		        return true;
		    }
		};
		listView.setOnItemLongClickListener(longListener);

		// [START screen_view_hit]
		mTracker.setScreenName("Notowania_A");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// [END screen_view_hit]
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction("Share")
				.build());
	}

	private void updateNotowania() {
		
		// Sorting happens in place, so notowaniaList itself keeps the latest order.
		ComparatorNotowania comparatorNotowania = new ComparatorNotowania();
		comparatorNotowania.setSortType(sortType, sortOrder);
		Collections.sort(notowaniaList, comparatorNotowania);

		aList.clear();

		for (int i = 0; i < notowaniaList.size(); i++) {
			// An empty filter keeps every row.
			if(notowaniaList.get(i).getNazwa().toLowerCase().contains(filter.toLowerCase()) || filter.length() == 0) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("ticker", notowaniaList.get(i).getTicker());
				hm.put("observe", notowaniaList.get(i).getObserve());
				
				hm.put("nazwa", notowaniaList.get(i).getNazwa());
				hm.put("kod", notowaniaList.get(i).getKod());
				hm.put("close", notowaniaList.get(i).getClose());
				hm.put("zmianaD", notowaniaList.get(i).getZmianaD());
				hm.put("data", notowaniaList.get(i).getData());
				// The "obrot" column is filled from the volume value.
				hm.put("obrot", notowaniaList.get(i).getVol());
				hm.put("zmianaWartoscD", notowaniaList.get(i).getZmianaWartoscD());
				aList.add(hm);
			}
		}
		// A new adapter is built on every call, so sort and filter changes redraw the whole list.
		NotowaniaAdapter simpleAdapter = new NotowaniaAdapter(activity, aList,
				R.layout.notowania_view, from, to);

		// The header counters are written even when the fetch failed. In that case they show the
		// values from the last successful parse.
		setListAdapter(simpleAdapter);
		((TextView) v.findViewById(R.id.portfelWzrost)).setText(countUp.toString());
		((TextView) v.findViewById(R.id.portfelSpadek)).setText(countDown.toString());
		((TextView) v.findViewById(R.id.portfelNaZero)).setText(countZero.toString());
		((TextView) v.findViewById(R.id.dataStat)).setText(dataStat);
	
	}
	
	/**
	 * Fetches the quote list off the main thread. doInBackground returns either the raw body or a
	 * string tagged "<LoginError>" or "<Error>", and onPostExecute branches on that prefix.
	 */
	private class GetNotowania extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg0) {
			String server_response="";
			
			String portfelName = (String) bundle.getCharSequence(Start.CUR_PAGE_PORTFEL);
			String grupa = (String) bundle.getCharSequence(Start.CUR_PAGE_GROUP);
			try {
				// Only the portfolio name is URL-encoded; grupa is inserted as it stands.
				portfelName = URLEncoder.encode(portfelName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
            SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
            // An empty session id is sent when none has been stored.
            String SesId = settings.getString("SES_ID", "");
			String url = "https://portfel-serwis.example/mobileAppGetNotowania_v11.php" + "?grupa="+grupa+"&portfel=" + portfelName;
			url = url + "&SesId=" + SesId;
			// A random UUID makes every request URL distinct.
			url = url + "&unused=" + UUID.randomUUID().toString();
			// The session id is not written to the log
			Log.i("url", url.replace("&SesId=" + SesId, "&SesId=***"));
			HttpURLConnection connection = null;
			try {

				URL obj = new URL(AppLanguage.apiUrl(url));
				connection = (HttpURLConnection) obj.openConnection();
				int statusCode = connection.getResponseCode();
				// Only HTTP 200 reads the body. Any other status returns the "<LoginError>"
				// marker, and any exception returns "<Error>" followed by its message.
				if(statusCode == HttpStatus.SC_OK) {
					InputStream inputStream = connection.getInputStream();
					server_response = readStream(inputStream);
				}else if(statusCode == 401) {
					return "<LoginError> Błąd połączenia z serwisem portfel-serwis.example ";
				}else {
					return "<LoginError> Błąd połączenia z serwisem portfel-serwis.example ";
				}

			} catch (ClientProtocolException e) {
				return "<Error> "+e.getMessage();
			} catch (IOException e) {
				return "<Error> "+e.getMessage();
			} catch (Exception e) {
				return "<Error> "+e.getMessage();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			// This line is reached only after a 200 response; the early returns leave noCache as
			// refresh set it.
			activity.noCache=false;
			return server_response;
		}

		@Override
		protected void onPostExecute(String e) {
			try {
				// This call is wrapped so that a failure here cannot stop the handling of the
				// result.
				activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Error dialogs appear only when autoRefresh is false. doInBackground never produces
			// "<AutorisationError>", so that prefix can only come from the server body.
			if(e.startsWith("<LoginError>", 0)) {
				if(!activity.autoRefresh)
					activity.dialogInfo("Pobieranie notowań", "Błąd połączenia z serwisem portfel-serwis.example\nSpróbuj odświeżyć za chwilę.", 1, false, false);
			} else if(e.startsWith("<Error>")) {
				if(!activity.autoRefresh)
					activity.dialogInfo("Pobieranie notowań", "Brak połączenia z portfel-serwis.example!\nSprawdź czy masz włączoną transmisję danych.", 1, false, false);
			} else if(e.startsWith("<AutorisationError>")) {
				if(!activity.autoRefresh)
					activity.dialogInfo("Pobieranie notowań", "Błędna autoryzacja w serwise portfel-serwis.example!\nSpróbuj wylogować się i zalogować ponownie.", 1, false, false);
			} else {
				// An empty 200 body does not clear notowaniaList, so the previous rows are
				// redrawn.
				if(e.length()==0) {
					if(!activity.autoRefresh)
						activity.dialogInfo("Pobieranie notowań", e, 1, false, false);
				} else {
					notowaniaList.clear();
					countDown = 0;
					countUp = 0;
					countZero = 0;
					// On weekends the statistics refer to the last Friday
					Calendar date = Calendar.getInstance();
					// Shifting back eight hours makes times before 08:00 count as the previous
					// day. The weekend step then falls back to Friday. For example, Monday 07:00
					// becomes Sunday 23:00, and subtracting two days gives Friday. Saturday 10:00
					// becomes Saturday 02:00, and subtracting one day gives Friday.
					date.add( Calendar.HOUR, -8);
					int day = date.get( Calendar.DAY_OF_WEEK );
					int nrCzyMAsi = 0;
					if (day == Calendar.SATURDAY) {
				        nrCzyMAsi = -1;
				    } else if (day == Calendar.SUNDAY) {
				        nrCzyMAsi = -2;
				    }
					date.add( Calendar.DATE, nrCzyMAsi );
					// Produces yyyy-MM-dd, which is then compared as a prefix of each row's data
					// string.
					String strDate = String.format("%1$tY-%1$tm-%1$td", date); 
					dataStat = strDate;
					JSONObject aktyObj;
					try {
						aktyObj = new JSONObject(e);

						JSONObject obj;

						// Each top-level key is one record, and the key is passed as the first
						// constructor argument. A missing field makes getString throw. That ends
						// the loop but keeps the rows already added.
						for (Iterator<?> iter = aktyObj.keys(); iter.hasNext();) {
							String key = (String) iter.next();
							obj = aktyObj.getJSONObject(key);
							String ticker = obj.getString("kod");
							String observe = obj.getString("observe");
							String nazwa = obj.getString("nazwa");
							String data = obj.getString("data");

							String open = obj.getString("open");
							String close = obj.getString("close");
							String high = obj.getString("high");
							String low = obj.getString("low");

							String zmiana = obj.getString("zmiana");

							String vol = obj.getString("vol");
							String prevClose = obj.getString("prevClose");
							String zmianaWartoscD = obj.getString("zmianaWartosciD");
							Notowania notowania = new Notowania(key, ticker, nazwa, data, zmiana, "0", "0", vol, close, open, high, low, prevClose, zmianaWartoscD, observe);
							notowaniaList.add(notowania);
							// Only rows dated on strDate are counted. zmiana is parsed as a
							// double, so "1.5" counts up, "-0.2" counts down and "0" counts as
							// zero. A non-numeric value throws and ends the parse.
							if(data.startsWith(strDate)){
								if(Double.valueOf(zmiana)>0) {
									countUp++;
								} else if (Double.valueOf(zmiana)<0) {
									countDown++;
								}else {
									countZero++;
								}
							}
						}
					} catch (Exception er) {
						Log.e("JSON Parser", "Error parsing data " + er.toString());
					}
				}
			}
			// Runs on every outcome, so after an error the previous list is redrawn with the
			// current sort and filter.
			updateNotowania();
			// autoRefresh is cleared after each result, so only the fetch that followed a set flag
			// suppresses its dialogs.
			activity.autoRefresh = false;
		}
		
		/**
		 * Lines are joined without separators, which is enough for a JSON body. An IOException
		 * is rethrown unchecked, so the fetch is reported as an error.
		 */
		private String readStream(InputStream in) {
			BufferedReader reader = null;
			StringBuffer response = new StringBuffer();
			try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null) {
			response.append(line);
			}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (reader != null) {
				try {
				reader.close();
				} catch (IOException e) {
				e.printStackTrace();
				}
				}
			}
			return response.toString();
			} 
		
	}

	
	/**
	 * Shows the progress indicator, which onPostExecute hides again, and stores bN in
	 * activity.noCache. Each call starts a new task, and overlapping tasks all write the same
	 * list.
	 */
	public void refresh(boolean bN) {
        activity.setProgressBarIndeterminateVisibility(true);
        activity.noCache = bN;
		new GetNotowania().execute("");
	}

	/**
	 * Re-renders from the current list without fetching again.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
		updateNotowania();
	}
	
	/**
	 * Choosing the current key flips the direction. A new key starts ascending for "nazwa" and
	 * descending for any other key. For example, from "nazwa" asc, setSorting("nazwa") gives desc,
	 * and setSorting("data") gives data desc.
	 */
	public void setSorting(String sort) {
		
		if(sortType.equals(sort)) {
			if(sortOrder.equals("asc")) {
				sortOrder = "desc";
			}else {
				sortOrder = "asc";
			}
		}else {
			sortType = sort;
			if(sortType.equals("nazwa")) {
				sortOrder = "asc";
			}else {
				sortOrder = "desc";
			}
		}
		updateNotowania();
	}
	
	/**
	 * Left empty; taps are handled by the listener installed in onViewCreated.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

}
