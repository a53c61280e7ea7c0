/*
 * Activity that only shows the test_notification_r layout when created and has no other logic.
 */
package pl.fenrator.myfundpl20;

import android.app.Activity;
import android.os.Bundle;

public class NotificationReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_notification_r);
    }

}
