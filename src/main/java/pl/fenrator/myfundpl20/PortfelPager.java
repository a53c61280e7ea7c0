/*
 * Hosts an eight-page ViewPager with a pull-to-refresh layout, loads data through a GetPortfel
 * task and pushes its results into the child pages that PortfelPagerAdapter exposes. refresh
 * either starts a new GetPortfel, on the first call or whenever update is true, or redraws from
 * the last portfelObj through updatePortfel. Sorting and filter state live here and are applied by
 * redrawing cached data. State is shared with the Start activity through fragList, postionTab,
 * pullToRefresh, noCache and okresWCzasie, so the host must be a Start.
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

public class PortfelPager extends Fragment implements View.OnClickListener{

    /**
     * Holds the child page fragments that updatePortfel and onClick write into; set once in
     * buildAdapter.
     */
    private PortfelPagerAdapter adapter;
    /**
     * Fragment arguments; refresh and updatePortfel read Start.CUR_PAGE_TITLE from it, so it must
     * be present before the first refresh.
     */
    private Bundle bundle;
    private Start activity;
    private String SesId ="";
    private ViewPager pager;

    private CharSequence portfel = "";
    /**
     * Default sort is "nazwa" ascending, the same pair setSorting picks when switching to "nazwa".
     */
    private String sortType = "nazwa";
    private String sortOrder = "asc";
    private String filter = "";

    private Tracker mTracker;
    /**
     * Null until the first refresh starts a task; updatePortfel and onClick read its result
     * fields, so both need a refresh to have run first.
     */
    private GetPortfel portfelObj = null;

    public PortfelPager() {
        super();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.portfel_pager, container, false);

        // The cast throws ClassCastException unless the host activity is a Start; the fragment
        // also registers itself in the activity's fragList.
        activity = (Start) getActivity();
        activity.fragList.add(this);

        Log.i("onCreateView","portfelPagerView: 0");
        // Obtain the shared Tracker instance.
        mTracker = activity.getDefaultTracker();

        bundle = this.getArguments();
        pager = (ViewPager) v.findViewById(R.id.pager);
        // A limit of 10 is above the 8 pages, so the ViewPager keeps every page alive and the
        // adapter's page fields keep pointing at attached fragments.
        pager.setOffscreenPageLimit(10);
        pager.setAdapter(buildAdapter());

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int postionTab) {
                // The selected index is stored on the activity, and the menu is rebuilt so its
                // items match the current page.
                activity.postionTab = postionTab;
                /* Changing names of Menu Items */
                activity.invalidateOptionsMenu();
            }
        });
        // A freshly built pager shows page 0, so the activity's index and menu are reset to match.
        activity.postionTab = 0;
        activity.invalidateOptionsMenu();

        // The widget is stored on the activity; setPullToRefreshEnabled, finishRefresh,
        // updatePortfel and onClick all reach it there.
        activity.pullToRefresh = (CustomSwipeToRefresh) v.findViewById(R.id.swiperefresh);
        activity.pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("refreshing", "refreshing");
                // A pull always starts a new GetPortfel (update true) with noCache true.
                refresh(true,false,true);
            }
        });

        return(v);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load uses update true, so a task always starts here, with noCache false.
        refresh(true,false,false);

        mTracker.setScreenName("Portfel_A");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share")
                .build());
    }

    private PagerAdapter buildAdapter() {
        // The child fragment manager owns the page fragments; the arguments bundle is handed on so
        // pages can read it.
        adapter = new PortfelPagerAdapter(activity, getChildFragmentManager());
        adapter.bundle = bundle;
        return(adapter);
    }


    /**
     * Calls refresh(false, true, false): once data exists this goes to updatePortfel in list-only
     * mode, so only the sklad page is redrawn; before the first load it starts a load instead.
     */
    public void setFilter(String filter) {
        this.filter = filter;
        refresh(false,true,false);
    }

    /**
     * Picking the current key flips the order; picking a new key resets it to "asc" for "nazwa"
     * and "desc" for any other. Example: at "nazwa"/"asc", setSorting("nazwa") gives "desc"; then
     * setSorting of another key gives that key with "desc".
     */
    public void setSorting(String sortType) {
        if(this.sortType.equals(sortType)){
            if(sortOrder.equals("asc"))
                sortOrder = "desc";
            else
                sortOrder = "asc";
        }else{
            this.sortType = sortType;
            if(sortType.equals("nazwa"))
                sortOrder = "asc";
            else sortOrder = "desc";
        }
        refresh(false,true,false);
    }

    public void refresh(boolean update,Boolean tylkoListaPortfel, Boolean noCache){
        // The progress indicator is turned on for both branches; updatePortfel turns it off only
        // on the error path and the list-only path.
        activity.setProgressBarIndeterminateVisibility(true);

        if(portfelObj == null || update) {
            // noCache reaches the loader through the activity field, so it is set before the task
            // is created.
            activity.noCache = noCache;

            SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
            // The session id is re-read on every load, so a changed SES_ID is picked up; it
            // defaults to an empty string.
            SesId = settings.getString("SES_ID", "");

            Log.i("PortfelPager", "portfel" + bundle.getCharSequence(Start.CUR_PAGE_TITLE));
            portfel = bundle.getCharSequence(Start.CUR_PAGE_TITLE);

            // The new task replaces portfelObj, so later redraws read this task's results.
            portfelObj = new GetPortfel(PortfelPager.this,"PortfelPager", activity, SesId, portfel);
            portfelObj.execute("");
        }else{
            updatePortfel(tylkoListaPortfel);
        }
    }

    /**
     * With tylkoListaPortfel true only the sklad page is redrawn; with false all eight pages get
     * the loaded data.
     */
    public void updatePortfel(Boolean tylkoListaPortfel){
        if(activity != null) {
            // On an error with an empty titleDialog, only the empty-list message is set; otherwise
            // the dialog fields from GetPortfel are shown and a shorter message is set.
            if(portfelObj.error ){
                if(portfelObj.titleDialog.equals("")){
                    adapter.sklad.setEmptyString("Ten portfel jest pusty. Dodaj/kup walory do portfela aby obserwować swoje inwestycje. Jeżeli jestś pewien, że masz walory w portfelu odśwież skład portfela.\n\n Aby dodać/kupić walory do portfela kliknij na przycisk poniżej. Możesz też wybrać z menu grupę walorów (np. Akcje GPW), wyszukać interesujący Cię walor i po długim przyciśnięciu wybranego waloru wybrać opcję Dodaj/kup do portfela.");
                }else {
                    activity.dialogInfo(portfelObj.titleDialog, portfelObj.infoDialog, portfelObj.typeDialog, portfelObj.deleteFragmentsDialog,portfelObj.finishDialog);
                    adapter.sklad.setEmptyString("Odśwież portfel.");
                }
                try {
                    activity.setProgressBarIndeterminateVisibility(false);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else {
                Log.i("updatePortfel", portfelObj.grupowanieWalor+" "+portfelObj.grupowanieKonto);
                // The current sortType, sortOrder and filter are passed here, so the sklad page
                // sorts and filters the same cached portfelList on each redraw.
                adapter.sklad.updatePortfel(activity, portfelObj.grupowanieWalor, portfelObj.grupowanieKonto, portfelObj.grupowanieSektor, sortType, sortOrder, portfelObj.portfelList, filter, portfelObj.wartoscPortfela, portfelObj.zyskPortfela, portfelObj.stopaPortfela, portfelObj.zmianaW, portfelObj.zmiana1D, portfelObj.zmianaMdD, portfelObj.zmianaM, portfelObj.zmiana3M, portfelObj.zmianaRdD, portfelObj.zmianaR, portfelObj.zmiana3R, portfelObj.waluta,portfelObj.zyskDzienny);
                if (tylkoListaPortfel == false) {
                    // The title is cast to String, so CUR_PAGE_TITLE must hold a String and not
                    // another CharSequence type.
                    String pageTitle = (String) bundle.getCharSequence(Start.CUR_PAGE_TITLE);

                    adapter.struktura.update(pageTitle, portfelObj.strukturaList, portfelObj.strukturaWaloryList);
                    adapter.zyskWCzasie.update(portfelObj.zyskWCzaieList);
                    adapter.stopaZwrotuWCzasie.update(portfelObj.stopaZwrotuWCzaieList, portfelObj.zmianaW, portfelObj.zmiana2W, portfelObj.zmiana1D, portfelObj.zmianaMdD, portfelObj.zmianaM, portfelObj.zmiana3M, portfelObj.zmiana6M, portfelObj.zmianaRdD, portfelObj.zmianaR, portfelObj.zmiana3R, portfelObj.zmiana5R, portfelObj.stopaPortfela);
                    adapter.wartoscWCzasie.update(portfelObj.wartoscWCzaieList);
                    adapter.komunikaty.update(activity, portfelObj.komunikatyList);
                    adapter.kalendarium.update(activity, portfelObj.kalendariumList);
                    adapter.operacje.update(activity, portfelObj.operacjeList);
                }else {
                    // In list-only mode no other page is touched, so the progress indicator is
                    // turned off here.
                    try {
                        activity.setProgressBarIndeterminateVisibility(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An empty portfelList shows the same message as the error case with no dialog; a
                // non-empty one clears it.
                if(portfelObj.portfelList.size() == 0)
                    adapter.sklad.setEmptyString("Ten portfel jest pusty. Dodaj/kup walory do portfela aby obserwować swoje inwestycje. Jeżeli jestś pewien, że masz walory w portfelu odśwież skład portfela.\n\n Aby dodać/kupić walory do portfela kliknij na przycisk poniżej. Możesz też wybrać z menu grupę walorów (np. Akcje GPW), wyszukać interesujący Cię walor i po długim przyciśnięciu wybranego waloru wybrać opcję Dodaj/kup do portfela.");
                else adapter.sklad.setEmptyString("");
            }
        }
        // The selected period highlight is reapplied to the three time-chart pages on every call.
        adapter.zyskWCzasie.setButtonColors(activity.okresWCzasie);
        adapter.stopaZwrotuWCzasie.setButtonColors(activity.okresWCzasie);
        adapter.wartoscWCzasie.setButtonColors(activity.okresWCzasie);

        // Stops the spinner started by a pull, whichever branch ran.
        activity.pullToRefresh.setRefreshing(false);
    }

    /** For child pages that scroll: a pull refreshes only while they are at the top. */
    public void setPullToRefreshEnabled(boolean enabled) {
        activity.pullToRefresh.setEnabled(enabled);
    }

    /** For child pages that load on their own: stops the pull-to-refresh spinner. */
    public void finishRefresh() {
        activity.pullToRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        // Each case groups three button ids that select the same period code, 1 through 10; an id
        // not listed leaves okresWCzasie unchanged.
        switch(v.getId()){
            case R.id.btS7D: case R.id.btW7D: case R.id.btZ7D:
                activity.okresWCzasie = 1;
                break;
            case R.id.btS2T: case R.id.btW2T: case R.id.btZ2T:
                activity.okresWCzasie = 2;
                break;
            case R.id.btS1M: case R.id.btW1M: case R.id.btZ1M:
                activity.okresWCzasie = 3;
                break;
            case R.id.btS3M: case R.id.btW3M: case R.id.btZ3M:
                activity.okresWCzasie = 4;
                break;
            case R.id.btS6M: case R.id.btW6M: case R.id.btZ6M:
                activity.okresWCzasie = 5;
                break;
            case R.id.btS1R: case R.id.btW1R: case R.id.btZ1R:
                activity.okresWCzasie = 6;
                break;
            case R.id.btSRdD: case R.id.btWRdD: case R.id.btZRdD:
                activity.okresWCzasie = 7;
                break;
            case R.id.btS3R: case R.id.btW3R: case R.id.btZ3R:
                activity.okresWCzasie = 8;
                break;
            case R.id.btS5R: case R.id.btW5R: case R.id.btZ5R:
                activity.okresWCzasie = 9;
                break;
            case R.id.btSInf: case R.id.btWInf: case R.id.btZInf:
                activity.okresWCzasie = 10;
                break;
        }
        // The chosen code is handed back to the activity through setOkresWCzasie.
        activity.setOkresWCzasie(activity.okresWCzasie);

        adapter.zyskWCzasie.setButtonColors(activity.okresWCzasie);
        adapter.stopaZwrotuWCzasie.setButtonColors(activity.okresWCzasie);
        adapter.wartoscWCzasie.setButtonColors(activity.okresWCzasie);

        // The three time-chart pages are redrawn from the cached portfelObj without starting a new
        // load, so a load must have finished first.
        adapter.zyskWCzasie.update(portfelObj.zyskWCzaieList);
        adapter.stopaZwrotuWCzasie.update(portfelObj.stopaZwrotuWCzaieList,portfelObj.zmianaW,portfelObj.zmiana2W,portfelObj.zmiana1D,portfelObj.zmianaMdD,portfelObj.zmianaM,portfelObj.zmiana3M,portfelObj.zmiana6M,portfelObj.zmianaRdD,portfelObj.zmianaR,portfelObj.zmiana3R,portfelObj.zmiana5R,portfelObj.stopaPortfela);
        adapter.wartoscWCzasie.update(portfelObj.wartoscWCzaieList);

        activity.pullToRefresh.setRefreshing(false);

        Log.i("onClick ",String.valueOf(v.getId()));
        Log.i("okresWCzasie ",String.valueOf(activity.okresWCzasie));
    }
}
