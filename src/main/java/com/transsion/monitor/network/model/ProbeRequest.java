/*
 * Input for one probe run: the task id, the target URL and the client IP, plus a list that
 * collects the NetworkRecord results.
 */
package com.transsion.monitor.network.model;

import com.transsion.monitor.chain.MonitorRequest;

import java.util.ArrayList;
import java.util.List;

public class ProbeRequest implements MonitorRequest{
    private String taskId;
    private String url;
    /**
     * Appended by addModel and read by getModels under the instance lock; getModels hands out this
     * same list, not a copy.
     */
    private List<NetworkRecord> models;
    private  String clientIp;


    /**
     * Starts with an empty list, so getModels never returns null.
     */
    public ProbeRequest(String taskId, String url, int type, String clientIp) {
        this.models = new ArrayList<>();
        this.taskId = taskId;
        this.url = url;
        this.clientIp=clientIp;
    }

    public String getUrl() {
        return url;
    }

    public synchronized List<NetworkRecord> getModels() {
        return models;
    }

    public synchronized void addModel(NetworkRecord model) {
        models.add(model);
    }

    public String getTaskId() {
        return taskId;
    }


    public String getClientIp() {
        return clientIp;
    }


}
