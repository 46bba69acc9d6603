/*
 * Tells a caller whether it is off the main thread, by comparing the current thread with the main
 * looper's thread.
 */
package com.transsion.monitor.util;

import android.os.Looper;

public class ThreadUtils {

    /**
     * True unless the caller runs on the main looper's thread.
     */
    public static boolean isBackgroundThread() {
        return Looper.getMainLooper().getThread() != Thread.currentThread();
    }

}
