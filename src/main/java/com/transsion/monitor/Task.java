/*
 * Marker interface with no methods; Monitor casts each instance to NetworkTask.
 */
package com.transsion.monitor;

public interface Task {
}
