/*
 * Keeps the current NetConfig, loads it from and saves it to NetworkConfigStore, and pulls updates
 * from the store's config URL over the shared OkHttp client. A fetch sends the current version as
 * a header, merges a non-empty reply into the existing config and schedules the next pull one
 * interval later. Empty or unsuccessful replies raise the failure count that NetConfig.shouldPull
 * weighs. The config is saved after every answered request, so the schedule survives restarts.
 */
package com.transsion.monitor.network.config;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.transsion.core.utils.NetUtil;
import com.transsion.monitor.MonitorLogger;
import com.transsion.monitor.network.model.NetConfig;
import com.transsion.monitor.network.config2.NetworkConfigStore;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigClient {

    private OkHttpClient client;
    /**
     * Not null on the shown paths: the constructor creates a default, and loadStoredConfig
     * substitutes one when the store has none.
     */
    private NetConfig config;
    private NetworkConfigStore configStore;
    /**
     * Only loadStoredConfig takes this lock.
     */
    private final Object lock;

    public ConfigClient(OkHttpClient client) {
        this.config = new NetConfig();
        this.lock = new Object();
        this.client = client;
        this.configStore = new NetworkConfigStore();
    }

    /**
     * Merges into the current config rather than replacing it: list and probability keep their old
     * values when absent, while start, time, checkIpUrl and ver are required. A missing or
     * mistyped key stops parsing and keeps the fields set before it. For example, "time": 30
     * becomes 1,800,000 ms.
     */
    private void parseConfig(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                if (jo.has("list")) {
                    config.setList(jo.getJSONArray("list"));
                }
                if (jo.has("probability")) {
                    config.setProbability(jo.getJSONObject("probability"));
                }
                config.setStart(jo.getInt("start"));
                // minute to millisecond
                config.setTime(jo.getInt("time") * 60000L);
                config.setCheckIpUrl(jo.getString("checkIpUrl"));
                config.setVer(jo.getLong("ver"));
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Replaces the whole config, including the pull schedule and failure count, with the stored
     * one.
     */
    public void loadStoredConfig() {
        synchronized (lock) {
            config = configStore.loadConfig();
            if (config == null) {
                config = new NetConfig();
                configStore.saveConfig(config);
            }
        }
    }

    /**
     * True for a freshly created default config, whose nextPullTime and time are -1; shouldPull
     * can also move nextPullTime forward as a side effect.
     */
    public boolean needsRefresh() {
        return config == null || config.shouldPull();
    }

    /**
     * When offline it returns early, and an IOException is swallowed; neither case counts as a
     * failure or saves anything.
     */
    @WorkerThread
    public void fetchConfig() {
        boolean checkNetworkState = NetUtil.checkNetworkState();
        if(!checkNetworkState){
            return;
        }
        Request.Builder builder = new Request.Builder();
        String requestUrl = configStore.getConfigUrl();
        // The header is 0 only when config is null; otherwise the last parsed version is sent.
        Request request = builder.url(requestUrl)
                .addHeader("ver", String.valueOf(config == null ? 0 : config.getVer()))
                .build();
        try (Response response = client.newCall(request).execute()) {
            MonitorLogger.logger.d("checkConfig response " + response);
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    String responseBody = body.string();
                    MonitorLogger.logger.d("checkConfig responseBody " + responseBody);
                    if (TextUtils.isEmpty(responseBody)) {
                        // failed, accumulate pulled failed times
                        config.setPullFailTimes(config.getPullFailTimes() + 1);
                    } else {
                        // successful, set next pull start time
                        long now = System.currentTimeMillis();
                        // A body of exactly {} counts as success but changes no fields, so only
                        // the next pull is rescheduled.
                        if (!TextUtils.equals("{}", responseBody)) {
                            parseConfig(responseBody);
                        }
                        // This also resets pullFailTimes to 0. With time still -1 (never parsed),
                        // it stores now - 1, and shouldPull keeps returning true.
                        config.setNextPullTime(now + config.getTime());
                    }
                }
            } else {
                // failed, accumulate pulled failed times
                config.setPullFailTimes(config.getPullFailTimes() + 1);
            }
            // Saved after success, failure and a null body alike.
            configStore.saveConfig(config);
        } catch (IOException e) {
        }
    }


    public NetConfig getConfig() {
        return config;
    }
}
