/*
 * Binds portfolio-wide calendar rows, each showing a ticker name, the event text and its date,
 * taken from the fixed map keys "tickerName", "wydarzenie" and "data". A new row view is inflated
 * on every getView call.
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

public class KalendariumPortfelAdapter extends SimpleAdapter {

	private final Context context;
	private final int resource;
	private final List<HashMap<String, String>> aList;
	private final String[] from;
	private final int[] to;

	public KalendariumPortfelAdapter(Context context,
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
		LayoutInflater roputieInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View listItemView = roputieInflater.inflate(
				R.layout.listview_portfel_kalendarium, parent, false);

		// The keys must match the maps the caller builds; a missing key yields null, which is set
		// as the text.
		String wydarzenie = aList.get(position).get("wydarzenie");
		String ticker = aList.get(position).get("tickerName");

		TextView textView = (TextView) listItemView
				.findViewById(R.id.kalTicker);
		textView.setText(ticker);

		// The same TextView variable is reused for the second field after the ticker name has been
		// set.
		textView = (TextView) listItemView.findViewById(R.id.kalWydarzenie);
		textView.setText(wydarzenie);

		String data = aList.get(position).get("data");
		TextView dataText = (TextView) listItemView
				.findViewById(R.id.kalData);
		dataText.setText(data);

		return listItemView;
	}

}
