/*
 * Stores a sort type and order per screen scope in the app's private settings file, under
 * ui_sort.<scope>.type and ui_sort.<scope>.order keys. Null or blank scopes share the "default"
 * slot.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class UiSortPreferences {
    private static final String KEY_PREFIX = "ui_sort.";

    private UiSortPreferences() {
    }

    public static String[] restore(Context context, String scope, String defaultType, String defaultOrder) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.fenrator.android.MySettingFile",
                Context.MODE_PRIVATE
        );
        String key = KEY_PREFIX + normalizeScope(scope);
        String type = preferences.getString(key + ".type", defaultType);
        String order = preferences.getString(key + ".order", defaultOrder);
        if (type == null || type.trim().isEmpty()) {
            type = defaultType;
        }
        // Only "asc" and "desc" are accepted; any other stored order falls back to defaultOrder,
        // while the type is kept unless it is blank.
        if (!"asc".equals(order) && !"desc".equals(order)) {
            order = defaultOrder;
        }
        return new String[]{type, order};
    }

    public static void save(Context context, String scope, String type, String order) {
        String key = KEY_PREFIX + normalizeScope(scope);
        // save writes values as given with no validation; restore does the checking.
        context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE)
                .edit()
                .putString(key + ".type", type)
                .putString(key + ".order", order)
                .apply();
        // Saving the "kokpit" scope also sends a sort broadcast to WidgetKokpit.
        if ("kokpit".equals(normalizeScope(scope))) {
            Intent intent = new Intent(context, WidgetKokpit.class);
            intent.setAction("pl.fenrator.myfundpl20.SORT_WIDGET_KOKPIT");
            context.sendBroadcast(intent);
        }
    }

    private static String normalizeScope(String scope) {
        return scope == null || scope.trim().isEmpty() ? "default" : scope.trim();
    }
}
