/*
 * Builds every row of a list from a list of string maps by inflating a fixed row layout and
 * filling nine TextViews. The "rok" value is shown as given, and the eight figures are parsed as
 * numbers and reformatted for the default locale. The constructor hands all arguments to
 * SimpleAdapter and also keeps its own references. getView replaces the base row building
 * entirely, so the row content comes from fixed keys rather than from the from and to arrays.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

public class WynikiAdapter extends SimpleAdapter {
	private final Context context;
	/**
	 * Indexed by list position; each map needs all nine keys that getView reads, or building that
	 * row fails.
	 */
	private final List<HashMap<String, String>> aList;
	private final int resource;
	private final String[] from;
	private final int[] to;

	public WynikiAdapter(Context context, List<HashMap<String, String>> aList,
						  int resource, String[] from, int[] to) {
		super(context, aList, resource, from, to);
		this.context = context;
		this.aList = aList;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}

	/**
	 * convertView is never reused, so each call inflates a new row. One bad value throws before
	 * the row is returned.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Create inflater
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 2. Get rowView from inflater (a fresh row every time)
		View currentRow = inflater.inflate(R.layout.listview_walor_wyniki, parent, false);

		// The year is copied as text with no parsing, so it is the one field that may hold
		// non-numeric content.
		String rok = aList.get(position).get("rok");
		((TextView) currentRow.findViewById(R.id.wynikiRok)).setText(rok);
		// Each figure is parsed as a double and reformatted in the default locale, so "1234.56789"
		// shows as "1,234.568" under US English, which has three fraction digits at most. A null
		// value or non-numeric text throws here.
		String przychody = NumberFormat.getInstance().format(Double.parseDouble(aList.get(position).get("przychody")));
		((TextView) currentRow.findViewById(R.id.wynikiPrzychody)).setText(przychody);
		// The same parse-and-format step is applied to each remaining key; for example, "-12.5"
		// shows as "-12.5" and "1000" shows as "1,000" under US English.
		String wynikOper = NumberFormat.getInstance().format(Double.parseDouble(aList.get(position).get("wynikOper")));
		((TextView) currentRow.findViewById(R.id.wynikiWynikOper)).setText(wynikOper);
		String zyskBrutto = NumberFormat.getInstance().format(Double.parseDouble(aList.get(position).get("zyskBrutto")));
		((TextView) currentRow.findViewById(R.id.wynikiZyskBrutto)).setText(zyskBrutto);
		String zyskNetto = NumberFormat.getInstance().format(Double.parseDouble(aList.get(position).get("zyskNetto")));
		((TextView) currentRow.findViewById(R.id.wynikiZyskNetto)).setText(zyskNetto);
		String kapitalWlasny = NumberFormat.getInstance().format(Double.parseDouble(aList.get(position).get("kapitalWlasny")));
		((TextView) currentRow.findViewById(R.id.wynikiKapitalWlasny)).setText(kapitalWlasny);
		String zyskNaAkcje = NumberFormat.getInstance().format(Double.parseDouble(aList.get(position).get("zyskNaAkcje")));
		((TextView) currentRow.findViewById(R.id.wynikiZyskNaAkcje)).setText(zyskNaAkcje);
		String cenaWK = NumberFormat.getInstance().format(Double.parseDouble(aList.get(position).get("cenaWK")));
		((TextView) currentRow.findViewById(R.id.wynikiCenaWK)).setText(cenaWK);
		String cenaZ = NumberFormat.getInstance().format(Double.parseDouble(aList.get(position).get("cenaZ")));
		((TextView) currentRow.findViewById(R.id.wynikiCenaZ)).setText(cenaZ);
		// The row was inflated with attachToRoot false, so it comes back unattached and the list
		// view adds it to parent itself.
		return currentRow;
	}
}
