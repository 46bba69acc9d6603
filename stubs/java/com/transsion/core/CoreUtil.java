// Stand-in for the maker's core library (com.transsion.core), which no registry serves: only the
// members that the monitor calls, done with Android's own APIs.
package com.transsion.core;

import android.content.Context;

public class CoreUtil {

    private static Context context;

    /**
     * Keeps the application context for the rest of the core stand-ins.
     */
    public static void init(Context context) {
        CoreUtil.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
