/*
 * Checks that ConfigClient stores a pulled config, sends its version back as a ver header, treats
 * a {} reply as no change and counts empty or failed replies as failed pulls.
 */
package com.transsion.monitor.network.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.transsion.core.CoreUtil;
import com.transsion.monitor.network.model.NetConfig;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigClientTest {

    /**
     * time is given in minutes; the client stores it as milliseconds.
     */
    private static final String CONFIG = "{\"list\":[{\"url\":\"http://localhost/index.html\",\"type\":1}],"
            + "\"probability\":{\"default\":\"0,99\"},\"start\":1,\"time\":30,"
            + "\"checkIpUrl\":\"http://localhost/checkip\",\"ver\":7}";

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        System.setProperty("monitor.config.url", server.url("/logconf/v1/networkqualityconf").toString());
    }

    @After
    public void tearDown() {
        System.clearProperty("monitor.config.url");
    }

    /**
     * A new client that reads what earlier clients stored, so assertions see persisted state, not
     * one client's memory.
     */
    private static ConfigClient loadedClient() {
        ConfigClient client = new ConfigClient(new OkHttpClient());
        client.loadStoredConfig();
        return client;
    }

    /**
     * nextPullTime is read back from the config's JSON form.
     */
    private static long nextPullTime(NetConfig config) throws Exception {
        return new JSONObject(config.toJson()).getLong("nextPullTime");
    }

    @Test
    public void pulledConfigIsStoredAndUnchangedOneOnlyMovesTheNextPull() throws Exception {
        server.enqueue(new MockResponse().setBody(CONFIG));
        long before = System.currentTimeMillis();
        loadedClient().fetchConfig();
        assertEquals("/logconf/v1/networkqualityconf", server.takeRequest().getPath());

        ConfigClient client = loadedClient();
        NetConfig config = client.getConfig();
        assertEquals(7, config.getVer());
        assertEquals(1, config.getStart());
        // 30 minutes is 30 × 60000 = 1,800,000 ms.
        assertEquals(30 * 60000L, config.getTime());
        assertEquals("http://localhost/checkip", config.getCheckIpUrl());
        assertEquals(1, config.getList().length());
        long nextPull = nextPullTime(config);
        // The next pull is the pull time plus 1,800,000, so it lies between the two clock reads
        // each moved by that much.
        assertTrue(nextPull >= before + 30 * 60000L && nextPull <= System.currentTimeMillis() + 30 * 60000L);

        // The pause makes the second pull's time strictly later, so the moved next pull can be
        // told from the first.
        Thread.sleep(5);
        server.enqueue(new MockResponse().setBody("{}"));
        client.fetchConfig();
        // The client sends its stored ver, 7, as a header.
        assertEquals("7", server.takeRequest().getHeader("ver"));

        config = loadedClient().getConfig();
        assertEquals(7, config.getVer());
        assertEquals(30 * 60000L, config.getTime());
        // The {} reply kept ver and time and only moved the next pull.
        assertTrue(nextPullTime(config) > nextPull);
    }

    @Test
    public void emptyBodyOrErrorStatusCountsAFailedPull() {
        ConfigClient client = loadedClient();
        // Nothing is stored yet, so the client sends ver 0; an empty body counts one failure.
        assertEquals("0", sendAndTakeVer(client, new MockResponse().setBody("")));
        assertEquals(1, loadedClient().getConfig().getPullFailTimes());
        // A 500 counts as failed and its body is not applied, so ver stays 0.
        sendAndTakeVer(client, new MockResponse().setResponseCode(500).setBody(CONFIG));
        assertEquals(2, loadedClient().getConfig().getPullFailTimes());
        assertEquals(0, loadedClient().getConfig().getVer());
    }

    private String sendAndTakeVer(ConfigClient client, MockResponse response) {
        server.enqueue(response);
        client.fetchConfig();
        try {
            return server.takeRequest().getHeader("ver");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
