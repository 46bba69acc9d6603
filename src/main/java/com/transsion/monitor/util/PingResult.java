/*
 * An immutable value holding one TCP ping's outcome, with a toString() for logs.
 */
package com.transsion.monitor.util;

import android.support.annotation.NonNull;

/**
 * The outcome of one TCP ping. status 0 is success and negative values are errors; delays are in
 * milliseconds, count is the attempts measured and dropCount the failed ones.
 */
public class PingResult {
    public final int status;
    public final String ip;
    public final int maxDelay;
    public final int minDelay;
    public final int avgDelay;
    public final int count;
    public final int dropCount;

    /**
     * Takes the values as given, with no checks, so keeping minDelay, avgDelay and maxDelay in
     * order and dropCount within count is left to the caller.
     */
    public PingResult(int status, String ip, int maxDelay, int minDelay, int avgDelay, int count, int dropCount) {
        this.status = status;
        this.ip = ip;
        this.maxDelay = maxDelay;
        this.minDelay = minDelay;
        this.avgDelay = avgDelay;
        this.count = count;
        this.dropCount = dropCount;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every field as name=value in declaration order, comma-separated inside braces; a
        // null ip prints as null through string concatenation.
        return "PingResult {" +
                " status=" + status + "," +
                " ip=" + ip + "," +
                " maxDelay=" + maxDelay + "," +
                " minDelay=" + minDelay + "," +
                " avgDelay=" + avgDelay + "," +
                " count=" + count + "," +
                " dropCount=" + dropCount +
                '}';
    }
}
