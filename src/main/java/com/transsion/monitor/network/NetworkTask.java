/*
 * Runs one sampled round of network probes: it refreshes the remote config when due, decides by
 * country code and a random draw whether this device takes part, and if so probes each configured
 * URL. Results come back as NetworkRecord entries inside a ProbeResult, and each valid one is sent
 * as an analytics event. Both public entry points must run off the main thread, and Monitor calls
 * refreshConfig before executeTask. All config state lives in the shared ConfigClient.
 */
package com.transsion.monitor.network;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.transsion.athena.data.TrackData;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.NetUtil;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.monitor.MonitorLogger;
import com.transsion.monitor.Task;
import com.transsion.monitor.network.config.ConfigClient;
import com.transsion.monitor.network.model.NetConfig;
import com.transsion.monitor.network.model.NetworkRecord;
import com.transsion.monitor.network.model.ProbeRequest;
import com.transsion.monitor.network.model.ProbeResult;
import com.transsion.monitor.network.task.NetworkQualityTask;
import com.transsion.monitor.util.CollectionUtils;
import com.transsion.monitor.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTask implements Task {

    /**
     * Holds the loaded, fetched and persisted NetConfig that executeTask reads.
     */
    @NonNull
    private ConfigClient configClient;

    public NetworkTask(@NonNull ConfigClient configClient) {
        this.configClient = configClient;
    }

    /**
     * Replaces the client's config with the persisted copy, creating and saving a default one when
     * none exists.
     */
    @WorkerThread
    public void refreshConfig() {
        if (!ThreadUtils.isBackgroundThread()) {
            throw new IllegalArgumentException("You must call this method on a background thread");
        }
        configClient.loadStoredConfig();
    }

    /**
     * Probing needs both a hit and a non-empty list; a hit requires start == 1 and a sample range
     * for the SIM's country code, and without either nothing is probed.
     */
    @WorkerThread
    public void executeTask() {
        if (!ThreadUtils.isBackgroundThread()) {
            throw new IllegalArgumentException("You must call this method on a background thread");
        }
        if (configClient.needsRefresh()) {
            configClient.fetchConfig();
        }
        boolean isHit = false;
        boolean hasTasks = false;
        NetConfig netConfig = configClient.getConfig();
        // Any start value other than 1 leaves isHit false, which turns the whole run off.
        if (netConfig != null && netConfig.getStart() == 1) {
            String simOperator = DeviceInfo.getSimOperator();
            String mcc = null;
            // Takes the first three digits of the SIM operator; a shorter or empty value leaves
            // mcc null.
            if(!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
                mcc = DeviceInfo.getSimOperator().substring(0, 3);
            }
            MonitorLogger.logger.d("mcc " + mcc);
            Pair<Integer, Integer> sampleRange = netConfig.getSampleRange(mcc);
            if (sampleRange != null) {
                MonitorLogger.logger.d("SampleRange from " + sampleRange.first + " to " + sampleRange.second);
                Random random = new Random();
                // nextInt(100) yields 0 to 99 and both bounds are inclusive: range 10,20 hits 11
                // of the 100 values, about 11% of runs, and a first bound above the second never
                // hits.
                int number = random.nextInt(100);
                MonitorLogger.logger.d("random number " + number);
                isHit = number >= sampleRange.first && number <= sampleRange.second;
            }
        }

        JSONArray list = null;
        if (netConfig != null) {
            list = netConfig.getList();
        }
        hasTasks = list != null && list.length() > 0;

        // netConfig is non-null here, because isHit can only become true when it is.
        if (isHit && hasTasks) {
            String taskId = UUID.randomUUID().toString();
            String clientIp = null;

            // Only the first line of the response is taken as the client IP; any failure is logged
            // and leaves clientIp null, and probing still goes ahead.
            if (!TextUtils.isEmpty(netConfig.getCheckIpUrl())) {
                URL url;
                BufferedReader in = null;
                try {
                    url = new URL(netConfig.getCheckIpUrl());
                    in = new BufferedReader(new InputStreamReader(url.openStream()));
                    clientIp = in.readLine(); //you get the IP as a String
                } catch (Exception e) {
                    MonitorLogger.logger.e(Log.getStackTraceString(e));
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            MonitorLogger.logger.e(Log.getStackTraceString(e));
                        }
                    }
                }
            }


            // Entries missing url or type, with an empty url, or with a type other than 1 or 2 are
            // skipped; a JSONException, such as from a non-object entry, ends the loop and drops
            // the remaining entries.
            try {
                int length = list.length();
                for (int i = 0; i < length; i++) {
                    JSONObject elem = list.getJSONObject(i);
                    if (!elem.has("url") || !elem.has("type"))
                        continue;
                    String url = elem.getString("url");
                    int type = elem.getInt("type");
                    if (!TextUtils.isEmpty(url) && (type == 1 || type == 2)) {
                        reportNetworkEvent(taskId, url, type, clientIp);
                    }
                }
            } catch (JSONException e) {
                MonitorLogger.logger.e(Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Returns without probing when there is no network. execute hands back the result directly, so
     * probing blocks this thread; records that fail toTrackData's checks are skipped, and each
     * other record becomes one tracked event.
     */
    public void reportNetworkEvent(String taskId, String url, int type, String clientIp) {
        boolean checkNetworkState = NetUtil.checkNetworkState();
        if(!checkNetworkState){
            return;
        }
        ProbeResult result = (ProbeResult) new NetworkQualityTask(new ProbeRequest(taskId, url, type, clientIp)).execute();
        if (result != null && result.getRequest() != null && CollectionUtils.isNotEmpty(result.getRequest().getModels())) {
            List<NetworkRecord> models = result.getRequest().getModels();
            for (NetworkRecord model : models) {
                TrackData data = model.toTrackData();
                if (data != null) {
                    AthenaAnalytics.getInstance(10907001).track("network_null_monitor_ep", data , 10907001);
                }
            }
        }
    }
}
