/*
 * Renders announcement rows for a list whose items are maps keyed "tytul", "link" and "data".
 * getView inflates the listview_portfel_komunikaty layout for each row. It shows the title as an
 * HTML anchor to the link, made tappable by LinkMovementMethod, with the date in komData.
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

public class KomunikatyAdapter extends SimpleAdapter {

	private final Context context;
	private final List<HashMap<String, String>> aList;
	private final String[] from;
	private final int[] to;
    private final int resource;

	public KomunikatyAdapter(Context context, List<HashMap<String, String>> aList, int resource,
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
		View rowView = inflater.inflate(R.layout.listview_portfel_komunikaty, parent, false);
 
		String nazwa = aList.get(position).get("tytul");
		String link = aList.get(position).get("link");
		
		TextView tv = (TextView) rowView.findViewById(R.id.komTyp);
		// A title "Raport" with link "u" yields the markup <a href="u">Raport</a> followed by a
		// space; both values are inserted as they are.
		tv.setText(Html.fromHtml("<a href=\""+link+"\">"+nazwa +"</a> "));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		String zmiana1D = aList.get(position).get("data");
		
		TextView tvZm = (TextView) rowView.findViewById(R.id.komData);
		tvZm.setText(zmiana1D);
			
		return rowView;
	}	
}
