/*
 * Shows the holdings of one portfolio as a grouped, searchable list, with a header of portfolio
 * totals above it. updatePortfel sorts the holdings it is given and flattens them into aList, a
 * list of string maps holding both divider rows and holding rows. It then installs a
 * PortfelAdapter over aList and fills the summary text views. The click, long-click and button
 * handlers set up in onViewCreated read aList by list position and read and write fields on the
 * host Start activity. The host must therefore be a Start, and the header totals are written only
 * once the fragment's view exists.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PortfelViewSklad extends ListFragment {
    /**
     * Each key in from is bound to the view id at the same index in to, so the two arrays must
     * keep the same length and order.
     */
    private String[] from = new String[]{"nazwa", "close","zmianaD","data","obrot","zmianaWartoscD"};
    private int[] to = new int[]{R.id.tickerTicker, R.id.tickerWartosc, R.id.tickerZmiana,R.id.tickerData, R.id.tickerVol, R.id.tickerWartoscZmiana};

    /**
     * Each map has "rowType" set to either "divider" or "walor". Divider maps carry only the group
     * label under "typ"; holding maps carry the holding's fields. updatePortfel clears and refills
     * the list on each call.
     */
    private List<HashMap<String,String>> aList = new ArrayList<HashMap<String,String>>();

    /**
     * Assigned in onCreateView and null before it; the listeners and updatePortfel's colour
     * lookups all go through it.
     */
    private Start activity;
    private View layoutView;
    private View pagerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so onViewCreated can find the floating button inside it.
        layoutView = inflater.inflate(R.layout.portfel_view_sklad, container, false);
        pagerView = inflater.inflate(R.layout.portfel_pager, container, false);

        // Throws ClassCastException if the hosting activity is not a Start.
        activity = (Start) getActivity();
        return layoutView;
    }

    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ListFragment needs its list to carry android.R.id.list; the same id is looked up here to
        // configure dividers and listeners.
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setDivider(getResources().getDrawable(R.color.grey));
        lv.setDividerHeight(1);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {    }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // pull-to-refresh only when the list is scrolled to the very top
                if(view.getChildAt(0) != null)
                {
                    // The check on the first child's top edge matters as well as the position.
                    // With first visible position 0 but a top of -12 px, the first row is partly
                    // scrolled off and refresh stays off. The null check covers an empty list,
                    // which has no child to read.
                    activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);

                }
            }
        });
        //listView item click listener
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,int position,long id) {

                String typ = aList.get(position).get("typ");
                String typOrg = aList.get(position).get("typOrg");
                // Divider maps hold no "typOrg", so tapping a group header ends in the toast of
                // the outer else branch.
                if(!TextUtils.isEmpty(typOrg)){
                 // Only the first five characters are compared for shares, so any type starting
                 // with "Akcje" matches, e.g. "Akcje zagraniczne" becomes "Akcje". Strings shorter
                 // than five characters are kept whole so substring cannot throw. Every other type
                 // in the list must match exactly.
                 String shortType = typOrg.length()>=5 ? typOrg.substring(0, 5) : typOrg;
                 if ( shortType.equals("Akcje") || typOrg.equals("Catalyst") || typOrg.equals("Kontrakty") || typOrg.equals("Produkty strukturyzowane") || typOrg.equals("Certyfikaty inwestycyjne")
                        || typOrg.equals("ETF") || typOrg.equals("Indeksy zagraniczne")|| typOrg.equals("Waluty")|| typOrg.equals("Kryptowaluty") || typOrg.equals("Surowce") || typOrg.equals("OFE")
                        || typOrg.equals("Fundusze inwestycyjne") || typOrg.equals("PPE") || typOrg.equals("PPK"))
                {

                    String ticker = aList.get(position).get("ticker");
                    Fragment fragment = new WalorPager();
                    Bundle args = new Bundle();
                    args.putString(Start.CUR_PAGE_TITLE, aList.get(position).get("nazwa"));
                    args.putString(Start.CUR_PAGE_GROUP, "5"); //grupa ID
                    args.putString(Start.CUR_PAGE_TICKER, ticker);
                    args.putString(Start.CUR_PAGE_TICKER_NAZWA, aList.get(position).get("nazwa"));
                    args.putString(Start.CUR_PAGE_TICKER_CLOSE, aList.get(position).get("close"));
                    args.putString(Start.CUR_PAGE_PORTFEL, activity.portfel);
                    args.putString(Start.CUR_PAGE_PORTFELID, activity.portfelId);
                    Log.i("Show_walor list: ", activity.portfelId +" " + activity.portfel);
                    args.putBoolean(Start.CUR_PAGE_SHOW_OPERACJE, true);
                    // ZAPAMIETAJ KLIKNIETY element
                    activity.setSelected(view);
                    fragment.setArguments(args);
                    // schowaj menu
                    activity.closeDrawer();
                    activity.switchFragment(fragment, true, "walor");

                } else {
                    Toast.makeText(activity, "Dla tego waloru nie jest dostępny widok szczegółowy.",Toast.LENGTH_SHORT).show();
                }

                }else{
                    Toast.makeText(activity, "Dla tego waloru nie jest dostępny widok szczegółowy.",Toast.LENGTH_SHORT).show();

                }
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view,int position,long id) {
              // A missing "typOrg" becomes "" so the length and equals calls below cannot throw. A
              // long press on a divider row thus reaches the not-available toast when the user is
              // logged in with a subscription.
              String typOrg = aList.get(position).get("typOrg") != null ? aList.get(position).get("typOrg") : "";
                // Three outcomes. Logged out: toast plus the basic menu. Logged in without a
                // subscription: toast plus the subscription menu. Logged in with a subscription
                // and a supported type: the row's data goes onto the activity and the logged-in
                // menu opens.
                if (!(activity.logged)) {
                    //POPUP
                    Toast.makeText(activity, "Dodawanie walorów do portfela oraz dodawanie alertów możliwe jest po zalogowaniu do fenrator.pl", Toast.LENGTH_LONG).show();
                    PopupMenu popup = new PopupMenu(activity, view);
                    popup.inflate(R.menu.action_walor_menu);
                    popup.setOnMenuItemClickListener(activity::onOptionsItemSelected);
                    popup.show();
                } else {
                    if(activity.abonamentOK) {
                        String shortType = typOrg.length()>=5 ? typOrg.substring(0, 5) : typOrg;
                        // The same set of types as the short-click handler, listed in a different
                        // order; both lists have to be kept in step when a type is added.
                        if ( shortType.equals("Akcje") || typOrg.equals("Catalyst") || typOrg.equals("Kontrakty") || typOrg.equals("Produkty strukturyzowane") || typOrg.equals("Certyfikaty inwestycyjne")
                                || typOrg.equals("ETF") || typOrg.equals("Indeksy zagraniczne")|| typOrg.equals("Waluty")|| typOrg.equals("Kryptowaluty") || typOrg.equals("Surowce") || typOrg.equals("OFE")
                                || typOrg.equals("Fundusze inwestycyjne") || typOrg.equals("PPK")|| typOrg.equals("PPE") ) {

                                String ticker = aList.get(position).get("ticker");
                            String tickerNazwa = aList.get(position).get("nazwa");
                            String tickerClose = aList.get(position).get("close");
                            String tickerIlosc = aList.get(position).get("liczbaJednostek");
                            String kontoInv = aList.get(position).get("kontoInv");

                            //aktualizuj grupe
                            activity.mTitle = tickerNazwa;
                            // The popup sends choices to activity.onOptionsItemSelected, so the
                            // row's name, price, unit count and account are placed on the activity
                            // first, where that handler can reach them.
                            activity.tickerNazwa = tickerNazwa;
                            activity.grupa = "6";  //z menu kontekstowego
                            activity.ticker = ticker;
                            activity.tickerClose = tickerClose;
                            activity.tickerIlosc = tickerIlosc;
                            activity.kontoInv = kontoInv;

                            //POPUP
                            PopupMenu popup = new PopupMenu(activity, view);
                            popup.inflate(R.menu.action_walor_menu_ks_logged);
                            popup.setOnMenuItemClickListener(activity::onOptionsItemSelected);
                            popup.show();
                        }else{
                            Toast.makeText(activity, "Dla tego waloru nie jest dostępne menu kontekstowe.", Toast.LENGTH_SHORT).show();
                        }

                    } else { //NIE MA ABONAMENTU
                        Toast.makeText(activity, "Dodawanie walorów do portfela oraz dodawanie alertów możliwe jest po wykupieniu abonamentu Pro", Toast.LENGTH_LONG).show();

                        //POPUP
                        PopupMenu popup = new PopupMenu(activity, view);
                        popup.inflate(R.menu.action_walor_menu_abo);
                        popup.setOnMenuItemClickListener(activity::onOptionsItemSelected);
                        popup.show();
                    }

                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire when the finger lifts.
                return true;
            }
        });

        // layoutView is the same view passed to onViewCreated, so the button is found in this
        // fragment's own layout.
        FloatingActionButton buy = (FloatingActionButton) layoutView.findViewById(R.id.fab_buy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i( "FloatingActionButton", "tappted" );
                if (!(activity.logged)) {
                    Toast.makeText(activity, "Dodawanie walorów do portfela oraz dodawanie alertów możliwe jest po zalogowaniu do fenrator.pl", Toast.LENGTH_LONG).show();
                    PopupMenu popup = new PopupMenu(activity, view);
                    popup.inflate(R.menu.action_walor_menu);
                    popup.setOnMenuItemClickListener(activity::onOptionsItemSelected);
                    popup.show();
                } else {
                    // With a subscription, the buy screen opens with empty ticker, name and price,
                    // so no holding is preselected. The user's portfolio list is passed so one can
                    // be chosen there.
                    if(activity.abonamentOK) {
                        Fragment fragment = new WalorKup();
                        Bundle args = new Bundle();
                        args.putString(Start.CUR_PAGE_TITLE, activity.mTitle);
                        args.putString(Start.CUR_PAGE_GROUP, "6");
                        args.putString(Start.CUR_PAGE_TICKER, "");
                        args.putString(Start.CUR_PAGE_TICKER_NAZWA, "");
                        args.putString(Start.CUR_PAGE_PORTFEL, activity.portfel);
                        args.putString(Start.CUR_PAGE_PORTFELID, activity.portfelId);
                        args.putString(Start.CUR_PAGE_TICKER_CLOSE, "");
                        args.putStringArrayList(Start.CUR_PAGE_PORTFELE, activity.portfeleUser);

                        fragment.setArguments(args);
                        activity.switchFragment(fragment, true, "Kup");

                        // Stores the current portfolio, group and title in the app's private
                        // preferences file. commit() writes synchronously, so the click blocks
                        // until the write finishes.
                        SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("PORTFEL", activity.portfel);
                        editor.putString("GRUPA", "6");
                        editor.putString("TICKER", "");
                        editor.putString("TITLE", activity.mTitle);


                        editor.commit();
                    } else { //NIE MA ABONAMENTU
                        Toast.makeText(activity, "Dodawanie walorów do portfela oraz dodawanie alertów możliwe jest po wykupieniu abonamentu Pro", Toast.LENGTH_LONG).show();

                        //POPUP
                        PopupMenu popup = new PopupMenu(activity, view);
                        popup.inflate(R.menu.action_walor_menu_abo);
                        popup.setOnMenuItemClickListener(activity::onOptionsItemSelected);
                        popup.show();
                    }

                }

            }
        });


    }

    /**
     * Clicks are handled by the listener set on the list in onViewCreated, so this override stays
     * empty.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Sorts wyniki_kafel in place, which reorders the caller's list, then rebuilds aList and the
     * header. szukaj must not be null; matching is case-insensitive on the name. The three order_
     * flags choose grouping: walor (also used when all three are 0), then konto, then sektor,
     * checked in that order.
     */
    public void updatePortfel(Start activity,int order_walor, int order_konto, int order_sektor, String order, String order_direction, List<Portfel> wyniki_kafel,String szukaj, String calyWartosc, String calyZysk, String calyZmiana, String zmianaW, String zmiana1D, String zmianaMdD, String zmiana1M, String wartoscPozostala, String zmianaRdD,  String zmiana1R, String zyskPozostaly, String waluta, String zyskDzienny ) {

        ComparatorPortfel pcomparator = new ComparatorPortfel();
        pcomparator.setSortType(order, order_direction, order_walor, order_konto, order_sektor);
        Log.i("updatePortfel", "grupowanieWalor "+order_walor +"grupowanieKonto "+order_konto);

        Collections.sort(wyniki_kafel,pcomparator);

        // Starts as "", so the first kept holding always gets a divider unless its group value is
        // itself "".
        String ostatniTyp ="";
        aList.clear();

        for(int i = 0; i< wyniki_kafel.size(); i++) {
            if ((wyniki_kafel.get(i).getNazwa()).toLowerCase().contains(szukaj.toLowerCase()) || szukaj.length() == 0) {

                // insert a divider row whenever the grouping value changes
                if (order_walor == 1 || (order_walor == 0 && order_konto == 0 && order_sektor == 0) ) {
                    // Dividers are added whenever the group value differs from the previous kept
                    // holding. Sorted types Akcje, Akcje, ETF give: divider Akcje, holding,
                    // holding, divider ETF, holding. A value that reappears after a different one
                    // gets a second divider, so grouping depends on the sort placing equal values
                    // together.
                    if (!ostatniTyp.equals(wyniki_kafel.get(i).getTyp())) {

                        HashMap<String,String> map2 = new HashMap();
                        map2.put("rowType", "divider");
                        map2.put("typ", wyniki_kafel.get(i).getTyp());
                        aList.add(map2);
                        ostatniTyp = wyniki_kafel.get(i).getTyp();
                    }
                } else if (order_konto == 1) {
                    if (!ostatniTyp.equals(wyniki_kafel.get(i).getKontoInv())) {
                        HashMap<String,String> map3 = new HashMap();
                        map3.put("rowType", "divider");
                        map3.put("typ", wyniki_kafel.get(i).getKontoInv());
                        aList.add(map3);
                        ostatniTyp = wyniki_kafel.get(i).getKontoInv();
                    }
                } else if (order_sektor == 1) {
                    if (!ostatniTyp.equals(wyniki_kafel.get(i).getSektor())) {
                        HashMap<String,String> map4 = new HashMap();
                        map4.put("rowType", "divider");
                        map4.put("typ", wyniki_kafel.get(i).getSektor());
                        aList.add(map4);
                        ostatniTyp = wyniki_kafel.get(i).getSektor();
                    }
                }

                // A holding row is added only for holdings that passed the name filter, so a group
                // with no matches gets no divider either.
                HashMap<String,String> map = new HashMap();
                map.put("ticker", wyniki_kafel.get(i).getTicker());
                map.put("nazwa", wyniki_kafel.get(i).getNazwa());
                map.put("typ", wyniki_kafel.get(i).getTyp());
                map.put("typOrg", wyniki_kafel.get(i).getTypOrg());
                map.put("close", wyniki_kafel.get(i).getClose());
                map.put("zmianaD", wyniki_kafel.get(i).getZmianaD());
                map.put("data", wyniki_kafel.get(i).getData());
                map.put("wartosc", wyniki_kafel.get(i).getWartosc());
                map.put("liczbaJednostek", wyniki_kafel.get(i).getLiczbaJednostek());
                map.put("udzial", wyniki_kafel.get(i).getUdzial());
                map.put("zmiana", wyniki_kafel.get(i).getZmiana());
                map.put("zysk", wyniki_kafel.get(i).getZysk());

                map.put("kontoInv", wyniki_kafel.get(i).getKontoInv());
                map.put("sektor", wyniki_kafel.get(i).getSektor());
                map.put("cenaZakupu", wyniki_kafel.get(i).getCenaZakupu());

                map.put("rowType", "walor");

                aList.add(map);

            }



        }
        // A fresh adapter is built on each call. It is given the base context rather than the
        // fragment, and binds the holding rows through the from/to arrays.
        setListAdapter(new PortfelAdapter(activity.getBaseContext(), aList, R.layout.listview_portfel, from, to));

        // getView() is null before onCreateView and after the view is destroyed. In that case only
        // the list data is rebuilt and the header is left alone.
        View v = getView();
        if (v != null) {
            TextView calyWartoscView = (TextView) v.findViewById(R.id.calyWartosc);
            TextView calyZmianaView = (TextView) v.findViewById(R.id.calyZmiana);
            TextView zmiana1DView = (TextView) v.findViewById(R.id.zmiana1D);
            TextView calyZyskView = (TextView) v.findViewById(R.id.calyZysk);
            TextView zyskDziennyView = (TextView) v.findViewById(R.id.zyskDzienny);

            calyWartoscView.setText(calyWartosc);
            // A total change of exactly "-100" is shown as "0". It then parses to 0, so neither
            // colour below is applied to it.
            if(calyZmiana.equals("-100"))
                calyZmiana = "0";
            calyZmianaView.setText(calyZmiana);
            zmiana1DView.setText(zmiana1D);
            calyZyskView.setText(calyZysk);
            zyskDziennyView.setText(zyskDzienny);
            // Double.valueOf throws NumberFormatException on non-numeric text, so every value
            // parsed here must arrive as a plain number string. A value of 0 sets no colour in
            // these checks.
            if (Double.valueOf(calyZmiana) > 0) {
                calyZmianaView.setTextColor(activity.getResources().getColor(R.color.green));
            }
            // The lower bound keeps values at or below -100 from turning red. For example,
            // "-100.00" passes the "-100" test above unchanged but stays uncoloured here.
            if (Double.valueOf(calyZmiana) < 0 && (Double.valueOf(calyZmiana) > -100)) {
                calyZmianaView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            if (Double.valueOf(zmiana1D) > 0) {
                zmiana1DView.setTextColor(activity.getResources().getColor(R.color.green));
            }
            if (Double.valueOf(zmiana1D) < 0) {
                zmiana1DView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            if (Double.valueOf(zyskDzienny) > 0) {
                zyskDziennyView.setTextColor(activity.getResources().getColor(R.color.green));
            }
            if (Double.valueOf(zyskDzienny) < 0) {
                zyskDziennyView.setTextColor(activity.getResources().getColor(R.color.red));
            }

            TextView zmianaWView = (TextView) v.findViewById(R.id.zmianaW);
            TextView zmiana1MView = (TextView) v.findViewById(R.id.zmiana1M);
            TextView zmianaMdDView = (TextView) v.findViewById(R.id.zmianaMdD);
            TextView zmiana1RView = (TextView) v.findViewById(R.id.zmiana1R);
            TextView zmianaRdDView = (TextView) v.findViewById(R.id.zmianaRdD);

            // Known codes become their symbol for both labels. Any other code keeps its upper-case
            // form in waluta and a lower-case form in shortCur, e.g. "PLN" and "pln".
            String shortCur = waluta.toLowerCase();
            if (waluta.equals("USD")) {
                waluta = "$";
                shortCur = "$";
            } else if (waluta.equals("EUR")) {
                waluta = "\u20ac";
                shortCur = "\u20ac";
            } else if (waluta.equals("GBP")) {
                waluta = "\u00a3";
                shortCur = "\u00a3";
            } else if (waluta.equals("JPY")) {
                waluta = "\u00a5";
                shortCur = "\u00a5";
            }

            TextView walutaView = (TextView) v.findViewById(R.id.calyWartoscPln2);
            walutaView.setText(shortCur);

            TextView targetClose = (TextView) v.findViewById(R.id.tickerClose);
            // The column headings of the holdings list carry the currency, e.g. "Wartość $" for
            // USD.
            targetClose.setText("Cena aktualna " + waluta + " Zmiana ");
            TextView targetWartosc = (TextView) v.findViewById(R.id.tickerWartosc);
            targetWartosc.setText("Wartość " + waluta);
            TextView targetZysk = (TextView) v.findViewById(R.id.tickerZysk);
            targetZysk.setText("Zysk/strata " + waluta);

            // targetInny is reused for two labels; both show the short currency after a leading
            // space.
            TextView targetInny = (TextView) v.findViewById(R.id.calyWartoscPln);
            targetInny.setText(" " + shortCur);
            targetInny = (TextView) v.findViewById(R.id.calyZyskPln);
            targetInny.setText(" " + shortCur);

            // "-100.00" is a placeholder shown as "---". The match is on the exact string, so
            // "-100" or "-100.0" would be displayed as a number with " %".
            zmianaWView.setText(zmianaW.equals("-100.00") ? "---" : zmianaW+" %");
            zmiana1MView.setText(zmiana1M.equals("-100.00") ? "---" : zmiana1M + " %");
            zmianaMdDView.setText(zmianaMdD.equals("-100.00") ? "---" : zmianaMdD + " %");
            zmiana1RView.setText(zmiana1R.equals("-100.00") ? "---" : zmiana1R + " %");
            zmianaRdDView.setText(zmianaRdD.equals("-100.00") ? "---" : zmianaRdD+" %");

            // The string check stops the "-100.00" placeholder from turning red. The green checks
            // need no such guard because the placeholder is negative.
            if (Double.valueOf(zmianaW) < 0 && !zmianaW.equals("-100.00")) {
                zmianaWView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            if (Double.valueOf(zmianaW) > 0 ) {
                zmianaWView.setTextColor(activity.getResources().getColor(R.color.green));
            }
            if (Double.valueOf(zmiana1M) < 0 && !zmiana1M.equals("-100.00")) {
                zmiana1MView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            if (Double.valueOf(zmiana1M) > 0) {
                zmiana1MView.setTextColor(activity.getResources().getColor(R.color.green));
            }
            if (Double.valueOf(zmianaMdD) < 0 && !zmianaMdD.equals("-100.00")) {
                zmianaMdDView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            if (Double.valueOf(zmianaMdD) > 0 ) {
                zmianaMdDView.setTextColor(activity.getResources().getColor(R.color.green));
            }
            if (Double.valueOf(zmiana1R) < 0 && !zmiana1R.equals("-100.00")) {
                zmiana1RView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            if (Double.valueOf(zmiana1R) > 0 ) {
                zmiana1RView.setTextColor(activity.getResources().getColor(R.color.green));
            }
            if (Double.valueOf(zmianaRdD) < 0 && !zmianaRdD.equals("-100.00")) {
                zmianaRdDView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            if (Double.valueOf(zmianaRdD) > 0 ) {
                zmianaRdDView.setTextColor(activity.getResources().getColor(R.color.green));
            }

        }



    }

    /**
     * Sets the text of the android.R.id.empty view, which ListFragment shows when the adapter has
     * no rows. Does nothing when the fragment has no view yet.
     */
    public void setEmptyString(String data) {
        View v = getView();

        if (v != null) {
            TextView t = (TextView) v.findViewById(android.R.id.empty);
            t.setText(data);
        }

    }
}
