/*
 * Binds the list view of a 4x2 widget to a WidgetListProvider4x2, which the widget framework then
 * asks for the list's row views.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService4x2 extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Each call builds a new factory from the application context and the unchanged binding
        // intent.
        return new WidgetListProvider4x2(this.getApplicationContext(), intent);
    }
}
