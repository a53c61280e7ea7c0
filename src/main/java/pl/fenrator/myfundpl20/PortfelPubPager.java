/*
 * Hosts a five-page ViewPager for one public portfolio. It starts a GetPortfelPub load, then
 * pushes the fields of that task into the page fragments held by PortfelPubPagerAdapter.
 * onCreateView builds the adapter, restores the selected tab from the arguments bundle and wires
 * pull-to-refresh, and onViewCreated runs the first load. refresh either creates a new
 * GetPortfelPub or, when one exists and no reload is asked for, calls updatePortfel to redraw from
 * the data already held; filter and sort changes take that second path. Tab position, the refresh
 * widget, the noCache flag and the chosen period okresWCzasie are shared through fields of the
 * Start activity.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.fenrator.myfundpl20.util.CustomSwipeToRefresh;

public class PortfelPubPager extends Fragment implements View.OnClickListener {
    /**
     * Session id and hashed password are re-read on every full load and passed to GetPortfelPub.
     */
    private String SesId="", haslo="", portfelId = "";
    private CharSequence portfel="";

    private ViewPager pager=null;
    private PortfelPubPagerAdapter adapter;
    private Bundle bundle;

    private Start activity;
    /**
     * Selected tab index, taken from the arguments under CUR_PAGE_POSITION_TAB or 0 when that key
     * is absent.
     */
    private Integer postionTab = 0;
    /**
     * Sort key, sort direction and filter text passed to the Skład page on each redraw; the
     * default is name ascending with no filter.
     */
    private String sortType = "nazwa", sortOrder = "asc", filter = "";

    /**
     * Last load task, null until the first refresh; updatePortfel and onClick read all their data
     * from its fields, so both need it to be set.
     */
    private GetPortfelPub portfelObj = null;
    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.portfel_pub_pager, container,
                false);
        activity = (Start) getActivity();
        Log.i("onCreateView", "portfelPubPagerView: 0");
        activity.fragList.add(this);
        mTracker = activity.getDefaultTracker();

        bundle = getArguments();

        pager = (ViewPager) view.findViewById(R.id.pager);
        // A limit of 10 is above the five pages, so the pager keeps every page alive and the
        // adapter's page references stay attached while data is pushed into them.
        pager.setOffscreenPageLimit(10);

        // buildAdapter hands over the bundle field, so getArguments must run before this line.
        pager.setAdapter(buildAdapter());

        if (bundle.containsKey(Start.CUR_PAGE_POSITION_TAB))
        {
            postionTab = bundle.getInt(Start.CUR_PAGE_POSITION_TAB);
            Log.i("onPageSelected1", "postionTab: "+postionTab);
        } else {
            Log.i("onPageSelected2", "postionTab: 0");
            postionTab = 0;
        }
        // The change listener is attached only after this call, so the initial selection is
        // mirrored into the activity by hand further down.
        pager.setCurrentItem(postionTab);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int postionTab_p) {
                // Mirrors the tab into the activity and rebuilds the options menu so it can match
                // the page now shown.
                activity.postionTab = postionTab_p;
                activity.invalidateOptionsMenu();
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        activity.postionTab = postionTab;
        activity.invalidateOptionsMenu();

        activity.pullToRefresh = (CustomSwipeToRefresh)view.findViewById(R.id.swiperefresh);
        activity.pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                Log.i("refreshing","refreshing");
                // Pull-to-refresh forces a new load and sets noCache to true.
                refresh(true,false,true);
            }
        });

        return(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First load of the portfolio; noCache is false here, unlike a pull-to-refresh.
        refresh(true,false,false);
        Log.i("onPageSelected", "Analytics Portfel_A");
        mTracker.setScreenName("Portfel_A");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share")
                .build());
    }

    private PagerAdapter buildAdapter() {
        adapter = new PortfelPubPagerAdapter(activity, getChildFragmentManager());
        adapter.bundle = bundle;

        return (adapter);
    }

    /**
     * Stores the filter and redraws with partial set, which reuses the loaded data and skips the
     * four pages other than Skład; with no load yet it starts one instead.
     */
    public void setFilter(String str){
        filter = str;
        refresh(false,true,false);
    }

    /**
     * Picking the current key flips the direction; a new key starts ascending for "nazwa" and
     * descending for any other. Example: from nazwa/asc, setSorting("nazwa") gives nazwa/desc,
     * then setSorting("wartosc") gives wartosc/desc.
     */
    public void setSorting(String str){
        if (sortType.equals(str)) {
            if (sortOrder.equals("asc"))
                sortOrder = "desc";
            else
                sortOrder = "asc";
        } else {
            sortType = str;
            if (sortType.equals("nazwa"))
                sortOrder = "asc";
            else
                sortOrder = "desc";
        }
        refresh(false,true,false);
    }

    /**
     * Shows the progress indicator, then starts a new load when load is true or nothing is loaded
     * yet; otherwise it redraws from portfelObj. noCache reaches the activity only on the load
     * path.
     */
    public void refresh(boolean load, Boolean partial, boolean noCache) {
        activity.setProgressBarIndeterminateVisibility(true);
        if (portfelObj == null || load) {
            activity.noCache = noCache;
            SharedPreferences mySettings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
            SesId = mySettings.getString("SES_ID", "");
            // The password from the activity is sent as its Start.md5 hash.
            haslo = Start.md5(activity.haslo);
            Log.i("PortfelPubPager", "CUR_PAGE_HASLO");

            // Portfolio title and id come from the fragment arguments on every load.
            portfel = bundle.getCharSequence(Start.CUR_PAGE_TITLE);
            portfelId = bundle.getString(Start.CUR_PAGE_PORTFELID);
            Log.i("refresh PortfelPubPager", " portfel=" + portfel + " portfelId="+portfelId);

            portfelObj = new GetPortfelPub(this, "PortfelPubPager", activity, SesId, portfel, portfelId, haslo);
            portfelObj.execute("");
        } else {
            updatePortfel(partial);
        }
    }

    /**
     * On error, a non-empty titleDialog shows a dialog: type 3 asks for the password and blanks
     * the Skład empty text, any other type shows an info dialog and a "refresh" hint; an empty
     * titleDialog shows the empty-portfolio text. On success Skład is always redrawn with the
     * current sort and filter, and the other four pages only when partial is false. The progress
     * indicator is hidden here only on error or partial redraws.
     */
    public void updatePortfel(Boolean partial)
    {
        String title;
        if (activity!=null) {
            if (portfelObj.error) {
                if (!portfelObj.titleDialog.equals("")) {
                    if (portfelObj.typeDialog != 3) {
                        activity.dialogInfo(portfelObj.titleDialog, portfelObj.infoDialog, portfelObj.typeDialog, portfelObj.deleteFragmentsDialog, portfelObj.finishDialog);
                        adapter.sklad.setEmptyString("Odśwież portfel.");
                    } else {
                        activity.dialogInfoPassword();
                        adapter.sklad.setEmptyString("");
                    }
                } else
                    adapter.sklad.setEmptyString("Ten portfel jest pusty. Dodaj/kup walory do portfela aby obserwować swoje inwestycje. Jeżeli jesteś pewien, że masz walory w portfelu odśwież skład portfela.\n" +
                            "\n" +
                            " Aby dodać/kupić walory do portfela kliknij na przycisk poniżej. Możesz też wybrać z menu grupę walorów (np. Akcje GPW), wyszukać interesujący Cię walor i po długim przyciśnięciu wybranego waloru wybrać opcję Dodaj/kup do portfela.");
                try {
                    activity.setProgressBarIndeterminateVisibility(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("2 zyskDzienny", "result " + portfelObj.zyskDzienny + " ");
                adapter.sklad.updatePortfel(activity,sortType,sortOrder,portfelObj.portfelList,filter,portfelObj.wartoscPortfela,portfelObj.zyskPortfela,portfelObj.stopaPortfela,portfelObj.zmianaW,portfelObj.zmiana1D,portfelObj.zmianaMdD,portfelObj.zmianaM,portfelObj.zmiana3M,portfelObj.zmianaRdD,portfelObj.zmianaR,portfelObj.zmiana3R,portfelObj.waluta,portfelObj.zyskDzienny,portfelObj.wartosciIIlosci,portfelObj.showSklad);

                // Full redraw: Struktura, Stopa zwrotu w czasie, Komunikaty and Operacje get their
                // data as well.
                if (!partial) {
                    title = (String) bundle.getCharSequence(Start.CUR_PAGE_TITLE);
                    adapter.struktura.update(title, portfelObj.strukturaList);

                    adapter.stopaZwrotuWCzasie.update(portfelObj.stopaZwrotuWCzaieList, portfelObj.zmianaW, portfelObj.zmiana2W, portfelObj.zmiana1D, portfelObj.zmianaMdD, portfelObj.zmianaM, portfelObj.zmiana3M, portfelObj.zmiana6M, portfelObj.zmianaRdD, portfelObj.zmianaR, portfelObj.zmiana3R, portfelObj.zmiana5R, portfelObj.stopaPortfela);
                    adapter.komunikaty.update(activity,portfelObj.komunikatyList);
                    adapter.operacje.update(activity,portfelObj.operacjeList,portfelObj.historiaOperacji);
                }else {
                    try {
                        activity.setProgressBarIndeterminateVisibility(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Empty-list text: showSklad "1" gives the empty-portfolio text, "0" says the
                // contents are visible only to subscribers, and a non-empty list or any other flag
                // clears the text.
                if (portfelObj.portfelList.size() == 0 && portfelObj.showSklad.equals("1"))
                    adapter.sklad.setEmptyString("Ten portfel jest pusty. Dodaj/kup walory do portfela aby obserwować swoje inwestycje. Jeżeli jesteś pewien, że masz walory w portfelu odśwież skład portfela.\n" +
                            "\n" +
                            " Aby dodać/kupić walory do portfela kliknij na przycisk poniżej. Możesz też wybrać z menu grupę walorów (np. Akcje GPW), wyszukać interesujący Cię walor i po długim przyciśnięciu wybranego waloru wybrać opcję Dodaj/kup do portfela.");
                else
                if (portfelObj.portfelList.size() == 0 && portfelObj.showSklad.equals("0"))
                    adapter.sklad.setEmptyString("Skład portfela jest widoczny tylko dla pubskrybentów portfela.");
                else
                    adapter.sklad.setEmptyString("");

                // historiaOperacji codes: "1" clears the text, "0" says history is for subscribers
                // only, "2" says the owner withheld it, and anything else clears it.
                if (portfelObj.historiaOperacji.equals("1"))
                    adapter.operacje.setEmptyString("");
                else if (portfelObj.historiaOperacji.equals("0"))
                    adapter.operacje.setEmptyString("Historia operacji w portfelu subskrybowanym jest widoczna tylko dla subskrybujących portfel.");
                else if (portfelObj.historiaOperacji.equals("2"))
                    adapter.operacje.setEmptyString("W\u0142a\u015bciciel portfela nie wyrazi\u0142 zgody na upublicznienie historii operacji");
                else
                    adapter.operacje.setEmptyString("");
            }
        }
        // Runs after every redraw: re-applies the period button colours and stops the
        // pull-to-refresh spinner.
        adapter.stopaZwrotuWCzasie.setButtonColors(activity.okresWCzasie);
        activity.pullToRefresh.setRefreshing(false);
    }

    /**
     * Maps each period button to a code in activity.okresWCzasie, for example btS7D to 1, btS3M to
     * 4 and btSInf to 10. An unknown id keeps the old code but still redraws. The return chart is
     * then rebuilt from the data already in portfelObj without a new load.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btSInf:
                activity.okresWCzasie = 10;
                break;
            case R.id.btSRdD:
                activity.okresWCzasie = 7;
                break;
            case R.id.btS1R:
                activity.okresWCzasie = 6;
                break;
            case R.id.btS6M:
                activity.okresWCzasie = 5;
                break;
            case R.id.btS3M:
                activity.okresWCzasie = 4;
                break;
            case R.id.btS3R:
                activity.okresWCzasie = 8;
                break;
            case R.id.btS5R:
                activity.okresWCzasie = 9;
                break;
            case R.id.btS1M:
                activity.okresWCzasie = 3;
                break;
            case R.id.btS2T:
                activity.okresWCzasie = 2;
                break;
            case R.id.btS7D:
                activity.okresWCzasie = 1;
                break;
            default:
                break;
        }
        adapter.stopaZwrotuWCzasie.setButtonColors(activity.okresWCzasie);
        adapter.stopaZwrotuWCzasie.update(portfelObj.stopaZwrotuWCzaieList,portfelObj.zmianaW,portfelObj.zmiana2W,portfelObj.zmiana1D,portfelObj.zmianaMdD,portfelObj.zmianaM,portfelObj.zmiana3M,portfelObj.zmiana6M,portfelObj.zmianaRdD,portfelObj.zmianaR,portfelObj.zmiana3R,portfelObj.zmiana5R,portfelObj.stopaPortfela);
        activity.pullToRefresh.setRefreshing(false);
        Log.i("onClick ",String.valueOf(view.getId()));
    }

}
