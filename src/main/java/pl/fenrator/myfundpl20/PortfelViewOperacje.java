/*
 * Lists a portfolio's operations and opens a detail page for the instrument of a tapped operation.
 * update sorts the given Operacja items, copies thirteen fields of each into a string map in aList
 * and installs an OperacjePortfelAdapter. The click handler reads those same maps by position, so
 * the keys written in update must match the keys read there. onViewCreated also links the
 * activity's pullToRefresh control to the scroll position.
 */
package pl.fenrator.myfundpl20;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PortfelViewOperacje extends ListFragment {
    private View v;
    private String[] from = {};
    private int[] to = {};
    private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
    private Start activity;

    public PortfelViewOperacje() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.portfel_view_operacje, container, false);
        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView lv = getListView();
        lv.setDivider(getResources().getDrawable(R.color.grey));
        lv.setDividerHeight(1);

        activity = (Start) getActivity();

        lv.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // NOP
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getChildAt(0) != null) {
                    // Refresh stays enabled only while row 0 is visible with its top at the list's
                    // top edge.
                    activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
                }
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v,
                                    int position, long id) {
                // position indexes aList directly. The row's "typ" decides whether a detail page
                // is opened or a toast is shown.
                String orgTyp = aList.get(position).get("typ");
                Log.i("typOrgWaloru", String.valueOf(orgTyp));
                // Only "Akcje" is matched on the first five characters, so any type starting with
                // it, such as "Akcje zagraniczne", qualifies; types shorter than five characters
                // stay whole. Every other type must equal one of the listed names exactly, so for
                // example "Obligacje" falls through to the toast.
                String tmpOrgTyp = orgTyp.length() >= 5 ? orgTyp.substring(0, 5) : orgTyp;
                if(tmpOrgTyp.equals("Akcje") || orgTyp.equals("Catalyst")  || orgTyp.equals("Kontrakty") || orgTyp.equals("Produkty strukturyzowane") || orgTyp.equals("Certyfikaty inwestycyjne") || orgTyp.equals("ETF") || orgTyp.equals("Indeksy zagraniczne") || orgTyp.equals("Waluty") || orgTyp.equals("Kryptowaluty") || orgTyp.equals("Surowce") || orgTyp.equals("OFE") || orgTyp.equals("Fundusze inwestycyjne") || orgTyp.equals("PPE") || orgTyp.equals("PPK")) {
                    String ticker = aList.get(position).get("ticker");
                    Fragment fragment = new WalorPager();
                    Bundle args = new Bundle();
                    // Both the page title and the instrument name come from "tickerName", which
                    // update fills from getNazwa.
                    args.putString(Start.CUR_PAGE_TITLE, aList.get(position).get("tickerName"));
                    args.putString(Start.CUR_PAGE_GROUP, "5");
                    args.putString(Start.CUR_PAGE_TICKER, ticker);
                    args.putString(Start.CUR_PAGE_TICKER_NAZWA, aList.get(position).get("tickerName"));
                    // The close value handed on is this operation's own "cena", not a separately
                    // fetched quote.
                    args.putString(Start.CUR_PAGE_TICKER_CLOSE, aList.get(position).get("cena"));
                    // The portfolio name and id are read from the activity at click time, so the
                    // detail page opens for whichever portfolio the activity holds then.
                    args.putString(Start.CUR_PAGE_PORTFEL, activity.portfel);
                    args.putString(Start.CUR_PAGE_PORTFELID, activity.portfelId);
                    Log.i("Show walor operacje: ", activity.portfelId + " " + activity.portfel);
                    args.putBoolean(Start.CUR_PAGE_SHOW_OPERACJE, true);
                    activity.setSelected(v);
                    // Arguments are attached before switchFragment, so they are in place when the
                    // fragment is added under the tag "walor".
                    fragment.setArguments(args);
                    activity.closeDrawer();
                    activity.switchFragment(fragment, true, "walor");
                } else {
                    Toast.makeText(activity, "Dla tego waloru nie jest dostępny widok szczegółowy.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void update(Start activity, List<Operacja> operacje) {

        ComparatorOperacje cmp = new ComparatorOperacje();
        cmp.setSortType("data", "desc");
        // Sorts the caller's list in place, with the comparator set to "data" and "desc".
        Collections.sort(operacje, cmp);
        aList.clear();
        for(int i = 0; i < operacje.size();i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("data", operacje.get(i).getData());
            hm.put("ticker", operacje.get(i).getTicker());
            // The key is "tickerName" even though the value comes from getNazwa, because the click
            // handler reads the title and instrument name from this key.
            hm.put("tickerName", operacje.get(i).getNazwa());
            hm.put("typOperacji", operacje.get(i).getTypOperacji());
            hm.put("nazwaKonta", operacje.get(i).getNazwaKonta());
            hm.put("waluta", operacje.get(i).getWaluta());
            hm.put("liczbaJednostek", operacje.get(i).getLiczbaJednostek());
            hm.put("cena", operacje.get(i).getCena());
            hm.put("prowizja", operacje.get(i).getProwizja());
            hm.put("wartoscTransakcji", operacje.get(i).getWartoscTransakcji());
            hm.put("opis", operacje.get(i).getOpis());
            hm.put("typ", operacje.get(i).getTyp());
            hm.put("operacje", operacje.get(i).getOperacje());
            aList.add(hm);
        }
        // Unlike the other list fragments, this adapter also receives the activity itself.
        setListAdapter(new OperacjePortfelAdapter(activity.getBaseContext(), aList, R.layout.listview_portfel_operacje, from, to, activity));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }



}
