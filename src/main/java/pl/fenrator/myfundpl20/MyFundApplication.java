package pl.fenrator.myfundpl20;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Sets up what the widgets and services need even without Start: the interface language
 * (AppLanguage.get, apiUrl) and the inactivity logout. It also owns the analytics tracker.
 */
public class MyFundApplication extends Application {
    /** The app's analytics property is not in the sources; the stand-in tracker sends nothing. */
    private static final String TRACKING_ID = "UA-00000000-0";

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        AppLanguage.initialize(this);
        AppLanguage.apply(this);
        IdleLogout.install(this);
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
