/*
 * Supplies the rows of a widget list backed by Widget4x1.portfelObjs. For its widget id it copies
 * the matching entry's portfelList, sorts it with ComparatorPortfel, and builds one row per item
 * showing name, change, close, date, value and gain, coloured by sign. The copy is taken on
 * construction and again in onDataSetChanged, so rows follow the shared list only at those
 * moments. Each row's name carries a fill-in intent that opens Start for that ticker.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetListProvider4x1 implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Local copy read by getCount and getViewAt; changes to the shared list show only after the
	 * next reload.
	 */
	private List<Portfel> listItemList = new ArrayList<Portfel>();
	private Context context = null;
	private int appWidgetId;

	public WidgetListProvider4x1(Context context, Intent intent) {
		this.context = context;
		appWidgetId=intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	
		populateListItem();
	}

	private void populateListItem() {

		// Only an entry for this widget with rows or with error set replaces the copy; otherwise
		// the previous rows stay. An error entry with an empty list clears them, and with several
		// matches the last one wins.
		for (int i=0; i<Widget4x1.portfelObjs.size(); i++){
			if(Widget4x1.portfelObjs.get(i).appWidgetId==appWidgetId)
				if (Widget4x1.portfelObjs.get(i).portfelList.size()>0 || Widget4x1.portfelObjs.get(i).error==true){
					listItemList.clear();
					listItemList.addAll(Widget4x1.portfelObjs.get(i).portfelList);
					Comparator<Portfel> comparador = new ComparatorPortfel();                   
			        Collections.sort(listItemList, comparador);
				}
		}		
	}

	@Override
	public void onCreate() {
		//do nothing
	}

	@Override
	public void onDataSetChanged() {
		populateListItem();
	}

	@Override
	public void onDestroy() {
		//do nothing
	}

	@Override
	public int getCount() {
		return listItemList.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When true, the larger row layout is used; otherwise the small one.
        Boolean rozmiarCzcionkiWidget = sharedPrefs.getBoolean("widget_czcionka", false);
        
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				rozmiarCzcionkiWidget?R.layout.listview_widget:R.layout.listview_widget_small);
				
		// A position past the end returns the row layout with no text set.
		if(listItemList.size()>0 && position< listItemList.size()){
			String ticker = listItemList.get(position).getTicker();
			String nazwa = listItemList.get(position).getNazwa();
			String zmianaD = listItemList.get(position).getZmianaD();
			String close = listItemList.get(position).getClose();
			String data = listItemList.get(position).getData();
			// A 10-character value of the form yyyy-MM-dd keeps its last five characters (MM-dd);
			// other values of five or more characters keep their first five, and shorter ones show
			// nothing.
			if(data.length()==10)data= data.substring(5,10);
			else if (data.length()>=5) data = data.substring(0, 5);
			else data ="";
			String wartosc = listItemList.get(position).getWartosc();
			String zysk = listItemList.get(position).getZysk();
			
			remoteView.setTextViewText(R.id.tickerTicker, nazwa);
			Intent notowanieIntent = new Intent(context, Start.class);
			notowanieIntent.putExtra("WALOR", ticker);
			notowanieIntent.putExtra("NAZWA", nazwa);
			notowanieIntent.setAction("pl.fenrator.myfundpl20.WALOR_INTENT" + ticker);
			

			// A click on the name fills this intent into the list's template, adding WALOR and
			// NAZWA.
			remoteView.setOnClickFillInIntent(R.id.tickerTicker, notowanieIntent);
			Log.i("sdfdfdfg", "dfgdfgdf");
			remoteView.setTextViewText(R.id.tickerZmiana, zmianaD+"%");
			remoteView.setTextViewText(R.id.tickerClose, close);
			remoteView.setTextViewText(R.id.tickerData,data);
			remoteView.setTextViewText(R.id.tickerWartosc,wartosc);
			remoteView.setTextViewText(R.id.tickerZysk,zysk);

			// The sign is judged after rounding the change × 100: "0.004" gives round(0.4) = 0 and
			// stays white, "0.005" gives round(0.5) = 1 and turns green, "-0.004" stays white.
			if(Math.round(Double.valueOf(zmianaD)*100)>0){

				remoteView.setTextColor(R.id.tickerZmiana,context.getResources().getColor(R.color.green));
				remoteView.setTextColor(R.id.tickerTicker,context.getResources().getColor(R.color.green));                 

			}
			else if(Math.round(Double.valueOf(zmianaD)*100)<0){
				remoteView.setTextColor(R.id.tickerZmiana,context.getResources().getColor(R.color.red));
				remoteView.setTextColor(R.id.tickerTicker,context.getResources().getColor(R.color.red));                               
			}
			else{
			     remoteView.setTextColor(R.id.tickerZmiana,context.getResources().getColor(R.color.white));
			     remoteView.setTextColor(R.id.tickerTicker,context.getResources().getColor(R.color.white));                   
			};
			
			// Gain is coloured by the same rounding rule, independently of the change.
			if(Math.round(Double.valueOf(zysk)*100)>0){
				remoteView.setTextColor(R.id.tickerZysk,context.getResources().getColor(R.color.green));                

			}
			else if(Math.round(Double.valueOf(zysk)*100)<0){
				remoteView.setTextColor(R.id.tickerZysk,context.getResources().getColor(R.color.red));                               
			}
			else{
				remoteView.setTextColor(R.id.tickerZysk,context.getResources().getColor(R.color.white));                   
				};
				
		}
		
		return remoteView;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host use its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which can point to other items after a reload re-sorts the list.
		return false;
	}
}
