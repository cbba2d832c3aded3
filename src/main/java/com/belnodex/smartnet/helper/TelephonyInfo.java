/*
 * Reports whether the device has more than one SIM slot, computed on the first getInstance call
 * and cached statically for the rest of the process.
 */
package com.belnodex.smartnet.helper;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class TelephonyInfo {

    private static TelephonyInfo telephonyInfo;
    private final boolean dualSIM;

    private TelephonyInfo(boolean dualSIM) {
        this.dualSIM = dualSIM;
    }

    public static TelephonyInfo getInstance(Context context) {
        if (telephonyInfo == null) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getPhoneCount exists only from API 23, so the version check short-circuits first and
            // older devices always count as single-SIM.
            telephonyInfo = new TelephonyInfo(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && manager.getPhoneCount() > 1);
        }
        return telephonyInfo;
    }

    public boolean isDualSIM() {
        return dualSIM;
    }
}
