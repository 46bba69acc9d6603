/*
 * Turns the OkHttp events of one call into NetworkRecords attached to the ProbeRequest. dnsStart
 * opens a record and adds it to the task, closing any record already open. The connect, TLS,
 * header, body and failure events that follow fill in its IP, timings, final URL, host, response
 * code, size or error message. finishRecord stamps the total time and closes it. Events before the
 * first dnsStart or after a close are only logged, so a call that never resolves a name produces
 * no record.
 */
package com.transsion.monitor.network.task;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.transsion.monitor.MonitorLogger;
import com.transsion.monitor.network.model.NetworkRecord;
import com.transsion.monitor.network.model.ProbeRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetworkEventListener extends EventListener {
    /**
     * Base for the elapsed times printed by logEvent.
     */
    private final long createdNanos;
    @NonNull
    private ProbeRequest task;

    /**
     * The record currently being filled; null when none is open.
     */
    private NetworkRecord record;
    /**
     * Wall-clock ms at which the open record began, or -1 when none is open.
     */
    private long recordStartTime = -1;

    /**
     * Each stays -1 until its matching start event has fired.
     */
    private long dnsStartTime = -1;
    private long connectStartTime = -1;
    private long secureStartTime = -1;

    public NetworkEventListener(@NonNull ProbeRequest task) {
        this.task = task;
        createdNanos = System.nanoTime();
    }

    /**
     * Does nothing when no record is open, so later terminal events such as callEnd after
     * connectionReleased finish it only once. Total time runs from dnsStart to now.
     */
    private void finishRecord() {
        if (record == null || recordStartTime == -1) {
            return;
        }
        long requestTotalTime = System.currentTimeMillis() - recordStartTime;
        record.setRequestTotalTime((int) requestTotalTime);

        record = null;
        recordStartTime = -1;
    }

    private void logEvent(String name) {
        long elapsedNanos = System.nanoTime() - createdNanos;
        // Prints seconds since construction with three decimals. For example, 2,345,000,000 ns
        // gives "2.345 callStart".
        MonitorLogger.logger.d(String.format("%.3f %s%n", elapsedNanos / 1000000000d, name));
    }

    @Override
    public void callStart(@NotNull Call call) {
        super.callStart(call);
        logEvent("callStart");
    }

    @Override
    public void dnsStart(@NotNull Call call, @NotNull String domainName) {
        super.dnsStart(call, domainName);
        logEvent("dnsStart" + " domainName " + domainName);

        // A second name lookup in the same call closes the previous record before a new one
        // starts.
        finishRecord();

        String url = call.request().url().toString();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        recordStartTime = System.currentTimeMillis();
        dnsStartTime = recordStartTime;

        record = new NetworkRecord();
        record.setTaskId(task.getTaskId());
        record.setUrl(url);
        record.setRealUrl(url);
        record.setHost(call.request().url().host());
        record.setRequestStartTime(recordStartTime);

        // The record is added to the task as soon as it opens, before any of its timings are
        // known.
        task.addModel(record);
    }

    @Override
    public void dnsEnd(@NotNull Call call, @NotNull String domainName, @NotNull List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        if (record == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (InetAddress inetAddress : inetAddressList) {
            sb.append(inetAddress);
        }
        logEvent("dnsEnd" + " inetAddressList " + sb.toString());

        //dns time
        if (dnsStartTime != -1) {
            long dnsTime = System.currentTimeMillis() - dnsStartTime;
            record.setDnsTime(dnsTime);
        }
    }

    @Override
    public void connectStart(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        if (record == null) {
            return;
        }
        logEvent("connectStart" + " inetSocketAddress " + inetSocketAddress + " proxy " + proxy);
        //connect time
        connectStartTime = System.currentTimeMillis();

        // The IP of the address being connected to, which is overwritten if another route is
        // tried.
        record.setIp(inetSocketAddress.getAddress().getHostAddress());
    }

    @Override
    public void secureConnectStart(@NotNull Call call) {
        super.secureConnectStart(call);
        if (record == null) {
            return;
        }
        logEvent("secureConnectStart");
        //ssl time
        secureStartTime = System.currentTimeMillis();
    }

    @Override
    public void secureConnectEnd(@NotNull Call call, @Nullable Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        if (record == null) {
            return;
        }
        logEvent("secureConnectEnd");
        if (secureStartTime != -1) {
            record.setSslTime(System.currentTimeMillis() - secureStartTime);
        }
    }

    @Override
    public void connectEnd(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        if (record == null) {
            return;
        }
        logEvent("connectEnd " + " inetSocketAddress " + inetSocketAddress);
        if (connectStartTime != -1) {
            record.setConnectTime(System.currentTimeMillis() - connectStartTime);
        }
    }

    @Override
    public void connectFailed(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol, @NotNull IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        if (record == null) {
            return;
        }

        logEvent("connectFailed");

        if (connectStartTime != -1) {
            // A failed connect stores its time and error and closes the record. Later attempts
            // start no new DNS lookup, so their events are ignored.
            record.setConnectTime(System.currentTimeMillis() - connectStartTime);
        }

        record.setErrorInfo(ioe.getMessage());
        finishRecord();
    }

    @Override
    public void connectionAcquired(@NotNull Call call, @NotNull Connection connection) {
        super.connectionAcquired(call, connection);
        logEvent("connectionAcquired" + " connection " + connection);
    }

    @Override
    public void requestHeadersStart(@NotNull Call call) {
        super.requestHeadersStart(call);
        logEvent("requestHeadersStart");
    }

    @Override
    public void requestHeadersEnd(@NotNull Call call, @NotNull Request request) {
        super.requestHeadersEnd(call, request);
        if (record == null) {
            return;
        }
        logEvent("requestHeadersEnd" + " request " + request);
        // The URL actually sent, for example after a redirect, which may differ from the call URL
        // stored at dnsStart.
        record.setRealUrl(request.url().toString());
        record.setHost(request.url().host());
    }

    @Override
    public void requestBodyStart(@NotNull Call call) {
        super.requestBodyStart(call);
        logEvent("requestBodyStart");
    }

    @Override
    public void requestBodyEnd(@NotNull Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        logEvent("requestBodyEnd" + " byteCount " + byteCount);
    }

    @Override
    public void requestFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.requestFailed(call, ioe);
        if (record == null) {
            return;
        }
        logEvent("requestFailed");
        record.setErrorInfo(ioe.getMessage());
        finishRecord();
    }

    @Override
    public void responseHeadersStart(@NotNull Call call) {
        super.responseHeadersStart(call);
        logEvent("responseHeadersStart");
    }

    @Override
    public void responseHeadersEnd(@NotNull Call call, @NotNull Response response) {
        super.responseHeadersEnd(call, response);
        if (record == null) {
            return;
        }
        logEvent("responseHeadersEnd" + " response " + response);
        record.setResponseCode(response.code());
    }

    @Override
    public void responseBodyStart(@NotNull Call call) {
        super.responseBodyStart(call);
        logEvent("responseBodyStart");
    }

    @Override
    public void responseBodyEnd(@NotNull Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        if (record == null) {
            return;
        }
        logEvent("responseBodyEnd" + " byteCount " + byteCount);
        // Size of the response body in bytes, as counted by OkHttp.
        record.setResponseSize(byteCount);
    }

    @Override
    public void responseFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.responseFailed(call, ioe);
        if (record == null) {
            return;
        }
        logEvent("responseFailed");
        record.setErrorInfo(ioe.getMessage());
        finishRecord();
    }

    @Override
    public void connectionReleased(@NotNull Call call, @NotNull Connection connection) {
        super.connectionReleased(call, connection);
        logEvent("connectionReleased");
        // Releasing the connection closes the open record.
        finishRecord();
    }


    @Override
    public void callEnd(@NotNull Call call) {
        super.callEnd(call);
        logEvent("callEnd");
        finishRecord();
    }

    @Override
    public void callFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.callFailed(call, ioe);
        if (record == null) {
            return;
        }
        logEvent("callFailed");
        // Any record still open gets the call's error message before it is closed.
        record.setErrorInfo(ioe.getMessage());
        finishRecord();
    }
}
