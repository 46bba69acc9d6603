/*
 * Shared logger constant for the monitor classes, tagged "Monitor", with log heads on and borders
 * off.
 */
package com.transsion.monitor;

import com.transsion.core.log.ObjectLogUtils;

public interface MonitorLogger {
    ObjectLogUtils logger = new ObjectLogUtils.Builder()
                                .setGlobalTag("Monitor")
                                .setLogHeadSwitch(true)
                                .setBorderSwitch(false)
                                .create();
}
