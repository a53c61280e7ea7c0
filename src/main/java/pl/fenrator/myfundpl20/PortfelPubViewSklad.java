/*
 * Shows a portfolio's holdings as a list grouped under type header rows, above a header of totals
 * and period changes. The caller passes the holdings and preformatted figures to updatePortfel,
 * which sorts and filters them into aList with one map per row. The adapter and the click handler
 * both read aList by position. Tapping a holding of a supported type opens a detail pager through
 * the Start activity, and any other row shows a short notice. The list's scroll position decides
 * whether the activity's pull-to-refresh is enabled.
 */
package pl.fenrator.myfundpl20;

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

public class PortfelPubViewSklad  extends ListFragment {

	private View result;
	/**
	 * Keys read from each row map, paired by position with the view ids in to, so both arrays must
	 * keep the same length and order.
	 */
	private String[] from = {"nazwa", "close", "zmianaD", "data", "obrot", "zmianaWartoscD"};
	private int[] to = { R.id.tickerTicker, R.id.tickerWartosc, R.id.tickerZmiana, R.id.tickerData, R.id.tickerVol,
			R.id.tickerWartoscZmiana };
	/**
	 * Row model shared by updatePortfel, which rebuilds it, and the click handler, which indexes
	 * it by the clicked position. Positions line up only while the adapter built from this same
	 * list is shown.
	 */
	private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	private View v;
	private Start activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		v = inflater.inflate(R.layout.portfel_pub_view_sklad, container, false);
		result=inflater.inflate(R.layout.portfel_pub_pager, container, false);
		// Kept in a field because the scroll and click listeners reach pull-to-refresh, the drawer
		// and fragment switching through this activity.
		activity = (Start) getActivity();

	    return v;
	  }
	
	@Override
	  public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

	    final ListView lv = (ListView) view.findViewById(android.R.id.list);
	    
	    lv.setDivider(getResources().getDrawable(R.color.grey));

	    lv.setDividerHeight(1);

	    lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Refresh is allowed only when the list sits at its very top: first row visible
				// and its top edge at zero. An empty list has no child, so the setting is left
				// unchanged.
				if (view.getChildAt(0) != null) {
		            activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
		        }
				
			}
		});
	    
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override

	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	String typ=aList.get(position).get("typ");
	            	// Header rows hold only rowType and typ, so typOrg is null there and becomes
	            	// an empty string, which matches no category and leads to the notice.
	            	String typOrg=aList.get(position).get("typOrg")!=null ? aList.get(position).get("typOrg") : "";
	            	// Share types are matched on their first five characters only, so any category
	            	// starting with that word qualifies. Every other category must match exactly.
	            	if ((typOrg.length()>=5 ? typOrg.substring(0, 5) : typOrg).equals("Akcje") 
	            			|| typOrg.equals("Catalyst") 
	            			|| typOrg.equals("Kontrakty") 
	            			|| typOrg.equals("Produkty strukturyzowane") 
	            			|| typOrg.equals("Certyfikaty inwestycyjne") 
	            			|| typOrg.equals("ETF") 
	            			|| typOrg.equals("Indeksy zagraniczne") 
	            			|| typOrg.equals("Waluty") 
	            			|| typOrg.equals("Kryptowaluty") 
	            			|| typOrg.equals("Surowce") 
	            			|| typOrg.equals("OFE") 
	            			|| typOrg.equals("Fundusze inwestycyjne") 
	            			|| typOrg.equals("PPE") 
	            			|| typOrg.equals("PPK")) {
	            		String ticker=aList.get(position).get("ticker");
	            		
	            		Fragment fragment = new WalorPager();
		       			Bundle args = new Bundle();
		       			// The holding name serves as both the page title and the ticker name.
		       			// Group "5" and the activity's portfolio name and id are passed along, and
		       			// operations are switched on for the detail screen.
		       			args.putString(Start.CUR_PAGE_TITLE, aList.get(position).get("nazwa"));
		       			args.putString(Start.CUR_PAGE_GROUP, "5");
		       			args.putString(Start.CUR_PAGE_TICKER, ticker);
		       			args.putString(Start.CUR_PAGE_TICKER_NAZWA, aList.get(position).get("nazwa"));
		       			args.putString(Start.CUR_PAGE_TICKER_CLOSE, aList.get(position).get("close"));
		       			args.putString(Start.CUR_PAGE_PORTFEL, activity.portfel);
		       			args.putString(Start.CUR_PAGE_PORTFELID, activity.portfelId);
		       			args.putBoolean(Start.CUR_PAGE_SHOW_OPERACJE, true);
		       			// Arguments are attached before switchFragment, and the drawer is closed
		       			// before the new fragment replaces this one.
		       			activity.setSelected(view);
		    			fragment.setArguments(args);	
		    			activity.closeDrawer();
		    			activity.switchFragment(fragment, true, "walor");	
	            		
	            	} else {
	            		Toast.makeText(activity, "Dla tego waloru nie jest dostępny widok szczegółowy.",
							    Toast.LENGTH_SHORT).show();
	            	}
	            }
	    	});
	    
	  }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	public void updatePortfel(Start activity, String sortType, String sortTypeAscDesc, List<Portfel> p, 
			String filter, String suma, String zysk, String zmiana, String zmianaW, 
			String zmiana1D, String zmianaMdD, String zmiana1M, String istotna, 
			String zmianaRdD, String zmiana1R, String istotna3R, 
			String currency, String zyskPln, String pokazWartosci, String p3) {
		
		// p is sorted in place, so the caller's list is reordered too. Filtering runs afterwards,
		// so the visible order follows the comparator.
		ComparatorPortfel comparator=new ComparatorPortfel();
		comparator.setSortType(sortType, sortTypeAscDesc, 1, 0, 0);
		Collections.sort(p, comparator);
		
		aList.clear();
		String poprzedniTyp="";
		for (int i = 0; i < p.size(); i++) {
			// Matching is a case-insensitive substring test on the name, and an empty filter keeps
			// every holding.
			if (p.get(i).getNazwa().toLowerCase().contains(filter.toLowerCase()) || filter.length()==0) {
				
				// A header row is inserted whenever the type differs from that of the previous
				// kept holding. Each type gets a single header only if its holdings are contiguous
				// after sorting. Example: types A, A, B give header A, two rows, header B, one
				// row.
				if (!poprzedniTyp.equals(p.get(i).getTyp())) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("rowType", "divider");
					map.put("typ", p.get(i).getTyp());
					aList.add(map);
					poprzedniTyp=p.get(i).getTyp();
				}
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ticker", p.get(i).getTicker());
				map.put("nazwa", p.get(i).getNazwa()); 
				map.put("typ", p.get(i).getTyp()); 
				map.put("typOrg", p.get(i).getTypOrg());
				map.put("close", p.get(i).getClose()); 
				map.put("zmianaD", p.get(i).getZmianaD()); 
				map.put("data", p.get(i).getData()); 
				map.put("wartosc", p.get(i).getWartosc()); 
				map.put("liczbaJednostek", p.get(i).getLiczbaJednostek()); 
				map.put("udzial", p.get(i).getUdzial());
				map.put("zmiana", p.get(i).getZmiana()); 
				map.put("zysk", p.get(i).getZysk());
				map.put("kontoInv", p.get(i).getKontoInv());
				map.put("sektor", p.get(i).getSektor());
				map.put("cenaZakupu", p.get(i).getCenaZakupu());
				
				// rowType lets the adapter tell holdings from headers.
				map.put("rowType", "walor");
				aList.add(map);
			}
		}
		
	    // A new adapter is built on every update over the same aList. pokazWartosci is passed on
	    // so the rows can hide amounts too.
	    PortfelPubAdapter mSchedule = new PortfelPubAdapter(activity.getBaseContext(), aList,
	    		R.layout.listview_portfel_pub, from, to, pokazWartosci);
	    setListAdapter(mSchedule);
		
		View view=getView();
		// Before the view exists, only the list data is replaced, and the header figures wait for
		// a later call.
		if (view!=null) {
			
			TextView txtSuma=(TextView) view.findViewById(R.id.calyWartosc);
			final TextView txtZmiana=(TextView) view.findViewById(R.id.calyZmiana);
			TextView txtZmiana1D=(TextView) view.findViewById(R.id.zmiana1D);
			TextView txtZysk=(TextView) view.findViewById(R.id.calyZysk);
			final TextView txtZyskDzienny=(TextView) view.findViewById(R.id.zyskDzienny);
	
			// Any value other than "1" masks the three money totals with asterisks, while the
			// percentages stay visible.
			if (pokazWartosci.equals("1")) {
				txtSuma.setText(suma);
				txtZysk.setText(zysk);
				txtZyskDzienny.setText(zyskPln);
			} else {
				txtSuma.setText("***");
				txtZysk.setText("***");
				txtZyskDzienny.setText("***");
			}
			
			// "-100" is shown as 0 and is kept out of red below, so it gets no colour.
			// Double.valueOf throws on non-numeric text, so every figure passed here must parse as
			// a number.
			txtZmiana.setText(zmiana.equals("-100") ? "0" : zmiana);
			txtZmiana1D.setText(zmiana1D);
			
	    	// Zero matches neither branch, so the view keeps whatever colour it already had.
	    	if (Double.valueOf(zmiana) > 0) {
	    		txtZmiana.setTextColor(activity.getResources().getColor(R.color.green));
	    	}
	    	if (Double.valueOf(zmiana) < 0) {
	    		if (Double.valueOf(zmiana) > -100) {
	    			txtZmiana.setTextColor(activity.getResources().getColor(R.color.red));
	    		}
	    	}
	    	if (Double.valueOf(zmiana1D) > 0) {
	    		txtZmiana1D.setTextColor(activity.getResources().getColor(R.color.green));
	    	}
	    	if (Double.valueOf(zmiana1D) < 0) {
	    		txtZmiana1D.setTextColor(activity.getResources().getColor(R.color.red));
	    	}
	    	if (Double.valueOf(zyskPln) > 0) {
	    		txtZyskDzienny.setTextColor(activity.getResources().getColor(R.color.green));
	    	}
	    	if (Double.valueOf(zyskPln) < 0) {
	    		txtZyskDzienny.setTextColor(activity.getResources().getColor(R.color.red));
	    	}
			
			
			TextView txtZmianaW=(TextView) view.findViewById(R.id.zmianaW);
			TextView txtZmiana1M=(TextView) view.findViewById(R.id.zmiana1M);
			TextView txtZmianaMdD=(TextView) view.findViewById(R.id.zmianaMdD);
			TextView txtZmiana1R=(TextView) view.findViewById(R.id.zmiana1R);
			TextView txtZmianaRdD=(TextView) view.findViewById(R.id.zmianaRdD);
			// column headers keep the currency code as given, totals use it in lower case
			String cur=currency.toLowerCase();
			String curLabel=currency;
			// Example: "PLN" gives " pln" beside the totals and "Wartość PLN" in the column
			// header, while "USD" gives "$" in both.
			if (currency.equals("USD")) {
				cur="$";
				curLabel=cur;
			} else if (currency.equals("EUR")) {
				cur="€";
				curLabel=cur;
			} else if (currency.equals("GBP")) {
				cur="£";
				curLabel=cur;
			} else if (currency.equals("JPY")) {
				cur="¥";
				curLabel=cur;
			}
			TextView txtCurrency1=(TextView) view.findViewById(R.id.calyWartoscPln2);
			txtCurrency1.setText(cur);
			TextView txtCurrency2=(TextView) view.findViewById(R.id.tickerClose);
			txtCurrency2.setText("Cena aktualna "+curLabel+" Zmiana ");
			TextView txtCurrency3=(TextView) view.findViewById(R.id.tickerWartosc);
			txtCurrency3.setText("Wartość "+curLabel);
			TextView txtCurrency4=(TextView) view.findViewById(R.id.tickerZysk);
			txtCurrency4.setText("Zysk/strata "+curLabel);
			
			TextView txtCurrency6=(TextView) view.findViewById(R.id.calyWartoscPln);
			txtCurrency6.setText(" "+cur);
			TextView txtCurrency7=(TextView) view.findViewById(R.id.calyZyskPln);
			txtCurrency7.setText(" "+cur);
			
			// "-100.00" marks a period with no figure and shows as "---". It is also kept out of
			// red below and, being negative, never turns green.
			txtZmianaW.setText(zmianaW.equals("-100.00") ? "---" : zmianaW + " %");
			txtZmiana1M.setText(zmiana1M.equals("-100.00") ? "---" : zmiana1M + " %");
			txtZmianaMdD.setText(zmianaMdD.equals("-100.00") ? "---" : zmianaMdD + " %");
			txtZmiana1R.setText(zmiana1R.equals("-100.00") ? "---" : zmiana1R + " %");
			txtZmianaRdD.setText(zmianaRdD.equals("-100.00") ? "---" : zmianaRdD + " %");
			
	    	if ((Double.valueOf(zmianaW) < 0) && (! zmianaW.equals("-100.00"))) {
	    		txtZmianaW.setTextColor(activity.getResources().getColor(R.color.red));
	    	}
	    	if (Double.valueOf(zmianaW) > 0) {
	    		txtZmianaW.setTextColor(activity.getResources().getColor(R.color.green));
	    	}
	    	if ((Double.valueOf(zmiana1M) < 0) && (! zmiana1M.equals("-100.00"))) {
	    		txtZmiana1M.setTextColor(activity.getResources().getColor(R.color.red));
	    	}
	    	if (Double.valueOf(zmiana1M) > 0) {
	    		txtZmiana1M.setTextColor(activity.getResources().getColor(R.color.green));
	    	}
	    	if ((Double.valueOf(zmianaMdD) < 0) && (! zmianaMdD.equals("-100.00"))) {
	    		txtZmianaMdD.setTextColor(activity.getResources().getColor(R.color.red));
	    	}
	    	if (Double.valueOf(zmianaMdD) > 0) {
	    		txtZmianaMdD.setTextColor(activity.getResources().getColor(R.color.green));
	    	}
	    	if ((Double.valueOf(zmiana1R) < 0) && (! zmiana1R.equals("-100.00"))) {
	    		txtZmiana1R.setTextColor(activity.getResources().getColor(R.color.red));
	    	}
	    	if (Double.valueOf(zmiana1R) > 0) {
	    		txtZmiana1R.setTextColor(activity.getResources().getColor(R.color.green));
	    	}
	    	if ((Double.valueOf(zmianaRdD) < 0) && (! zmianaRdD.equals("-100.00"))) {
	    		txtZmianaRdD.setTextColor(activity.getResources().getColor(R.color.red));
	    	}
	    	if (Double.valueOf(zmianaRdD) > 0) {
	    		txtZmianaRdD.setTextColor(activity.getResources().getColor(R.color.green));
	    	}
	    	
		}
    }	
	
    /**
     * Sets the text of the list's empty view, and does nothing before the view is created.
     */
    public void setEmptyString(String w) {
    	View view=getView();
    	if (view!=null) {
	    	TextView txt=(TextView) view.findViewById(android.R.id.empty);
	    	txt.setText(w);
    	}
    }

}
