/*
 * Shows one instrument, chosen by the ticker in the fragment arguments, as a ViewPager of tabs and
 * loads its data from a web API on a background AsyncTask. onCreateView wires up the pager and
 * reads the ticker, name, price, portfolio and start tab from the arguments and the session id
 * from shared preferences, then copies them onto the Start activity. onViewCreated starts the
 * first load. GetWalor builds a GET query that carries the newest date already held in each cached
 * list, and onPostExecute merges or appends the JSON rows into the fragment's lists, sorts them
 * and pushes everything to the tab fragments through updateWalor. The activity's noCache flag
 * forces a full reload that empties the lists, and its autoRefresh flag suppresses error dialogs
 * until the end of the next response.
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
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import pl.fenrator.myfundpl20.util.CustomSwipeToRefresh;

public class WalorPager extends Fragment {

    /**
     * Tab pager; its adapter exposes the tab fragments main, sygnaly, komunikaty, kalendarium,
     * dywidendy and wyniki, which updateWalor and refreshFiler call directly.
     */
    private ViewPager pager;
    private WebView mCharView;
    private Tracker mTracker;
    /**
     * Starts empty; refresh treats an empty ticker as needing a download and a null ticker
     * (missing argument) as no instrument selected.
     */
    private String ticker = "";
    private Start activity;
    private WalorPagerAdapter adapter;
    /**
     * Tab index to open, taken from the arguments when present, otherwise 0.
     */
    private Integer postionTab = 0;
    private String okres = "365";
    private String nazwa = "";
    /**
     * This field and the quote fields below are filled from the response's "data" object and
     * handed as strings to the main tab.
     */
    private String close = "";
    private String zmiana = "";
    private String zmianaPLN = "";
    private String data = "";
    private String open = "";
    private String prev = "";
    private String max = "";
    private String min = "";
    private String vol = "";
    private String zmianaW = "";
    private String zmianaM = "";
    private String zmiana3M = "";
    private String zmianaR = "";
    private String zmiana3R = "";
    /**
     * Session id read from shared preferences and sent as a query parameter on every request.
     */
    private String SesId = "";
    /**
     * Portfolio id from the arguments; null, empty or the text "null" all send an empty parameter.
     */
    private String portfelId = "";
    /**
     * Read from the top level of every parsed response, before the status code is checked.
     */
    private String observe = "";
    private boolean showOperacje = false;
    private String sortType = "nazwa";
    private String sortOrder = "asc";
    /**
     * Text filter applied by each list tab's updateWalor.
     */
    private String filter = "";
    private Bundle bundle;

    private String content;
    private String cena = "";

    /**
     * Daily rows kept in the order received, so the last element holds the newest date, which is
     * sent back as notLastDate. The list persists between refreshes and is emptied only on a
     * noCache reload.
     */
    private List<NotowaniaWalor> notowaniaList = new ArrayList<NotowaniaWalor>();
    /**
     * Weekly rows, kept and merged the same way as the daily list; the last date is sent as
     * notWeekLastDate.
     */
    private List<NotowaniaWalor> notowaniaListWeek = new ArrayList<NotowaniaWalor>();
    /**
     * These lists are sorted by their comparators after each load, and the request takes its date
     * from the first element. kalendarium is the exception: it is cleared on every response and no
     * date for it is sent.
     */
    private List<Komunikat> komunikaty = new ArrayList<Komunikat>();
    private List<Kalendarium> kalendarium = new ArrayList<Kalendarium>();
    private List<SygnalAT> sygnalyAT = new ArrayList<SygnalAT>();
    private List<Dywidenda> dywidendy = new ArrayList<Dywidenda>();
    private List<WynikiFinansowe> wyniki = new ArrayList<WynikiFinansowe>();
    /**
     * Rebuilt from scratch on every response that has a body.
     */
    private List<Operacja> operacjeList = new ArrayList<Operacja>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The steps below must finish before onViewCreated calls refresh, which needs activity,
        // adapter, ticker and SesId set.
        View result = inflater.inflate(R.layout.walor_pager, container, false);
        activity = (Start) getActivity();

        mTracker = activity.getDefaultTracker();
        bundle = getArguments();

        pager = (ViewPager) result.findViewById(R.id.pagerWalor);
        // Keeps tab pages up to 10 positions from the current one alive, so updateWalor can reach
        // tab fragments that are not on screen.
        pager.setOffscreenPageLimit(10);
        // buildAdapter reads activity and bundle, so both must already be assigned.
        pager.setAdapter(buildAdapter());

        Log.i("Portfel_ID_NAME Walor"," portfel: " + activity.portfel + " portfelId: " + activity.portfelId + " portfelIdUser: " + activity.portfelId);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {       @Override
        public void onPageScrolled(int position, float v, int i2) {

        }

            @Override
            public void onPageSelected(int position) {
                // refreshFiler switches on activity.postionTab, so recording the position here
                // sends the filter to the tab now shown. The search box and options menu are reset
                // for that tab.
                activity.postionTab = position;
                activity.clearSearchView();
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // getArguments is used without a null check, so the fragment must always be created with
        // an arguments bundle.
        ticker = bundle.getString(Start.CUR_PAGE_TICKER);
        nazwa = bundle.getString(Start.CUR_PAGE_TITLE);
        cena = bundle.getString(Start.CUR_PAGE_TICKER_CLOSE);

        // get session from settings
        final SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        // Empty string when no session has been stored.
        SesId = settings.getString("SES_ID", "");
        portfelId = bundle.getString(Start.CUR_PAGE_PORTFELID);

        showOperacje = bundle.getBoolean(Start.CUR_PAGE_SHOW_OPERACJE);

        // Restores a requested tab only when the key was passed; otherwise the first tab opens.
        if (bundle.containsKey(Start.CUR_PAGE_POSITION_TAB)) {
            postionTab = bundle.getInt(Start.CUR_PAGE_POSITION_TAB);
            Log.i("onPageSelected1","postionTab: " + postionTab);
        } else {
            Log.i("onPageSelected2","postionTab: 0");
            postionTab = 0;
        }

        activity.postionTab = postionTab;
        // The options menu reads the screen's group from activity.grupa; the opening lists pass it in the arguments.
        activity.grupa = bundle.getString(Start.CUR_PAGE_GROUP);
        // Copies the current instrument onto the activity, where code outside this fragment reads
        // it.
        activity.ticker = ticker;
        activity.tickerNazwa = nazwa;
        activity.tickerClose = cena;
        Log.i("onCreateView", " fragList: "+ "WalorPager");
        // Registers this fragment in the activity's fragList.
        activity.fragList.add(this);
        activity.invalidateOptionsMenu();
        // Called after the adapter is attached, so the page exists when it is selected.
        pager.setCurrentItem(postionTab);

        // The swipe layout is stored on the activity, and GetWalor stops its spinner through
        // activity.pullToRefresh at the end of each response.
        activity.pullToRefresh =  (CustomSwipeToRefresh) result.findViewById(R.id.swiperefreshWalor);

        activity.pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("refreshing", "refreshing");
                // A pull always downloads (tryCache true) but keeps the cached lists (tryNoCache
                // false), so only newer rows are requested.
                refresh(true, false);
            }

        });

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // First load: with tryCache true it always starts a GetWalor download, using whatever the
        // lists already hold for the dates.
        refresh(true, false);

        Log.i("onPageSelected", "Analytics Walor_A");
        // Records a screen view for the instrument screen, followed by an "Action"/"Share" event.
        mTracker.setScreenName("Walor_A");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share")
                .build());

    }

    /**
     * Keeps the adapter in a field because refreshFiler and updateWalor reach the tab fragments
     * through it; the adapter gets the same arguments bundle as this fragment.
     */
    private PagerAdapter buildAdapter() {
        adapter = new WalorPagerAdapter(activity, getChildFragmentManager());
        adapter.bundle = bundle;
        return (adapter);
    }

    /**
     * Stores the filter and reapplies it to the visible tab only; other tabs pick it up on the
     * next updateWalor.
     */
    public void setFilter(String filter) {
        this.filter = filter;
        refreshFiler();
    }

    /**
     * Choosing the current sort type again flips the order, while a new type starts ascending for
     * "nazwa" and descending for any other. For example, type "nazwa"/asc becomes desc after
     * setSorting("nazwa"), and setSorting("zmiana") then gives "zmiana"/desc. The refresh(false,
     * false) that follows redraws from memory when a ticker is set.
     */
    public void setSorting(String sType) {

        if (sortType.equals(sType)) {
            if (sortOrder.equals("asc")) {
                sortOrder = "desc";
            } else {
                sortOrder = "asc";
            }
        } else {
            sortType = sType;
            if (sType.equals("nazwa")) {
                sortOrder = "asc";
            } else {
                sortOrder = "desc";
            }
        }
        refresh(false, false);
    }

    /**
     * Decides between downloading and redrawing. A null ticker only shows a dialog. An empty
     * ticker or tryCache starts GetWalor, with activity.noCache set to tryNoCache. Otherwise the
     * tabs are redrawn from memory. For example, refresh(true, true) does a full reload that
     * clears the lists, and refresh(false, false) with ticker "ABC" just calls updateWalor.
     */
    public void refresh(boolean tryCache, boolean tryNoCache) {

        activity.setProgressBarIndeterminateVisibility(true);

        if (ticker != null) {
            if ((ticker.equals("")) || (tryCache)) {
                activity.noCache = tryNoCache;
                new GetWalor().execute("");
            } else {
                updateWalor();
            }
        } else {
            // The dialog appears only for refreshes the user started; automatic ones stay silent.
            if (activity.autoRefresh == false) {
                activity.dialogInfo("Pobieranie danych waloru", "Brak wybranego waloru!\nWybierz walor do wyświetlenia.", 1, false, true);
            }
        }
    }

    /**
     * Tabs 1 to 5 map to the five list tabs. Tab 0 (main) and any other index get no filtered
     * update.
     */
    public void refreshFiler() {
        switch (activity.postionTab) {
            case 1:
                adapter.sygnaly.updateWalor(sygnalyAT, filter);
                break;
            case 2:
                adapter.komunikaty.updateWalor(komunikaty, filter);
                break;
            case 3:
                adapter.kalendarium.updateWalor(kalendarium, filter);
                break;
            case 4:
                adapter.dywidendy.updateWalor(dywidendy, filter);
                break;
            case 5:
                adapter.wyniki.updateWalor(wyniki, filter);
                break;
        }
    }

    /**
     * Redraws every tab from the values in memory, with no network call. The main tab also
     * receives this fragment as its last argument. Each adapter tab field must already hold its
     * fragment.
     */
    public void updateWalor() {
        Log.i("updateWalor","start");
        adapter.main.updateWalor(nazwa, close, zmianaPLN, zmiana, data, prev, open, min, max, vol, zmianaW, zmianaM, zmiana3M, zmianaR, zmiana3R, notowaniaList, notowaniaListWeek, operacjeList, observe, ticker, this);
        Log.i("updateWalor","main finished");
        adapter.sygnaly.updateWalor(sygnalyAT, filter);
        Log.i("updateWalor", "sygnaly finished");
        adapter.komunikaty.updateWalor(komunikaty, filter);
        Log.i("updateWalor", "komunikaty finished");
        adapter.kalendarium.updateWalor(kalendarium, filter);
        Log.i("updateWalor", "kalendarium finished");
        adapter.dywidendy.updateWalor(dywidendy, filter);
        Log.i("updateWalor", "dywidendy finished");
        adapter.wyniki.updateWalor(wyniki, filter);
        Log.i("updateWalor", "dywidendy finished");
    }

    /**
     * doInBackground returns either the raw response body or a string starting with "<LoginError>"
     * or "<Error>", and onPostExecute branches on those prefixes on the UI thread.
     */
    private class GetWalor extends AsyncTask<String, Void, String> {

        /**
         * Set only after the whole body has been read.
         */
        String server_response;

        @Override
        protected String doInBackground(String... strings) {

            Log.i("GetWalor","start");
            // Default date used for a list that is empty or when noCache is set, so the request
            // covers the full history.
            String notowaniaLastDate = "1900-01-01";
            String notWeekLastDate = "1900-01-01";
            String sLastDate = "1900-01-01";
            String kLastDate = "1900-01-01";
            String dLastDate = "1900-01-01";
            String wLastDate = "1900-01-01";
            String qParam = ticker;

            boolean noCacheB = activity.noCache;
            if (!noCacheB) {
                // Daily and weekly rows are appended in received order, so their newest date is
                // the last element. The other lists are sorted after each load, so their first
                // element is used.
                if (notowaniaList.size() > 0) {
                    NotowaniaWalor nw = notowaniaList.get(notowaniaList.size() - 1);
                    notowaniaLastDate = nw.getData();
                }
                if (notowaniaListWeek.size() > 0) {
                    NotowaniaWalor nw = notowaniaListWeek.get(notowaniaListWeek.size() - 1);
                    notWeekLastDate = nw.getData();
                }
                if (sygnalyAT.size() > 0) {
                    SygnalAT sgn = sygnalyAT.get(0);
                    sLastDate = sgn.getData();
                }
                if (komunikaty.size() > 0) {
                    Komunikat kmt = komunikaty.get(0);
                    kLastDate = kmt.getData();
                }
                if (dywidendy.size() > 0) {
                    Dywidenda dyw = dywidendy.get(0);
                    dLastDate = dyw.getData();
                }
                if (wyniki.size() > 0) {
                    WynikiFinansowe wyn = wyniki.get(0);
                    // Results carry only a year, so "-01-01" is appended to form a date; a year Y
                    // becomes "Y-01-01".
                    wLastDate = wyn.getRok() + "-01-01";
                }

            } else {
                // A full reload resets every date to the default, matching the list clearing done
                // in onPostExecute.
                notowaniaLastDate = "1900-01-01";
                notWeekLastDate = "1900-01-01";
                sLastDate = "1900-01-01";
                kLastDate = "1900-01-01";
                dLastDate = "1900-01-01";
                wLastDate = "1900-01-01";
            }

            try {
                // If encoding throws, the raw value is kept. UTF-8 is a charset every Java
                // platform must support, so these catches are not expected to run.
                qParam = URLEncoder.encode(ticker, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                notWeekLastDate = URLEncoder.encode(notWeekLastDate, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                kLastDate = URLEncoder.encode(kLastDate, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String portfelIdUrl = portfelId;

            try {
                // The three "no portfolio" forms (null, empty, literal "null") all become an empty
                // parameter.
                if (portfelId!=null && !portfelId.isEmpty() && !portfelId.equals("null")) {
                    portfelIdUrl = URLEncoder.encode(portfelId, "UTF-8");
                } else {
                    portfelIdUrl = "";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // SesId and portfelId are the last two parameters, and the log line below relies on
            // that by cutting the text at "&SesId=".
            String url = "https://portfolio.example/mobileAppGetWalor_v11.php?ticker=" + qParam + "&notLastDate=" + notowaniaLastDate
                    + "&notWeekLastDate=" + notWeekLastDate
                    + "&sLastDate=" + sLastDate
                    + "&kLastDate=" + kLastDate
                    + "&dLastDate=" + dLastDate
                    + "&wLastDate=" + wLastDate
                    + "&SesId=" + SesId
                    + "&portfelId=" + portfelIdUrl;

            // the session id is kept out of the log
            Log.i("GetWalor","url: " + url.substring(0, url.indexOf("&SesId=")));

            if (activity.noCache) {
                // A random UUID makes each forced-reload URL unique, so no HTTP cache can answer
                // it with a stored copy.
                url = url + "&unused=" + UUID.randomUUID().toString();
            }

            HttpURLConnection con = null;
            try {

                URL obj = new URL(AppLanguage.apiUrl(url));
                con = (HttpURLConnection) obj.openConnection();
                // Any status other than 200, for example 500, returns the "<LoginError>" prefix
                // without reading the body; onPostExecute turns that into a connection-error
                // dialog.
                if (con.getResponseCode() != 200) {
                    return "<LoginError> Błąd połączenia z serwisem portfolio.example ";
                }
                InputStream in1 = con.getInputStream();
                server_response = readStream(in1);

            } catch (ClientProtocolException e) {
                return "<Error> " + e.getMessage();
            } catch (IOException e) {
                return "<Error> " + e.getMessage();
            } catch (Exception e) {
                return "<Error> " + e.getMessage();
            } finally {
                // Runs on every return path, including the early non-200 return.
                if (con != null) {
                    con.disconnect();
                }
            }

            return server_response;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Checks the error prefixes first, then parses any non-empty body. An empty result falls
         * through to a type-2 dialog showing it.
         */
        @Override
        protected void onPostExecute(String result) {
            // Stays true on every failure path so the progress indicator is hidden; only a fully
            // parsed code-0 response sets it false.
            boolean progressFlag = true;

            if (result.startsWith("<LoginError>", 0)) {
                if (activity.autoRefresh == false) {
                    activity.dialogInfo("Pobieranie danych waloru", "Błąd połączenia z serwisem portfolio.example\nSpróbuj odświeżyć za chwilę.", 1, false, false);
                }

            } else if (result.startsWith("<Error>")) {
                if (activity.autoRefresh == false) {
                    activity.dialogInfo("Pobieranie danych waloru", "Brak połączenia z portfolio.example!\nSprawdź czy masz włączoną transmisję danych.", 1, false, false);
                }

            } else if (result.startsWith("<AutorisationError>")) {
                if (activity.autoRefresh == false) {
                    activity.dialogInfo("Pobieranie danych waloru", "Błędna autoryzacja w serwise portfolio.example!\nSpróbuj wylogować się i zalogować ponownie.", 1, false, false);
                }

            } else if (result.length() != 0) {

                // On a full reload, the cached lists are emptied before parsing, so the response
                // replaces them instead of extending them.
                if (activity.noCache) {
                    notowaniaList.clear();
                    notowaniaListWeek.clear();
                    sygnalyAT.clear();
                    komunikaty.clear();
                    dywidendy.clear();
                    wyniki.clear();
                }
                // Reset only after a body was read. Error returns leave the flag as it was.
                activity.noCache = false;
                // No date is sent for operations or calendar entries, so each response's rows
                // replace the previous ones.
                operacjeList.clear();
                kalendarium.clear();

                try {
                    // Tworzenie obiektu JSON
                    JSONObject jObject = new JSONObject(result);

                    // Pobranie statusu odpowiedzi
                    JSONObject jStatus = jObject.getJSONObject("status");
                    String code = jStatus.getString("code");
                    String text = jStatus.getString("text");

                    // A missing "observe" key throws into the outer catch, which skips all of the
                    // parsing below.
                    observe = jObject.getString("observe");
                    Log.i("observe",observe);

                    // Code "0" is success. Codes 1 to 5 show the server's text. Any other code
                    // shows nothing.
                    if (code.equals("0")) {

                        JSONObject jWalor = jObject.getJSONObject("data");

                        // A missing key makes getString throw, which stops the remaining parse in
                        // the outer catch, so updateWalor is not called.
                        close = jWalor.getString("close");
                        zmiana = jWalor.getString("zmiana");
                        zmianaPLN = jWalor.getString("zmianaPLN");
                        data = jWalor.getString("data");
                        open = jWalor.getString("open");
                        prev = jWalor.getString("prevClose");
                        max = jWalor.getString("high");
                        min = jWalor.getString("low");
                        vol = jWalor.getString("vol");
                        zmianaW = jWalor.getString("zmianaW");
                        zmianaM = jWalor.getString("zmianaM");
                        zmiana3M = jWalor.getString("zmiana3M");
                        // The JSON keys zmianaY and zmiana3Y fill the fields zmianaR and zmiana3R.
                        zmianaR = jWalor.getString("zmianaY");
                        zmiana3R = jWalor.getString("zmiana3Y");

                        JSONObject dataChart = null;

                        try {
                            dataChart = jObject.getJSONObject("dataChart");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Keys are the row dates. Android's JSONObject keeps keys in body order,
                        // so rows are appended in the order the server sent them.
                        Iterator<String> it = dataChart.keys();

                        while (it.hasNext()) {
                            String chdate = it.next();

                            JSONObject jch = dataChart.getJSONObject(chdate);

                            String chclose = jch.getString("close");
                            String chopen = jch.getString("open");
                            String chlow = jch.getString("low");
                            String chhigh = jch.getString("high");
                            String chvol = jch.getString("vol");
                            String chmacd = jch.getString("macd");
                            String chmacds = jch.getString("macd_sig");
                            String chrsi = jch.getString("rsi");
                            String chsma = jch.getString("sma30");
                            String chsma2 = jch.getString("sma200");
                            String chema = jch.getString("ema30");
                            String chema2 = jch.getString("ema200");
                            String chsar = "";
                            // When "sar" is absent, the close price is used for it.
                            if (jch.has("sar")) {
                                chsar = jch.getString("sar");
                            } else {
                                chsar = chclose;
                            }

                            NotowaniaWalor walor = new NotowaniaWalor(chdate, chclose, chopen, chhigh, chlow, chsma, chsma2, chema, chema2, chsar, chrsi, chmacd, chmacds, chvol);

                            // Merge rule: a row whose date equals the last stored date is updated
                            // in place instead of appended, so repeated refreshes on the same day
                            // do not duplicate it. Only close, open, high, low, RSI, MACD and the
                            // signal line are overwritten; volume and the averages keep their old
                            // values. For example, if the list ends with date D at close 10 and
                            // the response has D at 11 and then D+1, the last element now closes
                            // at 11 and D+1 is appended.
                            if (notowaniaList.size() > 0) {

                                if (!notowaniaList.get(notowaniaList.size() - 1).getData().equals(chdate)) {
                                    notowaniaList.add(walor);
                                } else {
                                    notowaniaList.get(notowaniaList.size() - 1).setClose(chclose);
                                    notowaniaList.get(notowaniaList.size() - 1).setOpen(chopen);
                                    notowaniaList.get(notowaniaList.size() - 1).setHigh(chhigh);
                                    notowaniaList.get(notowaniaList.size() - 1).setLow(chlow);
                                    notowaniaList.get(notowaniaList.size() - 1).setRSI(chrsi);
                                    notowaniaList.get(notowaniaList.size() - 1).setMACD(chmacd);
                                    notowaniaList.get(notowaniaList.size() - 1).setMACDSig(chmacds);
                                }
                            } else {
                                notowaniaList.add(walor);
                            }
                        }

                        JSONObject dataChartWeek = null;

                        try {
                            dataChartWeek = jObject.getJSONObject("dataChartWeek");
                        } catch (JSONException e) {
                            // missing weekly data is reported by the outer handler
                        }

                        Iterator<String> itWeek = dataChartWeek.keys();

                        while (itWeek.hasNext()) {
                            String chdate = itWeek.next();
                            // A key of "null" is skipped.
                            if (!chdate.equals("null")) {
                                JSONObject jch = dataChartWeek.getJSONObject(chdate);

                                String chclose = jch.getString("close");
                                String chopen = jch.getString("open");
                                String chlow = jch.getString("low");
                                String chhigh = jch.getString("high");
                                String chvol = jch.getString("vol");

                                if (!chdate.equals("null")) {
                                    // Weekly rows carry no indicators, so those slots are filled
                                    // with "0".
                                    NotowaniaWalor walorWeek = new NotowaniaWalor(chdate, chclose, chopen, chhigh, chlow, "0", "0", "0", "0", "0", "0", "0", "0", chvol);
                                    // Same merge rule as the daily list, but only open, high, low
                                    // and close are overwritten; volume keeps the stored value.
                                    if (notowaniaListWeek.size() > 0 && notowaniaListWeek.get(notowaniaListWeek.size() - 1).getData().equals(chdate)) {
                                        NotowaniaWalor lastWeek = notowaniaListWeek.get(notowaniaListWeek.size() - 1);
                                        lastWeek.setClose(chclose);
                                        lastWeek.setOpen(chopen);
                                        lastWeek.setHigh(chhigh);
                                        lastWeek.setLow(chlow);
                                    } else {
                                        notowaniaListWeek.add(walorWeek);
                                    }
                                }
                            }
                        }

                        // The counts arrive as strings. "0" skips a section, and any other value
                        // requires the matching section object, otherwise getJSONObject throws
                        // into the outer catch.
                        String dataKomunikatyLiczba = jObject.getString("dataKomunikatyLiczba");
                        String dataKalendariumLiczba = jObject.getString("dataKalendariumLiczba");
                        String dataStgnalyATLiczba = jObject.getString("dataStgnalyATLiczba");
                        String dataDywidendyLiczba = jObject.getString("dataDywidendyLiczba");
                        String dataWynikiLiczba = jObject.getString("dataWynikiLiczba");
                        String dataOperacjeLiczba = jObject.getString("dataOperacjeLiczba");

                        // Pobranie wartości dla każdej dywidendy
                        if (!dataDywidendyLiczba.equals("0")) {
                            JSONObject jDyw = jObject.getJSONObject("dataDywidendy");

                            Iterator<String> itD = jDyw.keys();
                            while (itD.hasNext()) {
                                String chdate = itD.next();
                                JSONObject jch = jDyw.getJSONObject(chdate);

                                String datad = jch.getString("data");
                                String dataWyplatyd = jch.getString("dataWyplaty");
                                String wartoscd = jch.getString("wartosc");
                                String statusd = jch.getString("status");
                                // The constructor takes the value before the payout date, which
                                // differs from the order of the JSON fields above.
                                Dywidenda dywidenda = new Dywidenda(datad, wartoscd, dataWyplatyd, statusd);
                                dywidendy.add(dywidenda);
                            }
                        }

                        // Pobranie wartości dla każdego wyniku finansowego
                        if (!dataWynikiLiczba.equals("0")) {
                            JSONObject jWyn = jObject.getJSONObject("dataWyniki");

                            Iterator<String> itW = jWyn.keys();
                            while (itW.hasNext()) {
                                String chdate = itW.next();
                                JSONObject jch = jWyn.getJSONObject(chdate);

                                String rok = jch.getString("rok");
                                String przychody = jch.getString("przychody");
                                String wynikOper = jch.getString("wynikOper");
                                String zyskBrutto = jch.getString("zyskBrutto");
                                String zyskNetto = jch.getString("zyskNetto");
                                String kapitalWlasny = jch.getString("kapitalWlasny");
                                String zyskNaAkcje = jch.getString("zyskNaAkcje");
                                String cenaWK = jch.getString("cenaWK");
                                String cenaZ = jch.getString("cenaZ");
                                WynikiFinansowe wynik = new WynikiFinansowe(rok, przychody, wynikOper, zyskBrutto, zyskNetto, kapitalWlasny, zyskNaAkcje, cenaWK, cenaZ);
                                wyniki.add(wynik);
                            }
                        }

                        // Pobranie wartości dla każdej operacji
                        if (!dataOperacjeLiczba.equals("0")) {
                            JSONObject jOper = jObject.getJSONObject("dataOperacje");

                            Iterator<String> itD = jOper.keys();
                            while (itD.hasNext()) {
                                String chdate = itD.next();
                                JSONObject jch = jOper.getJSONObject(chdate);

                                // These locals shadow the fields data and cena, so the
                                // instrument's date and price fields are left unchanged.
                                String data = jch.getString("data");
                                String typOperacji = jch.getString("typOperacji");
                                String liczbajednostek = jch.getString("liczbajednostek");
                                String cena = jch.getString("cena");
                                String prowizja = jch.getString("prowizja");
                                String wartosctransakcji = jch.getString("wartosctransakcji");

                                // Only date, type, units, price, commission and value are filled;
                                // the other constructor slots are blank strings.
                                Operacja operacja = new Operacja(data, "", typOperacji, "", "", "", liczbajednostek, cena, prowizja, wartosctransakcji, "", "", "");
                                operacjeList.add(operacja);
                            }
                        }

                        // Pobranie wartości dla każdego komunikatu
                        if (!dataKomunikatyLiczba.equals("0")) {
                            JSONObject jMsg = jObject.getJSONObject("dataKomunikaty");

                            Iterator<String> itM = jMsg.keys();
                            while (itM.hasNext()) {
                                String chdate = itM.next();
                                JSONObject jch = jMsg.getJSONObject(chdate);

                                String datak = jch.getString("data");
                                String tytulk = jch.getString("tytul");
                                String linkk = jch.getString("link");
                                Komunikat komunikat = new Komunikat(datak, tytulk, linkk);
                                komunikaty.add(komunikat);
                            }
                        }

                        // Pobranie wartości dla każdego Kalendarium
                        if (!dataKalendariumLiczba.equals("0")) {
                            JSONObject jMsg = jObject.getJSONObject("dataKalendarium");

                            Iterator<String> itM = jMsg.keys();
                            while (itM.hasNext()) {
                                String chdate = itM.next();
                                JSONObject jch = jMsg.getJSONObject(chdate);

                                String kdata = jch.getString("data");
                                String kweek = jch.getString("week");
                                String kticker = jch.getString("ticker");
                                String ktyp = jch.getString("typ");
                                String kwyd = jch.getString("wydarzenie");
                                String knazwa = jch.getString("nazwa");
                                // The constructor takes the name before the type and event, unlike
                                // the order in which the fields are read.
                                Kalendarium kalendarium1 = new Kalendarium(kdata, kweek, kticker, knazwa, ktyp, kwyd);
                                kalendarium.add(kalendarium1);
                            }
                        }


                        // Pobranie wartości dla każdego Sygnal AT
                        if (!dataStgnalyATLiczba.equals("0")) {
                            JSONObject jMsg = jObject.getJSONObject("dataStgnalyAT");

                            Iterator<String> itM = jMsg.keys();
                            while (itM.hasNext()) {
                                String chdate = itM.next();
                                JSONObject jch = jMsg.getJSONObject(chdate);

                                String sdata = jch.getString("data");
                                String swsk = jch.getString("wskaznik");
                                String styp = jch.getString("typ");
                                String swarto = jch.getString("wartosc");
                                String sprog = jch.getString("prog");
                                String sdata_add = jch.getString("data_add");
                                SygnalAT sygnalAT1 = new SygnalAT(sdata, swsk, styp, swarto, sprog, sdata_add);
                                sygnalyAT.add(sygnalAT1);
                            }
                        }


                        ComparatorSygnalyAT comparatorSygnal = new ComparatorSygnalyAT();
                        ComparatorDywidenda comparatorDywidenda = new ComparatorDywidenda();
                        ComparatorKomunikaty comparatorKomunikaty = new ComparatorKomunikaty();
                        ComparatorKalendarium comparatorKalendarium = new ComparatorKalendarium();
                        ComparatorWyniki comparatorWyniki = new ComparatorWyniki();

                        // Sorting happens after appending, so on the next request the first
                        // element of each list holds the date that is sent. The quote lists and
                        // operations are not sorted and keep server order.
                        Collections.sort(sygnalyAT, comparatorSygnal);
                        Collections.sort(dywidendy, comparatorDywidenda);
                        Collections.sort(komunikaty, comparatorKomunikaty);
                        Collections.sort(kalendarium, comparatorKalendarium);
                        Collections.sort(wyniki, comparatorWyniki);

                        // The tabs are redrawn only when code is "0" and the whole body parsed.
                        updateWalor();

                        progressFlag = false;

                    } else if (code.equals("1")) {
                        if (activity.autoRefresh == false) {
                            activity.dialogInfo("Pobieranie danych waloru", text, 1, false, false);
                        }

                    } else if (code.equals("2")) {
                        if (activity.autoRefresh == false) {
                            activity.dialogInfo("Pobieranie danych waloru", text, 1, false, false);
                        }

                    } else if (code.equals("3")) {
                        if (activity.autoRefresh == false) {
                            activity.dialogInfo("Pobieranie danych waloru", text, 1, false, false);
                        }

                    } else if (code.equals("4")) {
                        if (activity.autoRefresh == false) {
                            activity.dialogInfo("Pobieranie danych waloru", text, 1, false, false);
                        }

                    } else if (code.equals("5")) {
                        if (activity.autoRefresh == false) {
                            activity.dialogInfo("Pobieranie danych waloru", text, 1, false, false);
                        }

                    }

                } catch (Exception e) {
                    // Any parsing failure is logged and skips updateWalor. progressFlag is still
                    // true, so the progress indicator is hidden.
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }

            } else {
                if (activity.autoRefresh == false) {
                    activity.dialogInfo("Pobieranie danych waloru", result, 2, false, false);
                }
            }

            if (progressFlag == true) {
                try {
                    activity.setProgressBarIndeterminateVisibility(false);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            // autoRefresh is reset after every response, so the next refresh shows its dialogs
            // unless it is flagged again.
            activity.autoRefresh = false;
            activity.pullToRefresh.setRefreshing(false);
        }

        /**
         * Joins all lines of the stream into one string, which doInBackground returns as the
         * response body.
         */
        private String readStream(InputStream in) {

            BufferedReader reader = null;
            StringBuffer response = new StringBuffer();

            try {
                // Decodes with the platform default charset, which is UTF-8 on Android. Line
                // breaks are dropped, which does not matter for a JSON body. If an IOException
                // happens mid-read, an "<Error>" result is returned instead of the text.
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "<Error> " + e.getMessage();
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

}
