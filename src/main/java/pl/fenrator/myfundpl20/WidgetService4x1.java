/*
 * Answers each list request with a new WidgetListProvider4x1 built from the application context
 * and the request intent, which carries the widget id.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService4x1 extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	    return new WidgetListProvider4x1(this.getApplicationContext(), intent);
	}

}
