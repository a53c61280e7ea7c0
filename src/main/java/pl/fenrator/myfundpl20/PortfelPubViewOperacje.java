/*
 * Shows the transaction history of a public portfolio, newest first. PortfelPubPager calls update
 * to fill the rows and setEmptyString to set the text shown when there are none. Tapping a row
 * opens WalorPager for that security when its "typ" is in a fixed list of groups, and otherwise
 * shows a toast. Scrolling controls whether pull-to-refresh may start, in the same way as on the
 * announcements page.
 */
package pl.fenrator.myfundpl20;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PortfelPubViewOperacje extends ListFragment {
    private View v;
    private Start activity;
    private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>(); //Stores all your data pairs (Strings)
    private String[] from = new String[]{};	//Determines which "keys" correspond to the xml Id's
    private int[] to = new int[]{};				//Determines which resource will display the "key"

    public PortfelPubViewOperacje() {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.portfel_pub_view_operacje, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = getListView();
        Drawable dividerDrawable = getResources().getDrawable(R.color.grey);
        lv.setDivider(dividerDrawable);
        lv.setDividerHeight(1);
        // Stored for the scroll and click listeners, which need the shared refresh widget, the
        // drawer and fragment switching.
        activity = (Start) getActivity();
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if(view.getChildAt(0) != null){
                    // Refresh is enabled only when the first row sits at the top, so a mid-list
                    // swipe scrolls the list.
                    activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
                }
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
                // position indexes aList directly; the adapter is built from aList in update.
                String tempTyp = aList.get(position).get("typ");
                // only the "Akcje" group is matched by prefix, the others by full name
                String tempPrefix = tempTyp.length() >= 5 ? tempTyp.substring(0, 5) : tempTyp;
                // Example: "Akcje GPW" has the prefix "Akcje" and opens details, while "ETF" is
                // shorter than five characters, is kept whole and must match exactly.
                if (tempPrefix.equals("Akcje") || tempTyp.equals("Catalyst") || tempTyp.equals("Kontrakty") || tempTyp.equals("Produkty strukturyzowane") || tempTyp.equals("Certyfikaty inwestycyjne") || tempTyp.equals("ETF") || tempTyp.equals("Indeksy zagraniczne") || tempTyp.equals("Waluty") || tempTyp.equals("Kryptowaluty") || tempTyp.equals("Surowce") || (tempTyp.equals("OFE") || tempTyp.equals("Fundusze inwestycyjne") || tempTyp.equals("PPE") || tempTyp.equals("PPK"))) {
                    String ticker = aList.get(position).get("ticker");
                    // Detail arguments: title and name both come from tickerName, the price from
                    // the row's cena, and the portfolio name and id from the activity; the
                    // operations flag is set to true.
                    Fragment content = new WalorPager();
                    Bundle data = new Bundle();
                    data.putString(Start.CUR_PAGE_TITLE, aList.get(position).get("tickerName"));
                    data.putString(Start.CUR_PAGE_GROUP, "5");
                    data.putString(Start.CUR_PAGE_TICKER, ticker);
                    data.putString(Start.CUR_PAGE_TICKER_NAZWA, aList.get(position).get("tickerName"));
                    data.putString(Start.CUR_PAGE_TICKER_CLOSE, aList.get(position).get("cena"));
                    data.putString(Start.CUR_PAGE_PORTFEL, activity.portfel);
                    data.putString(Start.CUR_PAGE_PORTFELID, activity.portfelId);
                    data.putBoolean(Start.CUR_PAGE_SHOW_OPERACJE, true);
                    activity.setSelected(view);
                    content.setArguments(data);
                    // The drawer is closed before WalorPager is swapped in under the tag "walor".
                    activity.closeDrawer();
                    activity.switchFragment(content, true, "walor");
                } else
                    Toast.makeText(activity, "Dla tego waloru nie jest dostępny widok szczegółowy.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sorts the caller's list in place by date, newest first, then rebuilds aList and installs a
     * new adapter. The "typ", "ticker", "tickerName" and "cena" keys stored here are what the
     * click handler reads.
     */
    public void update(Start activity, List<Operacja> operacje_p, String historia)
    {
        ComparatorOperacje co = new ComparatorOperacje();
        co.setSortType("data","desc");
        Collections.sort(operacje_p, co);
        aList.clear();
        for (int i=0; i<operacje_p.size(); i++)
        {
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("data", operacje_p.get(i).getData());
            temp.put("ticker", operacje_p.get(i).getTicker());
            temp.put("tickerName", operacje_p.get(i).getNazwa());
            temp.put("typOperacji", operacje_p.get(i).getTypOperacji());
            temp.put("nazwaKonta", operacje_p.get(i).getNazwaKonta());
            temp.put("waluta", operacje_p.get(i).getWaluta());
            temp.put("liczbaJednostek", operacje_p.get(i).getLiczbaJednostek());
            temp.put("cena", operacje_p.get(i).getCena());
            temp.put("prowizja", operacje_p.get(i).getProwizja());
            temp.put("wartoscTransakcji", operacje_p.get(i).getWartoscTransakcji());
            temp.put("opis", operacje_p.get(i).getOpis());
            temp.put("typ", operacje_p.get(i).getTyp());
            aList.add(temp);
        }

        OperacjePortfelPubAdapter adapter = new OperacjePortfelPubAdapter(activity.getBaseContext(),aList,R.layout.listview_portfel_pub_operacje,from,to);
        setListAdapter(adapter);
    }

    /**
     * Does nothing until the fragment's view exists, so text set before the page is created is not
     * kept.
     */
    public void setEmptyString(String emptyString) {
        View view = getView();
        if (null != view) {
            TextView tv = (TextView)view.findViewById(android.R.id.empty);
            tv.setText(emptyString);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {}
}
