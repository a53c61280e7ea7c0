/*
 * A wakeful broadcast receiver whose onReceive override performs no work on any received intent.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
}
}
