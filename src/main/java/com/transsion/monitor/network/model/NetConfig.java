/*
 * Holds the probe configuration (target list, per-country sampling ranges, on switch, pull
 * interval, IP-check URL, version) together with the pull schedule that decides when ConfigClient
 * fetches again. shouldPull turns the interval and the failure count into a yes or no, and may
 * move the schedule forward while doing so. toJson and fromJson write and read the full state,
 * including the retry bookkeeping, as one flat JSON object.
 */
package com.transsion.monitor.network.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.transsion.monitor.MonitorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetConfig {
    /**
     * Each entry is an object with url and type, read by NetworkTask.
     */
    private JSONArray list;

    //{mcc: "10,20" }
    private JSONObject probability;

    // 1: enabled
    private int start;

    // in milliseconds
    private long time = -1;
    /**
     * NetworkTask reads only the first line of this URL's response.
     */
    private String checkIpUrl;
    /**
     * Sent as the ver header on each fetch.
     */
    private long ver;

    // controls if local network config needs refresh from remote server
    // nextPullTime: next pull time
    // maxRetryTimes: max pull retry times when failed
    // pullFailTimes: already pull failed times
    private long nextPullTime = -1;
    /**
     * Reset to 0 by setNextPullTime.
     */
    private int pullFailTimes = 0;
    /**
     * Stays -1 until shouldPull first derives it from time; after that it is kept and persisted,
     * so a later change of time does not recompute it.
     */
    private int maxRetryTimes = -1;

    /**
     * Reads the stored form written by toJson, where time is already in milliseconds. start, time,
     * ver and the three schedule fields must be present or the result is null, while list,
     * probability and checkIpUrl may be absent.
     */
    @Nullable
    public static NetConfig fromJson(String json) {
        MonitorLogger.logger.d("fromJSON:" + json);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                NetConfig config = new NetConfig();
                config.setList(jo.optJSONArray("list"));
                config.setProbability(jo.optJSONObject("probability"));
                config.setStart(jo.getInt("start"));
                config.setTime(jo.getLong("time"));
                config.setCheckIpUrl(jo.optString("checkIpUrl"));
                config.setVer(jo.getLong("ver"));
                config.nextPullTime = jo.getLong("nextPullTime");
                config.maxRetryTimes = jo.getInt("maxRetryTimes");
                config.pullFailTimes = jo.getInt("pullFailTimes");
                return config;
            } catch (Exception e) {
                MonitorLogger.logger.d(Log.getStackTraceString(e));
            }
        }
        return null;
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    public void setProbability(JSONObject probability) {
        this.probability = probability;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCheckIpUrl() {
        return checkIpUrl;
    }

    public void setCheckIpUrl(String checkIpUrl) {
        this.checkIpUrl = checkIpUrl;
    }

    public long getVer() {
        return ver;
    }

    public void setVer(long ver) {
        this.ver = ver;
    }

    public int getPullFailTimes() {
        return pullFailTimes;
    }

    public void setPullFailTimes(int pullFailTimes) {
        this.pullFailTimes = pullFailTimes;
    }

    /**
     * Example with a one-hour time: maxRetryTimes becomes 2. At 30 minutes past nextPullTime it
     * pulls while there are fewer than 2 failures; at 90 minutes past it moves nextPullTime to
     * now, clears failures and pulls; 10 minutes before it returns false.
     */
    public boolean shouldPull() {
        // refresh when not set before
        if (nextPullTime == -1 || time == -1) {
            return true;
        }
        if (maxRetryTimes == -1) {
            // Scales to 64 retries per day of interval: 3,600,000 * 64 / 86,400,000 = 2 after
            // truncation. Any interval under 22.5 minutes gives 0, so only pulls a full interval
            // overdue happen.
            maxRetryTimes = (int) (time * 64 / (24 * 60 * 60 * 1000));
        }
        long now = System.currentTimeMillis();
        // "overdue" is how far past the scheduled pull we are. A full interval or more restarts
        // the window and pulls. Between 0 and one interval, it pulls only while failures stay
        // under the limit. Negative means not yet due.
        long overdue = now - nextPullTime;
        if (overdue >= time) {
            // Moves the schedule and clears the failure count before any pull has happened; the
            // change is saved only if the following fetch gets a response.
            setNextPullTime(now);
            return true;
        } else if (overdue >= 0) {
            return pullFailTimes < maxRetryTimes;
        }
        return false;
    }

    /**
     * Any reschedule clears the failure count.
     */
    public void setNextPullTime(long nextPullTime) {
        this.nextPullTime = nextPullTime;
        this.pullFailTimes = 0;
    }

    // "10,20"
    public Pair<Integer, Integer> getSampleRange(String mcc) {
        // Looks up the mcc key, falling back to "default". A missing default, or a value that is
        // not two digit-only parts, gives null and the device is not sampled. Example: "10,20"
        // gives (10, 20), while "10, 20" fails on the space.
        if (probability == null) {
            return null;
        }
        String value = null;
        try {
            if (probability.has(mcc)) {
                value = probability.getString(mcc);
            } else {
                value = probability.getString("default");
            }
        } catch (JSONException ignore) {
        }
        if (value != null) {
            String[] values = value.split(",");
            if (values.length == 2 && !values[0].isEmpty() && TextUtils.isDigitsOnly(values[0]) && TextUtils.isDigitsOnly(values[1])) {
                return new Pair<>(Integer.valueOf(values[0]), Integer.valueOf(values[1]));
            }
        }
        return null;
    }

    /**
     * Writes time in milliseconds plus the retry state, which fromJson requires; list, probability
     * and checkIpUrl are read back with opt calls, so their absence is tolerated.
     */
    @Nullable
    public String toJson() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("list", this.list);
            jo.put("probability", probability);
            jo.put("start", this.start);
            jo.put("time", this.time);
            jo.put("checkIpUrl", this.checkIpUrl);
            jo.put("ver", this.ver);
            jo.put("nextPullTime", this.nextPullTime);
            jo.put("maxRetryTimes", this.maxRetryTimes);
            jo.put("pullFailTimes", this.pullFailTimes);
            return jo.toString();
        } catch (Exception e) {
            MonitorLogger.logger.d(Log.getStackTraceString(e));
        }
        return null;
    }
}
