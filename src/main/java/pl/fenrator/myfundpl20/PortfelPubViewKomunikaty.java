/*
 * Lists the announcements of a public portfolio, newest first. PortfelPubPager calls update with
 * the loaded Komunikat list, which is turned into string-map rows and shown through a new
 * KomunikatyPortfelPubAdapter. A scroll listener lets pull-to-refresh start only when the list is
 * scrolled to its very top.
 */
package pl.fenrator.myfundpl20;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PortfelPubViewKomunikaty extends ListFragment {
    private View v;
    /**
     * Set in onViewCreated and used by the scroll listener to reach the shared pull-to-refresh
     * widget.
     */
    private Start activity;
    private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>(); //Stores all your data pairs (Strings)
    private String[] from = new String[]{};	//Determines which "keys" correspond to the xml Id's
    private int[] to = new int[]{};				//Determines which resource will display the "key"

    public PortfelPubViewKomunikaty() {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.portfel_pub_view_komunikaty, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = getListView();
        // A colour resource is used as the divider drawable, drawn 1 pixel high.
        Drawable dividerDrawable = getResources().getDrawable(R.color.grey);
        lv.setDivider(dividerDrawable);
        lv.setDividerHeight(1);
        activity = (Start) getActivity();
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // With no rows there is no child 0, and pull-to-refresh keeps whatever state it
                // had before.
                if(view.getChildAt(0) != null){
                    // Refresh is enabled only when the first row is shown and its top is at the
                    // list edge, so swiping down mid-list scrolls instead of reloading.
                    activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
                }
            }
        });

    }

    /**
     * Sorts the caller's list in place by date, newest first, then rebuilds aList with one map per
     * announcement and installs a new adapter on every call. The parameter activity, not the
     * field, supplies the context.
     */
    public void update(Start activity, List<Komunikat> komunikaty_p)
    {
        ComparatorKomunikaty ck = new ComparatorKomunikaty();
        ck.setSortType("data","desc");
        Collections.sort(komunikaty_p, ck);

        aList.clear();
        for (int i=0; i<komunikaty_p.size(); i++)
        {
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("tytul", komunikaty_p.get(i).getTytul());
            temp.put("link",  komunikaty_p.get(i).getLink());
            temp.put("data", komunikaty_p.get(i).getData());
            temp.put("ticker", komunikaty_p.get(i).getTicker());
            temp.put("tickerName", komunikaty_p.get(i).getTickerName());
            aList.add(temp);
        }

        KomunikatyPortfelPubAdapter adapter = new KomunikatyPortfelPubAdapter(activity.getBaseContext(),aList,R.layout.listview_portfel_pub_komunikaty,from,to);
        setListAdapter(adapter);
    }

    /**
     * Item clicks have no effect.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {}
}
