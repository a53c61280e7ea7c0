/*
 * Fills each dividend row by hand. getView inflates listview_walor_dywidendy and copies the
 * "data", "dataWyplaty", "wartosc" and "status" values of the map at that position into four text
 * views. The constructor passes its arguments to SimpleAdapter and keeps its own references to the
 * context and data list.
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

// Адаптер расширяющий класс SimpleAdaprter для оформления списка дивидендов
public class DywidendyAdapter extends SimpleAdapter {
	//
	private final Context context;
    private final List<HashMap<String, String>> aList;
    private final int resource;
    private final String[] from;
    private final int[] to;
    //
	public DywidendyAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        //
        this.context = context;
        this.aList = data;
        this.resource = resource;
        this.from = from;
        this.to = to;
        
    }
   //
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // fill in any details dynamically here
		View rowView = inflater.inflate(R.layout.listview_walor_dywidendy, parent, false);
		
       	// Data dywidendy
        String dywData = aList.get(position).get("data");
       	TextView titleView = (TextView) rowView.findViewById(R.id.dywData);
       	titleView.setText(dywData);
       	// Data wyplaty
        dywData = aList.get(position).get("dataWyplaty");
       	titleView = (TextView) rowView.findViewById(R.id.dywDataWyplaty);
       	titleView.setText(dywData);
       	// Wartosc dywidendy
        String dywWartosc = aList.get(position).get("wartosc");
       	// valueView is looked up here but filled only at the end, after the next lines reuse
       	// dywWartosc to carry the status.
       	TextView valueView = (TextView) rowView.findViewById(R.id.dywWartosc);
       	// Status dywidendy
        dywWartosc = aList.get(position).get("status");
       	// titleView is reused for a third text view, this time the status.
       	titleView = (TextView) rowView.findViewById(R.id.dywStatus);
       	titleView.setText(dywWartosc);
        // The value text is read from the map again here, because dywWartosc now holds the status.
        valueView.setText(aList.get(position).get("wartosc"));
        //
		return rowView;
    }
	//
}
