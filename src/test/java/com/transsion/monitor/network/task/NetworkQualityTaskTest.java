package com.transsion.monitor.network.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.transsion.core.CoreUtil;
import com.transsion.monitor.network.model.NetworkRecord;
import com.transsion.monitor.network.model.ProbeRequest;
import com.transsion.monitor.network.model.ProbeResult;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkQualityTaskTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void probeRecordsTheResponseAndRunsOnce() {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        server.enqueue(new MockResponse().setBody("hello"));
        String url = server.url("/page").toString();
        NetworkQualityTask task = new NetworkQualityTask(new ProbeRequest("task-1", url, 1, "127.0.0.1"));

        List<NetworkRecord> records = ((ProbeResult) task.execute()).getRequest().getModels();

        assertEquals(1, records.size());
        String record = records.get(0).toString();
        assertTrue(record, record.contains("url=" + url + ", realUrl =" + url));
        assertTrue(record, record.contains("responseCode=200,"));
        assertTrue(record, record.contains("responseSize=5,"));
        assertTrue(record, record.contains("clientIp=127.0.0.1,"));
        assertFalse(record, record.contains("requestTotalTime=-1,"));
        assertFalse(record, record.contains("dnsTime=-1,"));
        assertFalse(record, record.contains("connectTime=-1,"));
        try {
            task.execute();
            fail("a second execute() must throw");
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, server.getRequestCount());
    }
}
