/*
 * A runnable example rather than a check: it asserts nothing and only drives one probe round so
 * its log output can be read.
 */
package com.transsion.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The library's start, with Robolectric as the host app: ExampleApp calls Monitor.init as an app
 * would, and the round runs once Robolectric's clock has passed the ten minutes. Run it through the
 * README's start command, which also starts the stand-in config server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MonitorExample.ExampleApp.class)
public class MonitorExample {

    public static class ExampleApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            Monitor.init(this);
        }
    }

    @Test
    public void run() {
        // Prints Robolectric's captured log lines, the tracked events among them, to standard
        // output as they are written.
        ShadowLog.stream = System.out;
        // Moves Robolectric's clock, not real time, so the ten-minute wait passes at once.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        idleMonitorThread();
    }

    /**
     * Runs what is due on the "Monitor" thread and returns when the probe round has ended.
     */
    static void idleMonitorThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Finds the looper by its thread's name, so this depends on the monitor naming its
            // thread Monitor.
            if ("Monitor".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
    }
}
