/*
 * Serves the list of a 4x4 widget by returning a WidgetListProvider4x4 as the RemoteViewsFactory
 * that fills its rows.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService4x4 extends RemoteViewsService {
		@Override
		public RemoteViewsFactory onGetViewFactory(Intent intent) {
			int mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
		            AppWidgetManager.INVALID_APPWIDGET_ID);

			// Each bind gets its own factory, made from the application context and the intent.
			return new WidgetListProvider4x4(this.getApplicationContext(), intent);
		}
}
