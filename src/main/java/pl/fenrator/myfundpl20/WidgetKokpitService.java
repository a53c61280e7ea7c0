/*
 * Gives each widget list a WidgetKokpitListProvider built on the application context.
 */
package pl.fenrator.myfundpl20;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetKokpitService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetKokpitListProvider(getApplicationContext(), intent);
    }
}
