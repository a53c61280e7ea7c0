/*
 * Hands every list request a fresh WidgetListProvider4x1_notowania made from the application
 * context and the request intent, whose widget id selects the entry to show.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

//WIDGET NOTOWANIA

public class WidgetService4x1_notowania extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	    return new WidgetListProvider4x1_notowania(this.getApplicationContext(), intent);
	}

}
