/*
 * Renders alert rows for a list from maps of string keys, filling its own listview_alerty layout
 * instead of using SimpleAdapter's from/to binding. Each row shows name, threshold, current value,
 * type, date added, description and on/off state, and colours it by whether and when the alert was
 * triggered. setLastAlertVisit supplies the last-visit timestamps that decide which rows get the
 * highlighted background, so it should be called before rows are drawn.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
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

public class AlertyAdapter extends SimpleAdapter {
    private final Context context;
    /**
     * Each map must hold the keys "nazwa", "wartoscAlertu", "wartoscAktualna", "typ", "dataAdd",
     * "opis" and "aktywny"; a missing "opis", "aktywny" or "dataAdd" value makes getView throw on
     * equals.
     */
    private final List<HashMap<String, String>> aList;
    private final int resource;
    private final String [] from;
    private final int[] to;
    private String lastVisitFromAlert ="";
    private String lastVisitAlerty = "";

    public AlertyAdapter(Context context, List<HashMap<String, String>> aList, int resource, String[] from, int[] to) {
        super(context,aList,resource, from, to);
        this.context = context;
        this.aList = aList;
        this.resource = resource;
        this.from = from;
        this.to = to;
    }

    // Your custom UI ListItem
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create a new view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused.
        View rowView = inflater.inflate(R.layout.listview_alerty, parent, false);

        TextView txt0 = (TextView) rowView.findViewById(R.id.alertNazwa);
        txt0.setText(aList.get(position).get("nazwa"));
        TextView txt1 = (TextView) rowView.findViewById(R.id.alertProg);
        txt1.setText(aList.get(position).get("wartoscAlertu"));
        TextView txt2 = (TextView) rowView.findViewById(R.id.alertWartosc);
        txt2.setText(aList.get(position).get("wartoscAktualna"));
        TextView txt3 = (TextView) rowView.findViewById(R.id.alertTyp);
        txt3.setText(aList.get(position).get("typ"));
        TextView txt4 = (TextView) rowView.findViewById(R.id.alertData);
        txt4.setText(aList.get(position).get("dataAdd"));
        TextView txt5 = (TextView) rowView.findViewById(R.id.alertOpis);
        txt5.setText(aList.get(position).get("opis"));
        if(aList.get(position).get("opis").equals("")) {
            // An empty description gets zero height so it takes no space in the row.
            txt5.setHeight(0);
        }
        //aktywny
            String isActive="Wyłączony";
            if(aList.get(position).get("aktywny").equals("Tak")) isActive="Włączony";
        TextView txt6 = (TextView) rowView.findViewById(R.id.alertOnOff);
        txt6.setText(isActive);

        // Active alerts ("Tak") show green; inactive ones turn red only when "dataAdd" is empty,
        // and otherwise keep the layout's colour.
        if(aList.get(position).get("aktywny").equals("Tak")) {
            txt6.setTextColor(context.getResources().getColor(R.color.green));
        }
        else {

            if(aList.get(position).get("dataAdd").equals("")) {
                txt6.setTextColor(context.getResources().getColor(R.color.red));
            }
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        Date dateLastVisit = new Date();
        // An empty or unparsable "dataAdd" leaves date at the current time.
        if(!aList.get(position).get("dataAdd").equals("")) {
            try {
                date = formatter.parse(aList.get(position).get("dataAdd"));
            } catch (ParseException e) {}
        }

        // The timestamp from an opened alert takes precedence; the general last-visit value is
        // used only when that one is empty.
        if(!lastVisitFromAlert.equals("")) {

            try {
                dateLastVisit = formatter.parse(lastVisitFromAlert );
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                // If this string is empty or unparsable the parse fails and dateLastVisit stays at
                // the current time, so only alerts dated in the future would be highlighted.
                dateLastVisit = formatter.parse(lastVisitAlerty );
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        // Example: last visit "… 10:00:00" and dataAdd "… 10:15:00" on the same day gives the
        // highlighted background; dataAdd "… 09:00:00" does not.
        if(date.after(dateLastVisit) && !aList.get(position).get("dataAdd").equals("")) {

            rowView.setBackgroundColor(context.getResources().getColor(R.color.red_alert_bg));
        }



        // A non-empty "dataAdd" marks the alert as triggered, so its name and current value are
        // shown in red.
        if(!aList.get(position).get("dataAdd").equals("")) {

            txt0.setTextColor(context.getResources().getColor(R.color.red));
            txt2.setTextColor(context.getResources().getColor(R.color.red));
        }
        return rowView;
    }
    /**
     * Sets both timestamps in "yyyy-MM-dd HH:mm:ss" form; the first one, when non-empty, overrides
     * the second in getView.
     */
    public void setLastAlertVisit(String aFrom,String aAlerty)
    {
        lastVisitFromAlert = aFrom;
        lastVisitAlerty = aAlerty;
    }
}
