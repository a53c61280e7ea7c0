/*
 * Stores the user's manual portfolio order as a JSON array of source keys in private shared
 * preferences. It reads that order back either as a list or as a map from key to 1-based position.
 * save overwrites the whole sequence. getIds drops empty and repeated ids, and it returns an empty
 * list when nothing is stored or the stored text cannot be parsed.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class DashboardPortfolioOrder {

    private static final String PREFERENCE_KEY = "dashboard.portfolio_user_order";

    private DashboardPortfolioOrder() {
    }

    public static void save(Context context, List<String> sourceKeys) {
        JSONArray ordered = new JSONArray();
        // Drops null and empty keys before storing; duplicates are kept here and removed on read.
        for (String key : sourceKeys) {
            if (key != null && !key.isEmpty()) {
                ordered.put(key);
            }
        }
        preferences(context).edit()
                .putString(PREFERENCE_KEY, ordered.toString())
                .apply();
    }

    public static List<String> getIds(Context context) {
        List<String> result = new ArrayList<>();
        String raw = preferences(context).getString(PREFERENCE_KEY, "");
        if (raw.isEmpty()) {
            return result;
        }
        try {
            JSONArray ordered = new JSONArray(raw);
            for (int i = 0; i < ordered.length(); i++) {
                String id = ordered.optString(i, "");
                // The first occurrence wins, so a stored ["a","b","a"] reads back as a, b.
                if (!id.isEmpty() && !result.contains(id)) {
                    result.add(id);
                }
            }
        } catch (Exception ignored) {
            // Stored sequence will be replaced the next time the user saves a manual order.
        }
        return result;
    }

    public static Map<String, Integer> getOrderMap(Context context) {
        Map<String, Integer> result = new LinkedHashMap<>();
        List<String> ids = getIds(context);
        for (int i = 0; i < ids.size(); i++) {
            // Positions start at 1: ids a, b give a→1 and b→2, and the map keeps that order.
            result.put(ids.get(i), i + 1);
        }
        return result;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
    }
}
