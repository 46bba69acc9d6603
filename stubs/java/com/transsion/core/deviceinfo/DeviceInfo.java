// Stand-in for the maker's core library (com.transsion.core), which no registry serves: device
// facts read through Android's TelephonyManager.
package com.transsion.core.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

public class DeviceInfo {

    /**
     * The SIM's MCC+MNC, as TelephonyManager gives it ("" when there is no SIM).
     */
    public static String getSimOperator() {
        TelephonyManager manager = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? null : manager.getSimOperator();
    }
}
