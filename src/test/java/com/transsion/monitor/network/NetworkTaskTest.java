/*
 * Drives NetworkTask directly: a single report, the main-thread guard on executeTask, and whole
 * rounds on a background thread whose pulled config turns probing off. Tracked events are read
 * back from Robolectric's log under the analytics tag.
 */
package com.transsion.monitor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.transsion.core.CoreUtil;
import com.transsion.monitor.network.config.ConfigClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    private NetworkTask task;

    @Before
    public void setUp() {
        // CoreUtil holds the application context that the helpers read; it must be set before the
        // task is built.
        CoreUtil.init(RuntimeEnvironment.getApplication());
        task = new NetworkTask(new ConfigClient(new OkHttpClient()));
    }

    /**
     * The analytics stand-in's log lines for the event that the monitor reports.
     */
    public static List<String> trackedEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AthenaAnalytics")) {
            // Keeps only lines that start with the event name and a space, which drops other lines
            // under the tag such as init.
            if (item.msg.startsWith("network_null_monitor_ep ")) events.add(item.msg);
        }
        return events;
    }

    @Test
    public void reportTracksEachAcceptedRecord() {
        // Two responses, because the refused record below still makes its request.
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setBody("hello"));
        String url = server.url("/page").toString();

        task.reportNetworkEvent("task-1", url, 1, "127.0.0.1");
        List<String> events = trackedEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("task_id=task-1 url=" + url + " real_url=" + url));
        // resp_size=5 is the byte length of the body hello.
        assertTrue(events.get(0), events.get(0).contains("resp_code=200 resp_size=5"));

        // a record without a task id is refused by toTrackData, so nothing more is tracked
        task.reportNetworkEvent("", url, 1, "127.0.0.1");
        // The second report fetched the page, yet no second event appears.
        assertEquals(2, server.getRequestCount());
        assertEquals(1, trackedEvents().size());
    }

    @Test
    public void executeTaskRefusesTheMainThread() {
        // The test thread is Robolectric's main thread, so executeTask throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> task.executeTask());
    }

    @Test
    public void configThatStopsOrSamplesNoNumberProbesNothing() throws Exception {
        System.setProperty("monitor.config.url", server.url("/logconf/v1/networkqualityconf").toString());
        try {
            String list = "\"checkIpUrl\":\"" + server.url("/checkip") + "\",\"list\":[{\"url\":\"" + server.url("/page") + "\",\"type\":1}]";
            // With start 0 the round fetches the config and probes nothing, so the count is one.
            runRoundWithConfig("{\"start\":0,\"time\":0,\"ver\":1,\"probability\":{\"default\":\"0,99\"}," + list + "}");
            assertEquals(1, server.getRequestCount());
            // time 0 keeps the next pull due at once, so this round fetches again; with start 1
            // and a default range of 100,200 it still probes nothing.
            runRoundWithConfig("{\"start\":1,\"time\":0,\"ver\":2,\"probability\":{\"default\":\"100,200\"}," + list + "}");
            assertEquals(2, server.getRequestCount());
            assertTrue(trackedEvents().isEmpty());
        } finally {
            System.clearProperty("monitor.config.url");
        }
    }

    /**
     * One round on a background thread, as Monitor runs it, pulling the given config. Spare
     * responses keep a round that wrongly goes on to probe from waiting on the server.
     */
    private void runRoundWithConfig(String config) throws InterruptedException {
        server.enqueue(new MockResponse().setBody(config));
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse());
        // A new thread, since executeTask refuses the main one; refreshConfig comes first so the
        // round uses the config just pulled.
        Thread round = new Thread(() -> {
            task.refreshConfig();
            task.executeTask();
        });
        round.start();
        // Waiting here makes every request of the round finish before the counts are read.
        round.join();
    }
}
