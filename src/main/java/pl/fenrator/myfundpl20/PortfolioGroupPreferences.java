/*
 * Saves and loads a PortfolioGroupState's group order and collapsed set in a private preferences
 * file. Keys are prefixed with the given profile key, so each scope keeps its own layout.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

final class PortfolioGroupPreferences {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("portfolio_group_view", Context.MODE_PRIVATE);
    }

    static void restore(Context context, String profileKey, PortfolioGroupState state) {
        SharedPreferences preferences = preferences(context);
        List<String> order = new ArrayList<>();
        try {
            // The order is stored as a JSON array string. If parsing fails, an empty list is used,
            // and restore then appends every known group in its default order.
            JSONArray values = new JSONArray(preferences.getString(profileKey + ":order", "[]"));
            for (int i = 0; i < values.length(); i++) order.add(values.getString(i));
        } catch (Exception ignored) {
            order.clear();
        }
        state.restore(order, preferences.getStringSet(profileKey + ":collapsed", Collections.<String>emptySet()));
    }

    static void save(Context context, String profileKey, PortfolioGroupState state) {
        JSONArray array = new JSONArray();
        for (String key : state.order()) array.put(key);
        // apply writes asynchronously. collapsed() returns a copy, so the stored set is not the
        // state's live set.
        preferences(context).edit()
                .putString(profileKey + ":order", array.toString())
                .putStringSet(profileKey + ":collapsed", state.collapsed())
                .apply();
    }
}
