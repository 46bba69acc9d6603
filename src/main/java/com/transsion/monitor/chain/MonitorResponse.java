/*
 * Marker type with no methods, bounding the response type interceptors return.
 */
package com.transsion.monitor.chain;

public interface MonitorResponse {
}
