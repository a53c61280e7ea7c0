/*
 * Binds calendar rows for a single security by hand, reading the fixed keys "wydarzenie" and
 * "data" from each map and greying the event text when its date is already past. Each call
 * inflates a new row view.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class KalendariumAdapter extends SimpleAdapter {

	private final Context context;
	private final int resource;
	private final List<HashMap<String, String>> aList;
	private final String[] from;
	private final int[] to;

	public KalendariumAdapter(Context context,
			List<HashMap<String, String>> aList, int resource, String[] from,
			int[] to) {
		super(context, aList, resource, from, to);
		this.context = context;
		this.aList = aList;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater kalendariumInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View kalendariumRowView = kalendariumInflater.inflate(
				R.layout.listview_walor_kalendarium, parent, false);

		// set kalendarium view

		String wydarzenie = aList.get(position).get("wydarzenie");
		TextView textView = (TextView) kalendariumRowView
				.findViewById(R.id.kalWydarzenie);
		textView.setText(wydarzenie);

		String data = aList.get(position).get("data");
		TextView dataText = (TextView) kalendariumRowView
				.findViewById(R.id.kalData);
		dataText.setText(data);

		// sprawdzić czy data wydarzenia nie jest datą przeszłą
		// jeżeli jest to ustawić szary kolor tekstu

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// If parsing fails, sdfData stays at the current time, so the row compares equal to today
		// and is not greyed.
		Date sdfData = new Date();

		try {
			sdfData = sdf.parse(data);
		} catch (ParseException e) {

			e.printStackTrace();
		}

		Date currentData = new Date();

		// Both sides are formatted as yyyy-MM-dd, so string order matches date order and the time
		// of day is ignored; yesterday's event compares lower and is greyed, while today's
		// compares equal and keeps its colour.
		if (sdf.format(currentData).compareTo(sdf.format(sdfData)) > 0) {
			textView.setTextColor(Color.parseColor("#808080"));
		}

		return kalendariumRowView;
	}

}
