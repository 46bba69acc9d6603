/*
 * Carries one probe measurement (timings, DNS and IP, ping figures, response code and size, error
 * text, client IP, network kind) and turns it into an analytics TrackData. Unset numbers stay -1
 * and unset strings stay the text "null", and those defaults reach the event as they are. Only
 * records that name their task and both URLs and have start and total times are converted.
 */
package com.transsion.monitor.network.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.transsion.athena.data.TrackData;

public class NetworkRecord {
    private String taskId;
    private String url;
    private String realUrl;
    /**
     * -1 means unset; toTrackData returns null while this or requestTotalTime is -1.
     */
    private long requestStartTime = -1;
    /**
     * An int, unlike the other timings.
     */
    private int requestTotalTime = -1;
    private long dnsTime = -1;
    private long connectTime = -1;
    private long sslTime = -1;
    /**
     * String defaults are the literal text "null", not a null reference, so these fields are never
     * empty when left at their defaults.
     */
    private String dns = "null";
    private String ip = "null";
    private float pingDelay = -1;
    private float pingDropRate = -1;
    private int responseCode = -1;
    private long responseSize = -1;
    private String errorInfo = "null";
    private String clientIp = "null";
    /**
     * Defaults to 0 and is always reported.
     */
    private int network;
    /**
     * The only field without a default; it stays null until setHost.
     */
    private String host;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }

    public void setRequestStartTime(long requestStartTime) {
        this.requestStartTime = requestStartTime;
    }

    /**
     * Leaving -1 here makes toTrackData drop the record.
     */
    public void setRequestTotalTime(int requestTotalTime) {
        this.requestTotalTime = requestTotalTime;
    }

    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public void setSslTime(long sslTime) {
        this.sslTime = sslTime;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPingDelay(float pingDelay) {
        this.pingDelay = pingDelay;
    }

    public void setPingDropRate(float pingDropRate) {
        this.pingDropRate = pingDropRate;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseSize(long responseSize) {
        this.responseSize = responseSize;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
    // 将模块转换为ATHENA数据对象 (null-safe)

    public TrackData toTrackData() {
        boolean isValid = !TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(realUrl) &&
            requestStartTime != -1 && requestTotalTime != -1;

        if (!isValid) {
            return null;
        }
        // These keys are the reported field names, and renaming one changes the event. The
        // host, which the ping probe connects to, is never sent.
        TrackData data = new TrackData()
                        .add("task_id", taskId)
                        .add("url", url)
                        .add("real_url", realUrl)
                        .add("req_start_time", requestStartTime)
                        .add("req_total_time", requestTotalTime)

                        .add("dns_time", dnsTime)
                        .add("connect_time", connectTime)
                        .add("ssl_time", sslTime)

                        .add("dns", dns)
                        .add("ip", ip)
                        .add("ping_delay", pingDelay)
                        .add("ping_drop_rate", pingDropRate)

                        .add("resp_code", responseCode)
                        .add("resp_size", responseSize)
                        .add("error_info", errorInfo)

                        .add("client_ip", clientIp)
                        .add("network", network);
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        // The host is left out here as well.
        return "NetworkMonitorModel {" +
                " taskId=" + taskId + "," +
                " url=" + url + ", realUrl =" + realUrl + "," +
                " requestStartTime=" + requestStartTime + "," +
                " requestTotalTime=" + requestTotalTime + "," +
                " dnsTime=" + dnsTime + "," +
                " connectTime=" + connectTime + "," +
                " sslTime=" + sslTime + "," +
                " dns=" + dns + "," +
                " ip=" + ip + "," +
                " pingDelay=" + pingDelay + "," +
                " pingDropRate=" + pingDropRate + "," +
                " responseCode=" + responseCode + "," +
                " responseSize=" + responseSize + "," +
                " errorInfo=" + errorInfo + "," +
                " clientIp=" + clientIp + "," +
                " network=" + network +
                '}';
    }
}
