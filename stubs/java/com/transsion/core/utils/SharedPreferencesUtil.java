// Stand-in for the maker's core library (com.transsion.core), which no registry serves: strings
// kept in the SharedPreferences file of the given name.
package com.transsion.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.CoreUtil;

public class SharedPreferencesUtil {

    private final SharedPreferences preferences;

    private SharedPreferencesUtil(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SharedPreferencesUtil getInstance(String name) {
        return new SharedPreferencesUtil(CoreUtil.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * The stored string, or null when the key holds none.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
