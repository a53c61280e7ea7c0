/*
 * Serves the rows of a home-screen list widget, one per Notowania item, for the widget id found in
 * the creating intent. The constructor and onDataSetChanged copy the matching entry's
 * notowaniaList from the static Widget4x4_notowania.portfelObjs and sort it according to the
 * entry's portfel. getCount and getViewAt rely on that copy alone. Rows show name, percentage and
 * value change, close, time and grouped volume. They colour name and change by sign, and open
 * Start for their ticker from the name cell.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WidgetListProvider4x4_notowania implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Private sorted copy that all count and row calls read; the shared static list is left as is.
	 */
	private List<Notowania> listItemList = new ArrayList<Notowania>();
	private Context context = null;
	/**
	 * 0 if the intent carries no EXTRA_APPWIDGET_ID, so only id-0 entries would match.
	 */
	private int appWidgetId;

	public WidgetListProvider4x4_notowania(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		
        populateListItem();
	}

	/**
	 * Checks every entry, so with duplicate ids the last qualifying entry wins. Qualifying means
	 * having items or the error flag. An error entry with no items gives an empty list, and no
	 * match keeps the previous rows. "Indeksy" sorts by priority, "Waluty" by data, both
	 * descending; other portfel values use the comparator's default.
	 */
	private void populateListItem() {
		for (int p = 0; p < Widget4x4_notowania.portfelObjs.size(); p++) {
			if(Widget4x4_notowania.portfelObjs.get(p).appWidgetId == appWidgetId && (Widget4x4_notowania.portfelObjs.get(p).notowaniaList.size()>0 || Widget4x4_notowania.portfelObjs.get(p).error)){
				listItemList.clear();
				listItemList.addAll(Widget4x4_notowania.portfelObjs.get(p).notowaniaList);

				ComparatorNotowania notowania = new ComparatorNotowania();
				if(Widget4x4_notowania.portfelObjs.get(p).portfel.equals("Indeksy")){
					notowania.setSortType("priority", "desc");
				}
				if(Widget4x4_notowania.portfelObjs.get(p).portfel.equals("Waluty")){
					notowania.setSortType("data", "desc");
				}
				Collections.sort(listItemList,notowania);
				
			}
		}
	}

    public void onCreate() {
    }

    public void onDestroy() {
    }
 
    public int getCount() {
        return listItemList.size();
    }
 
    /**
     * The "widget_czcionka" preference is looked up per row and chooses the large or small layout.
     */
    public RemoteViews getViewAt(int position) {

		SharedPreferences settings  = PreferenceManager.getDefaultSharedPreferences(context);
		boolean big 	= settings.getBoolean("widget_czcionka", false);

    	RemoteViews remoteView;
    	if(big){
    		remoteView = new RemoteViews(
                  context.getPackageName(), R.layout.listview_widget_notowania);
    	} else {
    		remoteView = new RemoteViews(
                  context.getPackageName(), R.layout.listview_widget_notowania_small);
    	}

    	// An out-of-range position returns the layout with nothing filled in.
    	if(listItemList.size()>0 && position < listItemList.size()){
			final String nazwa 			= listItemList.get(position).getNazwa();
			final String zmiana 		= listItemList.get(position).getZmianaD();
			final String close			= listItemList.get(position).getClose();
			String data 				= listItemList.get(position).getData();
            // Keeps up to six characters from index 10, the part after a 10-character date prefix.
            // Shorter values show unchanged.
            if(data.length()>10){
                data 					= data.substring(10, Math.min(16, data.length()));  //CZAS
            }
			final String obrot			= listItemList.get(position).getVol();
			final String obrotFormat;
			// "-1" or "0" leave the volume blank. Other text is parsed by Double.valueOf, which
			// throws if it is non-numeric, and grouped French-style, so 1234567.5 reads 1 234
			// 567,5 and "0.0" reads 0.
			if(!obrot.equals("-1") && !obrot.equals("0")){
				obrotFormat 			= NumberFormat.getNumberInstance(Locale.FRANCE).format(Double.valueOf(obrot)).toString();
			} else {
				obrotFormat = "";
			}
			final String zmianaWartosc	= listItemList.get(position).getZmianaWartoscD();
			// A change of 1.25 and value change 0.40 produce 1.25% (0.40).
			final String zmianaWartoscnaProcent 	= listItemList.get(position).getZmianaD() + "% (" + zmianaWartosc + ")";
			
		
			remoteView.setTextViewText(R.id.tickerTicker, nazwa);
			remoteView.setTextViewText(R.id.tickerZmiana, zmianaWartoscnaProcent);
			remoteView.setTextViewText(R.id.tickerClose, close);
			remoteView.setTextViewText(R.id.tickerData, data);
			remoteView.setTextViewText(R.id.tickerObrot, obrotFormat);

			String walor = listItemList.get(position).getTicker();
			
			Intent intent = new Intent(context, Start.class);	
		    intent.putExtra("WALOR", walor);
		    intent.putExtra("NAZWA", nazwa);
            intent.setAction(	"pl.fenrator.myfundpl20.WALOR_INTENT" + walor );
			
			// The fill-in goes on the name cell only and is merged with the list's pending-intent
			// template. Its ticker-specific action keeps rows distinct, since intent equality
			// ignores extras.
			remoteView.setOnClickFillInIntent(R.id.tickerTicker, intent);
			
			// The sign after rounding to hundredths picks the colour: 0.004 gives 0 (white), 0.006
			// gives 1 (green), -0.006 gives -1 (red). A non-numeric change throws.
			double obroty = Math.round(Double.valueOf(zmiana)*100);
			if(obroty>0){ 	//zielony kolor jesli obroty sa ze znakiem +
				remoteView.setTextColor(R.id.tickerZmiana, 	context.getResources().getColor(R.color.green) );
				remoteView.setTextColor(R.id.tickerTicker, 	context.getResources().getColor(R.color.green) );
			} else if(obroty<0){ 	//czerwony kolor jesli obroty sa ze znakiem -
				remoteView.setTextColor(R.id.tickerZmiana, 	context.getResources().getColor(R.color.red) );
				remoteView.setTextColor(R.id.tickerTicker, 	context.getResources().getColor(R.color.red) );
			} else { 				//bialy jesli 0
				remoteView.setTextColor(R.id.tickerZmiana, 	context.getResources().getColor(R.color.white) );
				remoteView.setTextColor(R.id.tickerTicker, 	context.getResources().getColor(R.color.white) );
			}
	 
	    }
	    return remoteView;
    }	

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }
 
    @Override
    public int getViewTypeCount() {
        return 1;
    }
 
    @Override
    public long getItemId(int position) {
        // Positions stand in as ids and change when re-sorting reorders rows.
        return position;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public void onDataSetChanged() {
        // Invoked after a data-changed notice; reloads rows for the same widget id.
        populateListItem();
    }

}
