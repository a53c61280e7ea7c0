/*
 * Renders the portfolio list from a list of string maps, one map per row, and builds each row
 * itself instead of using SimpleAdapter's from/to binding. A row whose rowType is "divider"
 * becomes a section header showing its typ value. Any other row fills the position layout's text
 * fields and colours the price, change and profit by sign. Every call to getView inflates a new
 * view.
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

public class PortfelAdapter extends SimpleAdapter {
	private final Context context;
	/**
	 * The same list passed to the superclass; getView reads each row from it by position.
	 */
	private final List<HashMap<String, String>> aList;
	private final int resource;
	private final String[] from;
	private final int[] to;

	public PortfelAdapter(Context context, List<HashMap<String, String>> aList, int resource, String[] from, int[] to) {
		super(context, aList, resource, from, to);
        this.context = context;
        this.aList = aList;
        this.resource = resource;
        this.from = from;
        this.to = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates with the adapter's own context, not the parent view's.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView;
		// Every row map must contain rowType, otherwise equals is called on null.
		if (aList.get(position).get("rowType").equals("divider")) {
			rowView = inflater.inflate(R.layout.listview_portfel_divider, parent, false);
			TextView tickerType = (TextView) rowView.findViewById(R.id.tickerType);
			tickerType.setText(aList.get(position).get("typ"));
		} else {	
			rowView = inflater.inflate(R.layout.listview_portfel, parent, false);
			// Label is nazwa, plus a space and kontoInv when kontoInv is non-empty: "Fund A" with
			// "IKE" gives "Fund A IKE". kontoInv must be present, even if empty.
			String ticker = aList.get(position).get("nazwa");
			if (aList.get(position).get("kontoInv").length() != 0)
				ticker = ticker + " " + aList.get(position).get("kontoInv");
            TextView tickerTicker = (TextView) rowView.findViewById(R.id.tickerTicker);
            tickerTicker.setText(ticker);
            TextView tickerQ = (TextView) rowView.findViewById(R.id.tickerIlosc);
            tickerQ.setText(aList.get(position).get("liczbaJednostek"));
            TextView tickerZmiana = (TextView) rowView.findViewById(R.id.tickerZmiana);
            tickerZmiana.setText(aList.get(position).get("zmiana"));
            TextView tickerClose = (TextView) rowView.findViewById(R.id.tickerClose);
            // Shows the price and the daily change separated by two spaces, for example "12.50
            // -0.80".
            tickerClose.setText(aList.get(position).get("close")+"  " +aList.get(position).get("zmianaD"));
            TextView tickerCenaZakup = (TextView) rowView.findViewById(R.id.tickerSrCenaZakup);
            tickerCenaZakup.setText(aList.get(position).get("cenaZakupu"));
            TextView tickerData = (TextView) rowView.findViewById(R.id.tickerData);
            tickerData.setText(aList.get(position).get("data"));
            TextView tickerWartosc = (TextView) rowView.findViewById(R.id.tickerWartosc);
            tickerWartosc.setText(aList.get(position).get("wartosc"));
            TextView tickerZysk = (TextView) rowView.findViewById(R.id.tickerZysk);
            tickerZysk.setText(aList.get(position).get("zysk"));
            // zmianaD, zysk and zmiana must each parse as a double, or Double.valueOf throws
            // NumberFormatException. Negative values turn red and positive ones green. Zero, for
            // example "0.00", keeps the layout's default colour.
            if (Double.valueOf(aList.get(position).get("zmianaD")) < 0) {
            	tickerClose.setTextColor(context.getResources().getColor(R.color.red));
            	// The daily sign also colours the separate procCloseZmiana view, for example its
            	// percent label, to match the price.
            	TextView tickerProcZmiana = (TextView) rowView.findViewById(R.id.procCloseZmiana);
            	tickerProcZmiana.setTextColor(context.getResources().getColor(R.color.red));
            } else if (Double.valueOf(aList.get(position).get("zmianaD")) > 0) {
            	tickerClose.setTextColor(context.getResources().getColor(R.color.green));
            	TextView tickerProcZmiana = (TextView) rowView.findViewById(R.id.procCloseZmiana);
            	tickerProcZmiana.setTextColor(context.getResources().getColor(R.color.green));
            }
            // Only the profit text itself is coloured; there is no companion view.
            if (Double.valueOf(aList.get(position).get("zysk")) < 0) {		// zysk
            	tickerZysk.setTextColor(context.getResources().getColor(R.color.red));
            } else if (Double.valueOf(aList.get(position).get("zysk")) > 0) {
            	tickerZysk.setTextColor(context.getResources().getColor(R.color.green));
            }
            if (Double.valueOf(aList.get(position).get("zmiana")) < 0) { 
            	tickerZmiana.setTextColor(context.getResources().getColor(R.color.red));
            	// The total change colours both its value and the procZmiana view.
            	TextView tickerProcZmiana = (TextView) rowView.findViewById(R.id.procZmiana);
            	tickerProcZmiana.setTextColor(context.getResources().getColor(R.color.red));
            } else if (Double.valueOf(aList.get(position).get("zmiana")) > 0) {
            	tickerZmiana.setTextColor(context.getResources().getColor(R.color.green));
            	TextView tickerProcZmiana = (TextView) rowView.findViewById(R.id.procZmiana);
            	tickerProcZmiana.setTextColor(context.getResources().getColor(R.color.green));
            }
		}
        return rowView;
	}

}
