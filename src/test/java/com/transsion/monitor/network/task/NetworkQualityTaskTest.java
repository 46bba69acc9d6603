/*
 * Checks one probe task end to end against a mock server, and the ping probe against a local port
 * 80 that stops accepting connects partway through.
 */
package com.transsion.monitor.network.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.transsion.core.CoreUtil;
import com.transsion.monitor.chain.Chain;
import com.transsion.monitor.network.model.NetworkRecord;
import com.transsion.monitor.network.model.ProbeRequest;
import com.transsion.monitor.network.model.ProbeResult;
import com.transsion.monitor.network.probe.PingProbe;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // CoreUtil must hold a context before the task runs.
        CoreUtil.init(RuntimeEnvironment.getApplication());
        server.enqueue(new MockResponse().setBody("hello"));
        String url = server.url("/page").toString();
        NetworkQualityTask task = new NetworkQualityTask(new ProbeRequest("task-1", url, 1, "127.0.0.1"));

        // The result carries the request back; its records hold what the probes measured.
        List<NetworkRecord> records = ((ProbeResult) task.execute()).getRequest().getModels();

        assertEquals(1, records.size());
        String record = records.get(0).toString();
        // With no redirect, realUrl equals url.
        assertTrue(record, record.contains("url=" + url + ", realUrl =" + url));
        assertTrue(record, record.contains("responseCode=200,"));
        assertTrue(record, record.contains("responseSize=5,"));
        assertTrue(record, record.contains("clientIp=127.0.0.1,"));
        // Total, DNS and connect times must each be set to something other than -1.
        assertFalse(record, record.contains("requestTotalTime=-1,"));
        assertFalse(record, record.contains("dnsTime=-1,"));
        assertFalse(record, record.contains("connectTime=-1,"));
        try {
            task.execute();
            fail("a second execute() must throw");
        } catch (IllegalStateException expected) {
        }
        // The refused second call made no request, so the server saw only one.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void pingLeavesFailedAttemptsOutOfTheDelay() throws Exception {
        // A backlog of one takes two connects; the third one's SYN is dropped, and its resend a
        // second later finds the port closed, so that attempt fails after about 1000 ms.
        final ServerSocket port80 = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // Half a second in, before the dropped SYN's resend, the port is closed.
                Thread.sleep(500);
                port80.close();
            } catch (Exception ignore) {
            }
        }).start();
        // The ping probe reads the host from the request's record and writes its delay and drop
        // rate back there.
        NetworkRecord record = new NetworkRecord();
        record.setHost("127.0.0.1");
        ProbeRequest request = new ProbeRequest("task-1", "http://127.0.0.1/", 1, "127.0.0.1");
        request.addModel(record);

        // A chain of just the ping probe, started at index 0, run on this request.
        new Chain(Collections.singletonList(new PingProbe(10)), null, request, 0).proceed(request);

        Matcher ping = Pattern.compile("pingDelay=([-.0-9]+), pingDropRate=([-.0-9]+),").matcher(record.toString());
        assertTrue(record.toString(), ping.find());
        // Two connects fit the backlog and eight fail, a drop rate of 0.8 that implies ten
        // attempts.
        assertEquals(0.8f, Float.parseFloat(ping.group(2)), 0.001f);
        float delay = Float.parseFloat(ping.group(1));
        // The two quick local connects set the delay; a failed one's roughly 1000 ms counted in
        // would pass 50.
        assertTrue(record.toString(), delay >= 0 && delay < 50);
    }
}
