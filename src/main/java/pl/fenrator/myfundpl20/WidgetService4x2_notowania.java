/*
 * Supplies the list view of the 4x2 quotes widget through a WidgetListProvider4x2_notowania, from
 * which the widget host requests each row's RemoteViews.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService4x2_notowania extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // The whole binding intent goes to the factory, together with the application context.
        return new WidgetListProvider4x2_notowania(this.getApplicationContext(), intent);
    }
}
