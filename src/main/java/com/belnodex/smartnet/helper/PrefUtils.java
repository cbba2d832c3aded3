package com.belnodex.smartnet.helper;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings and session values (userid, password, authno, Balance, connectionType,
 * server_number, savedUserLoggedIn) in the default SharedPreferences.
 */
public class PrefUtils {

    public static String getFromPrefs(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void saveToPrefs(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void removeAllFromPrefs(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }
}
