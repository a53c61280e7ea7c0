/*
 * Renders a list of string maps as rows of the listview_walor_sygnaly layout, each row showing the
 * map's wskaznik, typ, data, prog and wartosc values. typ becomes a colored buy or sell label. The
 * constructor hands everything to SimpleAdapter, which still supplies the row count, while getView
 * does its own binding.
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

public class SygnalyAdapter extends SimpleAdapter {
 
  private final Context context;
  private final List<HashMap<String, String>> aList;
  private final int resource;
  private final String[] from;
  private final int[] to;
 
  public SygnalyAdapter
    (Context context, 
     List<HashMap<String, String>> aList, 
     int resource, 
     String[] from, 
     int[] to) 
  {
    super(context, aList, resource, from, to);
    this.context = context;
    this.aList = aList;
    this.resource = resource;
    this.from = from;
    this.to = to;
  }
 
  @Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		
	  // Each call inflates a new row, so nothing from an earlier row can carry over.
	  LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  View rowView = inflater.inflate(R.layout.listview_walor_sygnaly, parent, false);	  
	  
	  String text = aList.get(position).get("wskaznik");
	  TextView textFieldName = (TextView) rowView.findViewById( R.id.sygNazwa );    
	  textFieldName.setText(text);

	  
	  text = aList.get(position).get("typ");
	  TextView textFieldTyp = (TextView) rowView.findViewById( R.id.sygTyp );
	  // Only the exact value "K" yields Kupuj in green; any other value, including an empty
	  // string, yields Sprzedaj in red. Each map must contain typ, since equals is called on it.
	  if (text .equals("K"))
	  {
		 textFieldTyp.setText("Kupuj");
		 textFieldTyp.setTextColor(context.getResources().getColor(R.color.green));
	  } else
	  {
		 textFieldTyp.setText("Sprzedaj");
		 textFieldTyp.setTextColor(context.getResources().getColor(R.color.red));
	  }
	  
	  text = aList.get(position).get("data");
	  textFieldTyp = (TextView) rowView.findViewById( R.id.sygData );
	  textFieldTyp.setText(text);

	  text = aList.get(position).get("prog");
	  textFieldTyp = (TextView) rowView.findViewById( R.id.sygProg );
	  textFieldTyp.setText(text);

	  
	  text = aList.get(position).get("wartosc");
	  textFieldTyp = (TextView) rowView.findViewById( R.id.sygWartosc );
	  textFieldTyp.setText(text);
	  
	  return rowView;
		
	}   // END OF  public View getView

}
