/*
 * Gives the widget host a WidgetListProvider4x4_notowania to produce the row views of the 4x4
 * quotes widget's list.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService4x4_notowania extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
	            AppWidgetManager.INVALID_APPWIDGET_ID);

    // A new factory is built from the application context and the received intent on every call.
    return new WidgetListProvider4x4_notowania(this.getApplicationContext(), intent);
}
}
