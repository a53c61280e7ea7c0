/*
 * Builds the rows of a home-screen list widget, one per Notowania item, for the widget whose id
 * the creating intent carries. The constructor and each onDataSetChanged take the matching entry
 * from the static Widget4x2_notowania.portfelObjs, copy its notowaniaList and sort it by the
 * entry's portfel. getCount and getViewAt work only on that copy. Each row shows name, change with
 * its value, close, time and volume, colours by the change's sign, and opens Start for the row's
 * ticker when the name is tapped.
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

public class WidgetListProvider4x2_notowania implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Sorted private copy of one entry's items; the static source is never modified here.
	 */
	private List<Notowania> listItemList = new ArrayList<Notowania>();
	private Context context = null;
	/**
	 * 0 when the intent lacks EXTRA_APPWIDGET_ID, matching only entries stored under id 0.
	 */
	private int appWidgetId;

	public WidgetListProvider4x2_notowania(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		
        populateListItem();
	}

	/**
	 * All entries are scanned, so a later qualifying entry with the same id overrides an earlier
	 * one. A qualifying entry needs items or the error flag. Error with no items leaves the list
	 * empty, and no match keeps the old rows. "Indeksy" orders by priority and "Waluty" by data,
	 * each descending; any other portfel uses the comparator unchanged.
	 */
	private void populateListItem() {
		for (int p = 0; p < Widget4x2_notowania.portfelObjs.size(); p++) {
			if(Widget4x2_notowania.portfelObjs.get(p).appWidgetId == appWidgetId && (Widget4x2_notowania.portfelObjs.get(p).notowaniaList.size()>0 || Widget4x2_notowania.portfelObjs.get(p).error)){
				listItemList.clear();
				listItemList.addAll(Widget4x2_notowania.portfelObjs.get(p).notowaniaList);

				ComparatorNotowania notowania = new ComparatorNotowania();
				if(Widget4x2_notowania.portfelObjs.get(p).portfel.equals("Indeksy")){
					notowania.setSortType("priority", "desc");
				}
				if(Widget4x2_notowania.portfelObjs.get(p).portfel.equals("Waluty")){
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
	 * The "widget_czcionka" setting is fetched for every row, choosing the large or small layout.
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
        
		// Positions beyond the list return the chosen layout with no text filled in.
		if(listItemList.size()>0 && position < listItemList.size()){
			final String nazwa 			= listItemList.get(position).getNazwa();
			final String zmiana 		= listItemList.get(position).getZmianaD();
			final String close			= listItemList.get(position).getClose();
			String data 				= listItemList.get(position).getData();
            // Keeps up to six characters starting at index 10, after a 10-character date prefix. Shorter
            // values stay whole.
            if(data.length()>10){
                data 					= data.substring(10, Math.min(16, data.length()));  //CZAS
            }
			final String obrot			= listItemList.get(position).getVol();
			final String obrotFormat;
			// Blank for "-1" or "0". Otherwise the value is parsed with Double.valueOf, which
			// throws on non-numeric text, and formatted with French grouping: 1234567.5 becomes 1
			// 234 567,5, and "0.0" becomes 0.
			if(!obrot.equals("-1") && !obrot.equals("0")){
				obrotFormat 			= NumberFormat.getNumberInstance(Locale.FRANCE).format(Double.valueOf(obrot)).toString();
			} else {
				obrotFormat = "";
			}
			final String zmianaWartosc	= listItemList.get(position).getZmianaWartoscD();
			// For example, a change of 1.25 and value change 0.40 show as 1.25% (0.40).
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
            // A per-ticker action keeps the rows' fill-in intents distinct, since intent equality
            // does not compare extras.
            intent.setAction(	"pl.fenrator.myfundpl20.WALOR_INTENT" + walor );

			// Only the name cell is clickable. This intent is merged into the pending-intent
			// template set on the list.
			remoteView.setOnClickFillInIntent(R.id.tickerTicker, intent);

			// Rounding to hundredths sets the colour: 0.004 rounds to 0 and stays white, 0.006 to
			// 1 (green), -0.006 to -1 (red). A non-numeric change throws.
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
        // Ids equal positions, so they change whenever re-sorting moves rows.
        return position;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public void onDataSetChanged() {
        // The host calls this after a data-changed notice; the list is rebuilt for the same widget
        // id.
        populateListItem();
    }

}
