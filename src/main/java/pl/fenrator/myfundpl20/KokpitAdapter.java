/*
 * Builds each dashboard list row from one string map per portfolio, keyed by names such as
 * "nazwaPortfela", "wartosc" and "zmiana1D". The name is shown with its currency. Each numeric
 * field is shown as text, with "999999.0" shown as "---". Percentage fields get a " %" suffix, and
 * each value is coloured by its sign.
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
 * Klasa wstrzykująca dane do ListView.
 * Wartość "999999.0" oznacza brak danych i jest wyświetlana jako "---".
 */
public class KokpitAdapter extends SimpleAdapter{
	
	private final Context context;
	private final List<HashMap<String,String>> items;
	private final int resource;
	private final String[] from;
	private final int[] to;
			
	/**
	 * The same list and mapping arrays go to SimpleAdapter, which drives counting and item lookup.
	 * The copies kept here let getView read rows by position.
	 */
	public KokpitAdapter(Context context,  List<HashMap<String,String>> items, int resource,
            String[] from, int[] to){
        super(context, items, resource, from, to);

        this.context = context;
        this.items = items;
        this.resource = resource;

        this.from = from;
        this.to = to;

    }
  

	/**
	 * Each call inflates a new listview_kokpit row and fills every field from items.get(position).
	 * Every numeric key read here must be present and parse as a double, or Double.valueOf throws
	 * while the row is built.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.listview_kokpit, parent, false);
	    // The name and currency are joined with string concatenation, so a name "IKE" with
	    // currency "PLN" shows as "IKE (PLN)". A missing key shows as "null".
	    String nazwa = items.get(position).get("nazwaPortfela") + " (" + items.get(position).get("waluta") + ")";
	    TextView txtName = (TextView) rowView.findViewById(R.id.portfelName);
	    	txtName.setText(nazwa);
	    TextView txtWartosc = (TextView) rowView.findViewById(R.id.portfelWartosc);
	    	// The sentinel is compared as exact text, so "999999.00" would not match and would be
	    	// shown literally. The value gets no percent sign.
	    	txtWartosc.setText(items.get(position).get("wartosc").equals("999999.0") ? "---" : items.get(position).get("wartosc"));
	    TextView txtZysk = (TextView) rowView.findViewById(R.id.portfelZysk);
	    	txtZysk.setText(items.get(position).get("zysk").equals("999999.0") ? "---" : items.get(position).get("zysk"));
	    	// Negative values turn red and positive ones green. Zero keeps the layout's default
	    	// colour. The sentinel parses to a positive number, so the inner check stops it being
	    	// coloured green.
	    	if (Double.valueOf(items.get(position).get("zysk")) < 0) {
	    		txtZysk.setTextColor(context.getResources().getColor(R.color.red));}
	    	else if (Double.valueOf(items.get(position).get("zysk")) > 0) 
	    		if (!items.get(position).get("zysk").equals("999999.0"))
	    			txtZysk.setTextColor(context.getResources().getColor(R.color.green));		
		TextView txtZmiana1D = (TextView) rowView.findViewById(R.id.zmiana1D);
			// The text is set before the colour is chosen, and both test the same sentinel. For
			// example "-1.5" becomes "-1.5 %" in red, and "999999.0" becomes "---" in the default
			// colour.
			if (items.get(position).get("zmiana1D").equals("999999.0"))
				txtZmiana1D.setText("---");
			else 
				txtZmiana1D.setText(items.get(position).get("zmiana1D") + " %");
	    	if (Double.valueOf(items.get(position).get("zmiana1D")) < 0) {
	    		txtZmiana1D.setTextColor(context.getResources().getColor(R.color.red));}
	    	else if (Double.valueOf(items.get(position).get("zmiana1D")) > 0)
	    		if (!items.get(position).get("zmiana1D").equals("999999.0"))
	    			txtZmiana1D.setTextColor(context.getResources().getColor(R.color.green));
		TextView txtZmiana1M = (TextView) rowView.findViewById(R.id.zmiana1M);
			if (items.get(position).get("zmiana1M").equals("999999.0"))
				txtZmiana1M.setText("---");
			else 
				txtZmiana1M.setText(items.get(position).get("zmiana1M") + " %");
	    	if (Double.valueOf(items.get(position).get("zmiana1M")) < 0) {
	    		txtZmiana1M.setTextColor(context.getResources().getColor(R.color.red));}
	    	else if (Double.valueOf(items.get(position).get("zmiana1M")) > 0)
	    		if (!items.get(position).get("zmiana1M").equals("999999.0"))
	    			txtZmiana1M.setTextColor(context.getResources().getColor(R.color.green));			
		TextView txtZmianaMTD = (TextView) rowView.findViewById(R.id.zmianaMTD);
			if (items.get(position).get("zmianaMTD").equals("999999.0"))
				txtZmianaMTD.setText("---");
			else 
				txtZmianaMTD.setText(items.get(position).get("zmianaMTD") + " %");
	    	if (Double.valueOf(items.get(position).get("zmianaMTD")) < 0) {
	    		txtZmianaMTD.setTextColor(context.getResources().getColor(R.color.red));}
	    	else if (Double.valueOf(items.get(position).get("zmianaMTD")) > 0)
	    		if (!items.get(position).get("zmianaMTD").equals("999999.0"))
	    			txtZmianaMTD.setTextColor(context.getResources().getColor(R.color.green));
		TextView txtZmiana1Y = (TextView) rowView.findViewById(R.id.zmiana1Y);
			if (items.get(position).get("zmiana1Y").equals("999999.0"))
				txtZmiana1Y.setText("---");
			else 
				txtZmiana1Y.setText(items.get(position).get("zmiana1Y") + " %");
	    	if (Double.valueOf(items.get(position).get("zmiana1Y")) < 0) {
	    		txtZmiana1Y.setTextColor(context.getResources().getColor(R.color.red));}
	    	else if (Double.valueOf(items.get(position).get("zmiana1Y")) > 0)
	    		if (!items.get(position).get("zmiana1Y").equals("999999.0"))
	    			txtZmiana1Y.setTextColor(context.getResources().getColor(R.color.green));
		TextView txtZmianaYTD = (TextView) rowView.findViewById(R.id.zmianaYTD);
			if (items.get(position).get("zmianaYTD").equals("999999.0"))
				txtZmianaYTD.setText("---");
			else 
				txtZmianaYTD.setText(items.get(position).get("zmianaYTD") + " %");
	    	if (Double.valueOf(items.get(position).get("zmianaYTD")) < 0) {
	    		txtZmianaYTD.setTextColor(context.getResources().getColor(R.color.red));}
	    	else if (Double.valueOf(items.get(position).get("zmianaYTD")) > 0)
	    		if (!items.get(position).get("zmianaYTD").equals("999999.0"))
	    			txtZmianaYTD.setTextColor(context.getResources().getColor(R.color.green));
		// Rate of return follows the same sentinel, percent-suffix and sign-colour rules as the
		// period changes above.
		TextView txtStopaZwrotu = (TextView) rowView.findViewById(R.id.stopaZwrotu);
			if (items.get(position).get("stopaZwrotu").equals("999999.0"))
				txtStopaZwrotu.setText("---");
			else
				txtStopaZwrotu.setText(items.get(position).get("stopaZwrotu") + " %");
	    	if (Double.valueOf(items.get(position).get("stopaZwrotu")) < 0) {
	    		txtStopaZwrotu.setTextColor(context.getResources().getColor(R.color.red));}
	    	else if (Double.valueOf(items.get(position).get("stopaZwrotu")) > 0)
	    		if (!items.get(position).get("stopaZwrotu").equals("999999.0"))
	    			txtStopaZwrotu.setTextColor(context.getResources().getColor(R.color.green));

	    // The row is returned fully populated. No view holder or tag is attached to it.
	    return rowView;
	  }
 
}
