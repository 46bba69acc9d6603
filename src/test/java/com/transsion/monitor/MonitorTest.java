/*
 * Checks Monitor.init end to end against a mock server: the config URL is redirected through the
 * monitor.config.url system property, the fake clock is moved to the ten-minute mark, and the
 * events logged under the analytics tag are read back. It also checks that init rejects a null
 * context.
 */
package com.transsion.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.transsion.monitor.network.NetworkTaskTest;

import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() {
        // Clears the override so later tests don't point at this test's server, which the rule
        // shuts down.
        System.clearProperty("monitor.config.url");
    }

    @Test
    public void initProbesTheListedUrlsOfTypeOneAndTwoTenMinutesLater() {
        // Lists one entry each of types 1, 2 and 3; only the first two may be probed, in list
        // order.
        final String config = "{\"start\":1,\"time\":60,\"ver\":1,\"probability\":{\"default\":\"0,99\"},"
                + "\"checkIpUrl\":\"" + server.url("/checkip") + "\",\"list\":["
                + "{\"url\":\"" + server.url("/page") + "\",\"type\":1},"
                + "{\"url\":\"" + server.url("/missing") + "\",\"type\":2},"
                + "{\"url\":\"" + server.url("/skipped") + "\",\"type\":3}]}";
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Answers by path, since the monitor decides the order of the config, IP-check and
                // probe requests.
                switch (request.getPath()) {
                    case "/logconf/v1/networkqualityconf": return new MockResponse().setBody(config);
                    case "/checkip": return new MockResponse().setBody("127.0.0.1\n");
                    case "/missing": return new MockResponse().setResponseCode(404);
                    default: return new MockResponse().setBody("hello");
                }
            }
        });
        System.setProperty("monitor.config.url", server.url("/logconf/v1/networkqualityconf").toString());

        Monitor.init(RuntimeEnvironment.getApplication());
        // One millisecond short of the mark, nothing may run yet, not even the config pull.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10).minusMillis(1));
        MonitorExample.idleMonitorThread();
        assertEquals(0, server.getRequestCount());
        assertTrue(NetworkTaskTest.trackedEvents().isEmpty());

        // The final millisecond makes the round due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        MonitorExample.idleMonitorThread();
        List<String> events = NetworkTaskTest.trackedEvents();
        assertEquals(events.toString(), 2, events.size());
        assertTrue(events.get(0), events.get(0).contains(" url=" + server.url("/page") + " "));
        assertTrue(events.get(0), events.get(0).contains(" resp_code=200 "));
        assertTrue(events.get(1), events.get(1).contains(" url=" + server.url("/missing") + " "));
        assertTrue(events.get(1), events.get(1).contains(" resp_code=404 "));
        // The IP check answered with a trailing newline, yet the event holds the bare address.
        assertTrue(events.get(1), events.get(1).contains(" client_ip=127.0.0.1 "));
        assertEquals(4, server.getRequestCount()); // the config, the IP check and the two probes
    }

    @Test
    public void initNeedsAContext() {
        // Passing null fails at once with NullPointerException rather than being ignored.
        assertThrows(NullPointerException.class, () -> Monitor.init(null));
    }
}
