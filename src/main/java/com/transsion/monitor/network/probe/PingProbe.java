/*
 * Measures latency per record by timing TCP connects to port 80 on the first address resolved for
 * the record's host, pingCount times. The average delay and drop rate are written back to the
 * record. As the last step, it returns a successful ProbeResult itself instead of calling proceed.
 */
package com.transsion.monitor.network.probe;

import com.transsion.monitor.MonitorLogger;
import com.transsion.monitor.chain.Chain;
import com.transsion.monitor.chain.Interceptor;
import com.transsion.monitor.chain.MonitorResponse;
import com.transsion.monitor.network.model.NetworkRecord;
import com.transsion.monitor.network.model.ProbeRequest;
import com.transsion.monitor.network.model.ProbeResult;
import com.transsion.monitor.util.PingResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

public class PingProbe implements Interceptor {
    /**
     * Number of connect attempts per host. It also sizes the delays and failed arrays, so zero
     * gives an empty run.
     */
    private int pingCount;

    public PingProbe(int pingCount) {
        this.pingCount = pingCount;
    }

    @Override
    public MonitorResponse intercept(Chain chain) {
        ProbeRequest request = (ProbeRequest) chain.getRequest();
        List<NetworkRecord> modelList = request.getModels();

        for (NetworkRecord model : modelList) {
            String host = model.getHost();
            PingResult pingResult = ping(host, pingCount);
            MonitorLogger.logger.d("PingResult => " + pingResult.toString());
            int avgTime = pingResult.avgDelay;
            // Error results carry avgDelay -1 or count 0, so the record keeps its old values. With
            // 10 attempts and 2 failed, the drop rate is 2/10 = 0.2.
            if (avgTime >= 0 && pingResult.count > 0) {
                model.setPingDelay(avgTime);
                model.setPingDropRate(((float) pingResult.dropCount) / pingResult.count);
            }
            MonitorLogger.logger.d("Model => " + model.toString());
        }
        return new ProbeResult(request, true);
    }

    private PingResult ping(String host, int count) {
        InetAddress address = null;
        try {
            // Only the first resolved address is tried. A lookup failure returns status -4 with
            // count 0.
            address = InetAddress.getAllByName(host)[0];
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return new PingResult(-4, "", 0, 0, -1, 0, 0);
        }

        String ip = address.getHostAddress();
        InetSocketAddress socketAddress = new InetSocketAddress(ip, 80);

        int avgTime;
        int maxTime = 0;
        // Starts above any real delay so the first successful attempt replaces it.
        int minTime = 1000000;
        int errorCount = 0;
        int successLatestIndex = -1;
        int[] delays = new int[count];
        boolean[] failed = new boolean[count];
        // Each connect may wait up to 20 s. interval paces attempts at least 100 ms apart.
        int timeout = 20000;
        int interval = 100;

        for (int i = 0; i < count; i++) {
            long startTime = System.currentTimeMillis();
            Socket socket = null;
            try {
                try {
                    socket = new Socket();
                    // A successful connect counts as a reply. The socket is closed at once in the
                    // finally block.
                    socket.connect(socketAddress, timeout);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                int errorStatus = -2;
                if (e instanceof SocketTimeoutException) {
                    errorStatus = -3;
                }
                // If the first attempt fails, the whole run is abandoned with -2, or -3 on
                // timeout, and avgDelay -1. Later failures are only counted.
                if (i == 0) {
                    return new PingResult(errorStatus, ip, 0, 0, -1, 1, 1);
                } else {
                    errorCount++;
                    failed[i] = true;
                }
            }

            // Failed later attempts also reach this point. Their time is stored and
            // successLatestIndex still advances, and the failed flag keeps them out of the
            // statistics.
            delays[i] = (int) (System.currentTimeMillis() - startTime);
            successLatestIndex = i;

            // Pads each attempt to 100 ms. A 30 ms connect sleeps 70 ms, while a 0 ms or 150 ms
            // one does not sleep.
            if (interval > delays[i] && delays[i] > 0) {
                try {
                    Thread.sleep(interval - delays[i]);
                } catch (Exception e) {
                }
            }

        }
        // Because every loop pass sets successLatestIndex, this is reached only when count is 0.
        if (successLatestIndex == -1) {
            return new PingResult(-1, ip, 0, 0, -1, 0, 0);
        }


        int totalTime = 0;

        // Failed attempts count as dropped only; their times stay out of max, min and average.
        for (int i = 0; i <= successLatestIndex; i++) {
            if (failed[i]) {
                continue;
            }
            if (delays[i] > maxTime) {
                maxTime = delays[i];
            }

            if (delays[i] < minTime) {
                minTime = delays[i];
            }
            totalTime += delays[i];
        }

        // The divisor is the number of successes, which is at least 1 because the first attempt
        // must succeed. Successes of 40, 60 and 50 ms give 150 / 3 = 50, with integer division
        // truncating.
        avgTime = totalTime / (successLatestIndex + 1 - errorCount);
        // At this point successLatestIndex + 1 always equals count.
        return new PingResult(0, ip, maxTime, minTime, avgTime, successLatestIndex + 1, errorCount);
    }

}
