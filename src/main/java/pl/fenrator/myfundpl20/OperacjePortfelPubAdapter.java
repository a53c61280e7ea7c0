/*
 * Binds read-only portfolio operation rows: each getView call inflates a new
 * listview_portfel_pub_operacje row and copies nine values from the row's map into its text views,
 * with no click handling, delete button or view reuse.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Holds its own reference to the list so getView can read each row's map by position; it reads the
 * same keys as OperacjePortfelAdapter except "operacje" and "typ".
 */
public class OperacjePortfelPubAdapter extends SimpleAdapter {

	private final Context context;
	private final List<HashMap<String,String>> aList;
	private final int resource;
	private final String[] from;
	private final int[] to;
	
	public OperacjePortfelPubAdapter(Context context, List<HashMap<String,String>> aList, int resource, String[] from, int[] to) {
		super(context, aList, resource, from, to);
		this.context = context;
		this.aList=aList;
		this.resource=resource;
		this.from=from;
		this.to=to;
	}

	/**
	 * convertView is ignored, so a new row is inflated for every position drawn, including rows
	 * that scroll back into view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Create inflater 
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.listview_portfel_pub_operacje, parent, false);
                
               
      // Each key read here is looked up in the map at that position, so every map in aList needs
      // these entries for its row to show all fields.
      String tickerNazwa=aList.get(position).get("tickerName");
     
        
      String data=aList.get(position).get("data");
      String ticker=aList.get(position).get("ticker");
      String typOperacji=aList.get(position).get("typOperacji");
      String nazwaKonta=aList.get(position).get("nazwaKonta");
      String waluta=aList.get(position).get("waluta");
      String liczbaJednostek=aList.get(position).get("liczbaJednostek");
      String cena=aList.get(position).get("cena");
      String prowizja=aList.get(position).get("prowizja");
      String wartoscTransakcji=aList.get(position).get("wartoscTransakcji");
      String opis=aList.get(position).get("opis");
     
      
  	((TextView) rowView.findViewById(R.id.komTicker)).setText(tickerNazwa);  	
  	((TextView) rowView.findViewById(R.id.komData)).setText(data);
  	((TextView) rowView.findViewById(R.id.komCena)).setText(cena);
  	((TextView) rowView.findViewById(R.id.komWaluta)).setText(waluta);
  	((TextView) rowView.findViewById(R.id.komWartoscTransakcji)).setText(wartoscTransakcji);
  	((TextView) rowView.findViewById(R.id.komProwizja)).setText(prowizja);
  	((TextView) rowView.findViewById(R.id.komTyp)).setText(typOperacji);
  	((TextView) rowView.findViewById(R.id.komLiczbaJednostek)).setText(liczbaJednostek);
  	((TextView) rowView.findViewById(R.id.komOpis)).setText(opis);
		
        return rowView;
	}
}
