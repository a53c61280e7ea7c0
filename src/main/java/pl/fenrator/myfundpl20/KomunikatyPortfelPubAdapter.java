/*
 * Renders announcement rows with their instrument name from the listview_portfel_pub_komunikaty
 * layout. Each item is a map keyed "tytul", "link", "data" and "tickerName". getView inflates that
 * layout per row, fills komTicker with the ticker name, and shows the title in komTyp as an HTML
 * anchor to the link, tappable via LinkMovementMethod. The date goes into komData.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class KomunikatyPortfelPubAdapter extends SimpleAdapter {

	private final Context context;
	private final List<HashMap<String, String>> aList;
	private final String[] from;
	private final int[] to;
    private final int resource;

	public KomunikatyPortfelPubAdapter(Context context, List<HashMap<String, String>> aList, int resource,
			String[] from, int[] to) {
		super(context, aList, resource, from, to);
		this.context = context;
		this.aList = aList;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Create inflater 
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
		// 2. Get rowView from inflater
		View rowView = inflater.inflate(R.layout.listview_portfel_pub_komunikaty, parent, false);
 
		String nazwa = aList.get(position).get("tytul");
		String link = aList.get(position).get("link");
		String tickerName = aList.get(position).get("tickerName");
		
		TextView tvTicker = (TextView) rowView.findViewById(R.id.komTicker);
		tvTicker.setText(tickerName);
		
		TextView tv = (TextView) rowView.findViewById(R.id.komTyp);
		// Title "Raport" with link "u" becomes <a href="u">Raport</a> and a trailing space;
		// neither value is escaped before use.
		tv.setText(Html.fromHtml("<a href=\""+link+"\">"+nazwa +"</a> "));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		String zmiana1D = aList.get(position).get("data");
		
		TextView tvZm = (TextView) rowView.findViewById(R.id.komData);
		tvZm.setText(zmiana1D);
			
		return rowView;
	}	
}
