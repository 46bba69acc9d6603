/*
 * Persists the network monitor's NetConfig as JSON under the key network_config in the
 * monitor_network preference store, and supplies the URL that config is pulled from. loadConfig
 * parses whatever JSON is stored there, and saveConfig overwrites it.
 */
package com.transsion.monitor.network.config2;

import android.support.annotation.NonNull;

import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.monitor.network.model.NetConfig;

public class NetworkConfigStore {

    public NetConfig loadConfig() {
        // Reads back the string that saveConfig last wrote to this store and key.
        String storeJson = SharedPreferencesUtil.getInstance("monitor_network")
                .getString("network_config");

        return NetConfig.fromJson(storeJson);
    }

    public void saveConfig(@NonNull NetConfig config) {
        SharedPreferencesUtil.getInstance("monitor_network").putString("network_config", config.toJson());
    }

    /**
     * The system property monitor.config.url, when set, points the pull at another server.
     */
    public String getConfigUrl() {
        return System.getProperty("monitor.config.url", "https://ds.example/logconf/v1/networkqualityconf");
    }

}
