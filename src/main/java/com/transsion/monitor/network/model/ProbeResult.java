/*
 * Wraps the ProbeRequest whose collected records NetworkTask reads and reports.
 */
package com.transsion.monitor.network.model;

import com.transsion.monitor.chain.MonitorResponse;

public class ProbeResult implements MonitorResponse{
    private ProbeRequest request;

    public ProbeResult(ProbeRequest request, boolean isSuccess) {
        this.request = request;
    }

    public ProbeRequest getRequest() {
        return request;
    }
}
