/*
 * Provides the list rows of a home-screen widget, one per Portfel item, for the widget id read
 * from the creating intent. Both the constructor and onDataSetChanged refill a private list from
 * the matching entry in the static Widget4x4.portfelObjs and sort it with ComparatorPortfel.
 * getCount and getViewAt answer only from that list. A row shows name, change, close, a trimmed
 * date, wartosc and zysk, colours change and zysk by sign, and opens Start for its ticker from the
 * name cell.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WidgetListProvider4x4 implements RemoteViewsService.RemoteViewsFactory {
	
	/**
	 * Sorted copy of the chosen entry's portfelList; rows never read portfelObjs directly.
	 */
	private List<Portfel> listItemList = new ArrayList<Portfel>();
	private Context context = null;
	/**
	 * Stays 0 if the intent has no EXTRA_APPWIDGET_ID.
	 */
	private int appWidgetId;
	
	public WidgetListProvider4x4(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        populateListItem();
	}
	
	/**
	 * The loop visits every entry, so the last one matching this id with items or an error flag
	 * decides the list. An error entry without items clears it. No match at all keeps whatever
	 * rows were there.
	 */
	private void populateListItem() {
		for (int p = 0; p < Widget4x4.portfelObjs.size(); p++) {
			if(Widget4x4.portfelObjs.get(p).appWidgetId == appWidgetId && (Widget4x4.portfelObjs.get(p).portfelList.size()>0 || Widget4x4.portfelObjs.get(p).error)){
				listItemList.clear();
				listItemList.addAll(Widget4x4.portfelObjs.get(p).portfelList);
				ComparatorPortfel portfel = new ComparatorPortfel();
				Collections.sort(listItemList,portfel);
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
 
    public RemoteViews getViewAt(int position) {

    	// Read per row; selects the large or small row layout.
    	SharedPreferences settings  = PreferenceManager.getDefaultSharedPreferences(context);
		boolean big 	= settings.getBoolean("widget_czcionka", false);

    	RemoteViews remoteView;
    	if(big){
    		remoteView = new RemoteViews(
                  context.getPackageName(), R.layout.listview_widget);
    	} else {
    		remoteView = new RemoteViews(
                  context.getPackageName(), R.layout.listview_widget_small);
    	}
    	
    	// A position past the end yields the layout with no text.
    	if(listItemList.size()>0 && position < listItemList.size()){
    	
			final String nazwa 		= listItemList.get(position).getNazwa();
			final String zmiana 	= listItemList.get(position).getZmianaD();
			final String close 		= listItemList.get(position).getClose();
			String data 			= listItemList.get(position).getData();
			// Exactly ten characters keeps the last five ("abcdefghij" gives "fghij"). Other
			// lengths of five or more keep the first five, and shorter values show blank.
			if(data.length()==10){
				data 				= data.substring(5, 10);  //DZIEN_MIESIAC								
			} else if(data.length()>=5){
				data 				= data.substring(0,5);
			} else {
				data 				= "";
			}
			final String wartosc 	= listItemList.get(position).getWartosc();
			final String zysk 		= listItemList.get(position).getZysk();
			
	        remoteView.setTextViewText(R.id.tickerTicker, nazwa);
			remoteView.setTextViewText(R.id.tickerZmiana, zmiana + "%");
			remoteView.setTextViewText(R.id.tickerClose, close);
			remoteView.setTextViewText(R.id.tickerData, data);
			remoteView.setTextViewText(R.id.tickerWartosc, wartosc);
			remoteView.setTextViewText(R.id.tickerZysk, zysk);
			
			String walor = listItemList.get(position).getTicker();
			
			Intent intent = new Intent(context, Start.class);	
			intent.putExtra("WALOR", walor);
		    intent.putExtra("NAZWA", nazwa);
		    // The ticker makes each action unique, so rows' fill-ins stay distinct, because intent
		    // equality skips extras. The fill-in is attached only to the name cell and merged with
		    // the list's pending-intent template.
		    intent.setAction(	"pl.fenrator.myfundpl20.WALOR_INTENT" + walor );
			
			remoteView.setOnClickFillInIntent(R.id.tickerTicker, intent);
						
			// Colour comes from the change rounded to hundredths: 0.004 becomes 0 (white), 0.006
			// becomes 1 (green), -0.006 becomes -1 (red). Non-numeric text makes Double.valueOf
			// throw.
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
			
			// Same rounding for zysk, applied only to its own cell, independent of the change
			// colour.
			double zyski = Math.round(Double.valueOf(zysk)*100);
			if(zyski>0){
				remoteView.setTextColor(R.id.tickerZysk, 	context.getResources().getColor(R.color.green) );
			} else if (zyski<0){
				remoteView.setTextColor(R.id.tickerZysk,	context.getResources().getColor(R.color.red) );
			} else {
				remoteView.setTextColor(R.id.tickerZysk, 	context.getResources().getColor(R.color.white) );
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
        // Positions act as ids and move whenever a refresh re-sorts rows.
        return position;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public void onDataSetChanged() {
        // Triggered by a data-changed notice for the widget; rebuilds from Widget4x4.portfelObjs.
        populateListItem();
    }

}
