/*
 * Supplies the rows of a home-screen list widget, one per Portfel item, for the widget id carried
 * by the creating intent. The constructor and onDataSetChanged copy the matching entry's
 * portfelList out of the static Widget4x2.portfelObjs and sort it with ComparatorPortfel. getCount
 * and getViewAt read only that copy. Each row shows name, change, close, a short date, wartosc and
 * zysk, colours change and zysk by sign, and carries a fill-in intent that opens Start for its
 * ticker.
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

public class WidgetListProvider4x2 implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Private sorted copy of the chosen entry's portfelList, the sole source for count and rows.
	 */
	private List<Portfel> listItemList = new ArrayList<Portfel>();
	private Context context = null;
	/**
	 * Becomes 0 when EXTRA_APPWIDGET_ID is missing from the intent.
	 */
	private int appWidgetId;

	public WidgetListProvider4x2(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		
        populateListItem();
	}

	/**
	 * Every entry is checked, so the last qualifying one for this id wins. An entry qualifies if
	 * it has items or its error flag is set. An error entry with no items empties the list. No
	 * qualifying entry leaves the earlier rows untouched.
	 */
	private void populateListItem() {
		for (int p = 0; p < Widget4x2.portfelObjs.size(); p++) {
			if(Widget4x2.portfelObjs.get(p).appWidgetId == appWidgetId && (Widget4x2.portfelObjs.get(p).portfelList.size()>0 || Widget4x2.portfelObjs.get(p).error)){
				listItemList.clear();
				listItemList.addAll(Widget4x2.portfelObjs.get(p).portfelList);
				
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

    	// The preference is read per row and picks the large or small row layout.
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
        
		// Out-of-range positions get the layout with no text set.
		if(listItemList.size()>0 && position < listItemList.size()){
			
			final String nazwa 		= listItemList.get(position).getNazwa();
			final String zmiana 	= listItemList.get(position).getZmianaD();
			final String close 		= listItemList.get(position).getClose();
			String data 			= listItemList.get(position).getData();
			// A ten-character value keeps its last five characters, so "abcdefghij" shows "fghij".
			// Other values of five or more keep their first five, and shorter ones show blank.
			if(data.length()==10){
				data 				= data.substring(5, 10);   //DZIEN_MIESIAC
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
            // The ticker in the action keeps each row's fill-in distinct, because intent equality
            // ignores extras. The host's pending-intent template supplies the rest.
            intent.setAction(	"pl.fenrator.myfundpl20.WALOR_INTENT" + walor );

			remoteView.setOnClickFillInIntent(R.id.tickerTicker, intent);

			// Colour follows the change rounded to hundredths: 0.004 rounds to 0 (white), 0.006 to
			// 1 (green), -0.006 to -1 (red). Double.valueOf throws on non-numeric text.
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
			
			// zysk uses the same rounding rule but colours only its own cell, so a row can show a
			// red change next to a green zysk.
			double zyski = Math.round(Double.valueOf(zysk)*100);
			if(zyski>0){ 	//zielony kolor jesli zysk jest ze znakiem +
				remoteView.setTextColor(R.id.tickerZysk,  	context.getResources().getColor(R.color.green) );
			} else if(zyski<0){ 	//czerwony kolor jesli zysk jest ze znakiem -
				remoteView.setTextColor(R.id.tickerZysk,  	context.getResources().getColor(R.color.red) );
			} else { 				//bialy jesli 0
				remoteView.setTextColor(R.id.tickerZysk,  	context.getResources().getColor(R.color.white) );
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
        // Positions serve as ids and move whenever a refresh re-sorts rows.
        return position;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public void onDataSetChanged() {
        // Called after the widget signals changed data; rebuilds the copy from
        // Widget4x2.portfelObjs.
        populateListItem();
    }

}
