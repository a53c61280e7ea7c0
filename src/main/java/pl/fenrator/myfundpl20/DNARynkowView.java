/*
 * Shows a filterable list downloaded from the server. onCreateView registers the fragment with the
 * Start activity and calls refresh. refresh starts GetDnaRynkow, which requests JSON using the
 * stored session id. onPostExecute turns error-marker prefixes into dialogs, which are hidden
 * while activity.autoRefresh is set. Otherwise it parses each top-level JSON object into a
 * DNARynkow. updateDnaRynkow then sorts, filters and rebuilds aList and the adapter. setFilter
 * reruns only that local step, with no new download.
 */
package pl.fenrator.myfundpl20;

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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DNARynkowView extends ListFragment {

    //
    private Start activity;
    private View v;
    private Bundle bundle;

    /**
     * Matched against title and description without regard to case. An empty filter shows every
     * entry.
     */
    private String filter = "";

    /**
     * The full downloaded list. It is cleared and refilled only when a non-error, non-empty
     * response arrives, so failed refreshes keep the previous entries.
     */
    private List<DNARynkow> dnaRynkowList = new ArrayList<DNARynkow>();
    //
    private String[] from = {};
    /**
     * These empty arrays are handed to DNARynkowAdapter, whose getView fills the row views itself
     * by map key.
     */
    private int[] to = {};
    //
    private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
    //
    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.dnarynkow_view, container, false);
        bundle = getArguments();

        // activity must be set before the tracker lookup and the refresh call below, because both
        // dereference it.
        activity = (Start) getActivity();

        // Анализ
        mTracker = activity.getDefaultTracker();

        String curPage = bundle.getString(Start.CUR_PAGE_PORTFEL);

        // Adds this fragment to the activity's fragList and invalidates the options menu so it is
        // rebuilt.
        activity.fragList.add(this);
        activity.invalidateOptionsMenu();

        //
        refresh();

        return v;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //
        final ListView listView = getListView();
        // A color resource is turned into a drawable to draw 1-pixel grey separators. The
        // deprecated call is why onViewCreated carries the suppression annotation.
        listView.setDivider(getResources().getDrawable(R.color.grey));
        listView.setDividerHeight(1);
        //
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes aList, which holds only the filtered rows. The link opened is
            // therefore the one of the row actually tapped, even while a filter hides entries.
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                //
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("http://www.youtube.com/watch?v=" + aList.get(position).get("link"))));
                //
            }
        });
        //

        // Анализ
        String curPageA = "DNARynkow_A";
        // Records a screen view under a fixed screen name each time the view is created, followed
        // by a separate Action/Share event.
        Log.i("onPageSelected", "Analytics " + curPageA);
        mTracker.setScreenName(curPageA);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Share").build());
        //

    }

    private void updateDnaRynkow() {

        // Сортировка
        ComparatorDNARynkow c = new ComparatorDNARynkow();
        // The full list is sorted in place on every call, before filtering, so aList keeps the
        // comparator's order.
        c.setSortType("data", "desc");
        Collections.sort(dnaRynkowList, c);

        // aList is refilled in place rather than replaced, so the click listener always reads the
        // same rows the new adapter shows.
        aList.clear();
        // Both sides are lowercased before contains. For example, filter "Rynek" keeps an entry
        // titled "Nowy rynek"; an empty filter keeps every entry.
        for (int i = 0; i < dnaRynkowList.size(); i++) {
            // Фильтрация
            if (dnaRynkowList.get(i).title().toLowerCase().contains(filter.toLowerCase())
                    || dnaRynkowList.get(i).description().toLowerCase().contains(filter.toLowerCase())
                    || filter.length() == 0) {

                // These keys must match the ones read by DNARynkowAdapter.getView and by the click
                // listener ("link").
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("title", dnaRynkowList.get(i).title());
                hm.put("description", dnaRynkowList.get(i).description());
                hm.put("playListName", dnaRynkowList.get(i).playListName());
                hm.put("link", dnaRynkowList.get(i).link());
                hm.put("image", dnaRynkowList.get(i).image());
                hm.put("dataAdd", dnaRynkowList.get(i).dataAdd());
                aList.add(hm);
            }
        }
        //
        this.setListAdapter(new DNARynkowAdapter(activity, aList,
                R.layout.dnarynkow_view, from, to));

    }

    /**
     * Turns the activity's progress indicator on; onPostExecute turns it off. The "" argument is
     * not read by doInBackground.
     */
    public void refresh() {
        //
        activity.setProgressBarIndeterminateVisibility(true);
        new GetDnaRynkow().execute("");
        //
    }

    /**
     * Re-filters the last downloaded list right away, without contacting the server.
     */
    public void setFilter(String filter) {
        this.filter = filter;
        updateDnaRynkow();
    }

    /**
     * Returns either the response body joined into one string or an error marker. A non-200 status
     * gives "<LoginError>", and any thrown exception gives "<Error>" plus its message.
     */
    private class GetDnaRynkow extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... lecimy) {
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();

            SharedPreferences settings = activity.getSharedPreferences(
                    "com.fenrator.android.MySettingFile", 0);
            // An empty string is used when no session id has been stored.
            String SesId = settings.getString("SES_ID", "");
            //
            String URL = "https://portfolio.example/mobileAppGetDnaRynkow_v11.php?SesId=" + SesId;

            HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(URL));
            // Bez identyfikatora sesji w logach
            Log.i("URL: ", URL.substring(0, URL.indexOf('?')));

            try {
                HttpResponse response = client.execute(httpGet);

                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content));
                    String line;
                    // readLine drops line breaks, so the lines are joined with no separators. JSON
                    // parsing does not depend on them.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                } else {
                    return "<LoginError> Błąd połączenia z serwisem portfolio.example ";
                }

            } catch (ClientProtocolException e) {
                return "<Error> " + e.getMessage();
            } catch (IOException e) {
                return "<Error> " + e.getMessage();
            } catch (Exception e) {
                return "<Error> " + e.getMessage();
            } finally {
                // Runs on every path, including the early error returns, so the client's
                // connections are always shut down.
                client.getConnectionManager().shutdown();
            }

            return builder.toString();

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // Wrapped in a try so that a failure hiding the indicator does not stop the result
                // handling below.
                activity.setProgressBarIndeterminateVisibility(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Ошибка ответа сервера
            if (result.startsWith("<LoginError>", 0)) {
                // Error dialogs appear only for refreshes the user started. During an auto
                // refresh, errors are silent.
                if (!activity.autoRefresh)
                    activity.dialogInfo("Pobieranie danych portfeli", "Błąd połączenia z serwisem portfolio.example\nSpróbuj odświeżyć za chwilę.", 1, false, false);
            }
            // Проверка на наличие интернет соединения
            else if (result.startsWith("<Error>")) {
                if (!activity.autoRefresh)
                    activity.dialogInfo("Pobieranie danych portfeli", "Brak połączenia z portfolio.example!\nSprawdź czy masz włączoną transmisję danych.", 1, false, false);
            }
            // Проверка на результат авторизации
            else if (result.startsWith("<AutorisationError>")) {
                if (!activity.autoRefresh)
                    activity.dialogInfo("Pobieranie danych portfeli", "Błędna autoryzacja w serwise portfolio.example!\nSpróbuj wylogować się i zalogować ponownie.", 1, false, false);
            }

            // если все ОК продлжаем обработку JSON DATA
            else {
                // An empty body leaves the old list untouched and shows a dialog whose message is
                // that empty result.
                if (result.length() != 0) {
                    //
                    dnaRynkowList.clear();
                    //
                    try {
                        // Each top-level key must map to an object with all six string fields. A
                        // missing field throws and ends the loop, but entries already added stay
                        // in the list.
                        JSONObject mainObject = new JSONObject(result);
                        @SuppressWarnings("rawtypes")
                        Iterator iter = mainObject.keys();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            JSONObject jSubObj = mainObject.getJSONObject(key);

                            // Полученные данные
                            String title = jSubObj.getString("title");
                            String description = jSubObj.getString("description");
                            String dataAdd = jSubObj.getString("dataAdd");
                            String link = jSubObj.getString("link");
                            String image = jSubObj.getString("image");
                            String playListName = jSubObj.getString("playListName");

                            // экземпляр класса
                            DNARynkow dnaRynkow = new DNARynkow(title, description, dataAdd, link, image, playListName);
                            // Entries arrive in the JSON object's key iteration order;
                            // updateDnaRynkow re-sorts them afterwards.
                            dnaRynkowList.add(dnaRynkow);
                            Log.i("Pobieranie: ", title);
                        }
                    } catch (Exception e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                } else {
                    if (!activity.autoRefresh)
                        activity.dialogInfo("Pobieranie danych portfeli", result, 1, false, false);
                }
            }
            // Runs on every outcome, so errors re-render the unchanged list. autoRefresh is
            // cleared after each response.
            updateDnaRynkow();
            activity.autoRefresh = false;
        }
    }

    /**
     * Row taps are handled by the listener set in onViewCreated.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

}
