// Stand-in for Google Analytics v4 Tracker: keeps the screen name and the last hit, sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private String mScreenName;
    private Map<String, String> mLastHit;

    Tracker() { }

    public void setScreenName(String screenName) { mScreenName = screenName; }
    public String getScreenName() { return mScreenName; }

    /** Keeps the hit, with the current screen name under "&cd". */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (mScreenName != null) hit.put("&cd", mScreenName);
        mLastHit = hit;
    }

    public Map<String, String> getLastHit() { return mLastHit; }
}
