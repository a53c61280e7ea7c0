/*
 * Renders list rows from string maps, choosing per row between a divider layout and a position
 * layout by the "rowType" key. Position rows show "nazwa" with an optional "kontoInv" suffix,
 * prices, change and purchase data. Quantity, value and "zysk" are shown only when wartosciIIlosci
 * is "1" and are masked otherwise. Change and profit fields are coloured red or green by the sign
 * of their parsed value.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class PortfelPubAdapter extends SimpleAdapter {

    private final Context context;
    /**
     * Kept so getView can read each whole map, including keys not listed in from and to.
     */
    private final List<HashMap<String, String>> aList;
    private final int resource;
    private final String[] from;
    private final int[] to;
    /**
     * Only the exact value "1" shows quantities and values; any other value shows "***" instead.
     */
    private final String wartosciIIlosci;


    public PortfelPubAdapter(Context context, List<HashMap<String, String>> aList,
                             int resource, String[] from, int[] to, String wartosciIIlosci) {
        super(context, aList, resource, from, to);
        this.context = context;
        this.aList = aList;
        this.resource = resource;
        this.from = from;
        this.to = to;
        this.wartosciIIlosci = wartosciIIlosci;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call and convertView is not reused, so each row gets the
        // layout for its own type.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        // Every map needs a "rowType" key, or equals throws on null; divider rows read only "typ".
        if (aList.get(position).get("rowType").equals("divider")) {
            rowView = inflater.inflate(R.layout.listview_portfel_divider, parent,
                    false);

            TextView tickerTicker = (TextView) rowView
                    .findViewById(R.id.tickerType);
            tickerTicker.setText(aList.get(position).get("typ"));
        } else {

            rowView = inflater.inflate(R.layout.listview_portfel_pub, parent, false);

            String txt = aList.get(position).get("nazwa");
            // A non-empty "kontoInv" is added after a space, e.g. "X" and "Y" give "X Y"; the key
            // must be present, since length() is called on it.
            if (aList.get(position).get("kontoInv").length() != 0)
                txt += " " + aList.get(position).get("kontoInv");

            TextView tickerTicker = (TextView) rowView
                    .findViewById(R.id.tickerTicker);
            tickerTicker.setText(txt);

            TextView tickerIlosc = (TextView) rowView
                    .findViewById(R.id.tickerIlosc);
            TextView tickerWartosc = (TextView) rowView
                    .findViewById(R.id.tickerWartosc);
            TextView tickerZysk = (TextView) rowView
                    .findViewById(R.id.tickerZysk);

            Log.i("wartosciIIlosci", wartosciIIlosci);
            if (wartosciIIlosci.equals("1")) {
                tickerIlosc.setText(aList.get(position).get("liczbaJednostek"));
                tickerWartosc.setText(aList.get(position).get("wartosc"));
                tickerZysk.setText(aList.get(position).get("zysk"));
            } else {
                // Masking covers the text only; the sign of "zysk" still colours the masked field
                // further down.
                tickerIlosc.setText("***");
                tickerWartosc.setText("***");
                tickerZysk.setText("***");
            }

            TextView tickerZmiana = (TextView) rowView
                    .findViewById(R.id.tickerZmiana);

            tickerZmiana.setText(aList.get(position).get("zmiana"));

            TextView tickerClose = (TextView) rowView
                    .findViewById(R.id.tickerClose);

            // Shows "close", two spaces, then "zmianaD".
            tickerClose.setText(aList.get(position).get("close") + "  " +  aList.get(position).get("zmianaD"));

            TextView tickerSrCenaZakup = (TextView) rowView
                    .findViewById(R.id.tickerSrCenaZakup);
            tickerSrCenaZakup.setText(aList.get(position).get("cenaZakupu"));

            TextView tickerData = (TextView) rowView
                    .findViewById(R.id.tickerData);
            tickerData.setText(aList.get(position).get("data"));

            // Double.valueOf throws NumberFormatException on non-numeric text, so "zmianaD",
            // "zysk" and "zmiana" must hold numbers in every position row; a zero leaves the
            // layout's colour.
            if (Double.valueOf(aList.get(position).get("zmianaD")) < 0)
                tickerClose.setTextColor(context.getResources().getColor(
                        R.color.red));
            else if (Double.valueOf(aList.get(position).get("zmianaD")) > 0)
                tickerClose.setTextColor(context.getResources().getColor(
                        R.color.green));

            if (Double.valueOf(aList.get(position).get("zysk")) < 0)
                tickerZysk.setTextColor(context.getResources()
                        .getColor(R.color.red));
            else if (Double.valueOf(aList.get(position).get("zysk")) > 0)
                tickerZysk.setTextColor(context.getResources().getColor(
                        R.color.green));

            // The sign of "zmiana" colours both the value and its procZmiana label.
            if (Double.valueOf(aList.get(position).get("zmiana")) < 0) {
                tickerZmiana.setTextColor(context.getResources().getColor(
                        R.color.red));
                TextView procZmiana = (TextView) rowView
                        .findViewById(R.id.procZmiana);
                procZmiana.setTextColor(context.getResources().getColor(
                        R.color.red));
            } else if (Double.valueOf(aList.get(position).get("zmiana")) > 0) {
                tickerZmiana.setTextColor(context.getResources().getColor(
                        R.color.green));
                TextView procZmiana = (TextView) rowView
                        .findViewById(R.id.procZmiana);
                procZmiana.setTextColor(context.getResources().getColor(
                        R.color.green));
            }

            // The sign of "zmianaD" also colours the procCloseZmiana label, matching the close
            // line above.
            if (Double.valueOf(aList.get(position).get("zmianaD")) < 0) {
                TextView procClose = (TextView) rowView
                        .findViewById(R.id.procCloseZmiana);
                procClose.setTextColor(context.getResources().getColor(
                        R.color.red));
            } else if (Double.valueOf(aList.get(position).get("zmianaD")) > 0) {
                TextView procClose = (TextView) rowView
                        .findViewById(R.id.procCloseZmiana);
                procClose.setTextColor(context.getResources().getColor(
                        R.color.green));
            }
        }
        return rowView;
    }


}
