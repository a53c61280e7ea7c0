package pl.fenrator.myfundpl20;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Analyses list rows. They use the video row of DNARynkowAdapter (title, description, date,
 * thumbnail from "image"); the line under the title shows author, source and instrument.
 */
public class AnalizyAdapter extends DNARynkowAdapter {
	private final List<HashMap<String, String>> aList;

	public AnalizyAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.aList = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = super.getView(position, convertView, parent);
		HashMap<String, String> analiza = aList.get(position);
		((TextView) rowView.findViewById(R.id.playListTitleVideo)).setText(
				analiza.get("author") + " · " + analiza.get("source") + " · " + analiza.get("ticker"));
		return rowView;
	}
}
