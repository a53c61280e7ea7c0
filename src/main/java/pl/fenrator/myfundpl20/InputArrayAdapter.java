/*
 * ArrayAdapter that passes every row and drop-down row it returns through
 * IdleLogout.watchInputView, so touches and accessibility clicks on list or spinner items count as
 * user activity and are consumed once the session has expired. Recycled views are handled again on
 * each call, which replaces their listeners rather than adding more.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

class InputArrayAdapter<T> extends ArrayAdapter<T> {

    InputArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    InputArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    InputArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return IdleLogout.watchInputView(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return IdleLogout.watchInputView(super.getDropDownView(position, convertView, parent));
    }
}
