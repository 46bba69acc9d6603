/*
 * Makes one plain GET to the request URL on a new OkHttpClient whose NetworkEventListener writes
 * DNS, connect, TLS and response details into the request's records. It then passes the request
 * down the chain. Any exception from the call is ignored, so the later probes run even when the
 * fetch fails.
 */
package com.transsion.monitor.network.probe;

import com.transsion.monitor.MonitorLogger;
import com.transsion.monitor.chain.Chain;
import com.transsion.monitor.chain.Interceptor;
import com.transsion.monitor.chain.MonitorResponse;
import com.transsion.monitor.network.model.ProbeRequest;
import com.transsion.monitor.network.model.ProbeResult;
import com.transsion.monitor.network.task.NetworkEventListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpProbe implements Interceptor {
    @Override
    public MonitorResponse intercept(Chain chain) {
        ProbeRequest request = (ProbeRequest) chain.getRequest();
        Request httpRequest = new Request.Builder()
                .url(request.getUrl())
                .build();

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .eventListener(new NetworkEventListener(request))
                .build();

        MonitorLogger.logger.d("httpRequest "+ httpRequest);

        ProbeResult probeResult;
        try (Response httpResponse = httpClient.newCall(httpRequest).execute()) {

            ResponseBody body = httpResponse.body();
            if (body != null) {
                // The whole body is read so the listener sees responseBodyEnd with the byte count.
                // try-with-resources then closes the response.
                body.source().readByteString();
            }
        } catch (Exception e) {

        } finally {
            // This runs in finally, so the rest of the chain runs whether the call succeeded or
            // threw.
            probeResult = (ProbeResult) chain.proceed(request);
        }

        return probeResult;
    }
}
