// Stand-in for the analytics SDK's event data (com.transsion.athena.data), which can't be had: the
// key/value pairs of one event, kept in the order they were added.
package com.transsion.athena.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackData {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public TrackData add(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
