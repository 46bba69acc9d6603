/*
 * Checks NetConfig's pull schedule, with its retry budget and window restart, and its per-key
 * sample ranges.
 */
package com.transsion.monitor.network.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetConfigTest {

    private static final long SIX_HOURS = 6 * 60 * 60 * 1000L; // a retry budget of 16 failed pulls

    private static NetConfig scheduled(long nextPullTime, int pullFailTimes) {
        // Builds a config through fromJson with a six-hour interval, maxRetryTimes -1 and the
        // given schedule.
        return NetConfig.fromJson("{\"start\":1,\"time\":" + SIX_HOURS + ",\"ver\":1,\"nextPullTime\":" + nextPullTime
                + ",\"maxRetryTimes\":-1,\"pullFailTimes\":" + pullFailTimes + "}");
    }

    @Test
    public void shouldPull() throws Exception {
        long now = System.currentTimeMillis();
        assertTrue("never pulled", new NetConfig().shouldPull());
        // Due one second ago with 15 failures: still under the 16 allowed.
        assertTrue("due, within the retry budget", scheduled(now - 1000, 15).shouldPull());
        assertFalse("due, budget spent", scheduled(now - 1000, 16).shouldPull());
        assertFalse("not yet due", scheduled(now + 1000, 0).shouldPull());

        // Six hours overdue with the budget spent, shouldPull still says yes and restarts the
        // window, which toJson then shows.
        NetConfig late = scheduled(now - SIX_HOURS, 16);
        assertTrue("a full interval past", late.shouldPull());
        JSONObject stored = new JSONObject(late.toJson());
        assertTrue("the window restarts now", stored.getLong("nextPullTime") >= now);
        // The restart also zeroes the failure count.
        assertEquals(0, stored.getInt("pullFailTimes"));
    }

    @Test
    public void getSampleRange() throws Exception {
        NetConfig config = new NetConfig();
        config.setProbability(new JSONObject("{\"460\":\"10,20\",\"default\":\"0,99\"}"));
        assertEquals(new Pair<>(10, 20), config.getSampleRange("460"));
        // A key with no entry falls back to default.
        assertEquals(new Pair<>(0, 99), config.getSampleRange("404"));

        // A range not split by a comma gives null rather than throwing.
        config.setProbability(new JSONObject("{\"default\":\"10-20\"}"));
        assertNull(config.getSampleRange("404"));
    }
}
