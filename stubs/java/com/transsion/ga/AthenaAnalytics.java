// Stand-in for the analytics SDK (com.transsion.ga), which can't be had: nothing is sent anywhere.
// Each tracked event becomes one android.util.Log line, so a run shows what would be reported.
package com.transsion.ga;

import android.content.Context;
import android.util.Log;

import com.transsion.athena.data.TrackData;

public class AthenaAnalytics {

    private static final String TAG = "AthenaAnalytics";

    private AthenaAnalytics() {
    }

    public static void init(Context context, String channel, int appId, boolean debug) {
        Log.d(TAG, "init appId=" + appId);
    }

    public static AthenaAnalytics getInstance(int tid) {
        return new AthenaAnalytics();
    }

    /**
     * Writes the event name, the id and each key=value of the data, in the order they were added.
     */
    public void track(String event, TrackData data, int tid) {
        Log.i(TAG, event + " tid=" + tid + " " + data);
    }
}
