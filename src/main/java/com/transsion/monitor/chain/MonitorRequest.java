/*
 * Marker type with no methods, bounding the request type a chain carries.
 */
package com.transsion.monitor.chain;

public interface MonitorRequest {
}
