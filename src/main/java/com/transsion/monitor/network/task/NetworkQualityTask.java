/*
 * Runs a ProbeRequest through three chain steps in order, starting at index 0. HttpProbe fetches
 * the URL and its listener creates the records. DnsServerProbe then stamps them with the DNS
 * server, client IP and network type. PingProbe measures connect latency to each record's host.
 * The order matters because the later steps only update records already in the request.
 */
package com.transsion.monitor.network.task;

import com.transsion.monitor.chain.Call;
import com.transsion.monitor.chain.Chain;
import com.transsion.monitor.chain.Interceptor;
import com.transsion.monitor.chain.MonitorResponse;
import com.transsion.monitor.network.model.ProbeRequest;
import com.transsion.monitor.network.probe.DnsServerProbe;
import com.transsion.monitor.network.probe.HttpProbe;
import com.transsion.monitor.network.probe.PingProbe;

import java.util.ArrayList;

public class NetworkQualityTask extends Call {

    public NetworkQualityTask(ProbeRequest request) {
        super(request);
    }

    @Override
    protected MonitorResponse doExecute() {
        ArrayList<Interceptor> interceptorList = new ArrayList<>();
        interceptorList.add(new HttpProbe());
        interceptorList.add(new DnsServerProbe());
        // Ten timed connect attempts are made per record's host.
        interceptorList.add(new PingProbe(10));

        Chain chain = new Chain(interceptorList, this, request, 0);
        // PingProbe ends the chain with a ProbeResult rather than proceeding, which is what makes
        // NetworkTask's cast of the result hold.
        return chain.proceed(request);
    }
}
