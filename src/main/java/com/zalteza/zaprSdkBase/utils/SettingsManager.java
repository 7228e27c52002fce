package com.zalteza.zaprSdkBase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalteza.zaprSdkBase.Zapr;

/**
 * The SDK's stored settings, in the preferences named Zapr.ZAPR_PREFERENCE_NAME.
 */
public class SettingsManager {
    private final SharedPreferences prefs;

    public SettingsManager(Context context) {
        // MODE_PRIVATE means only this app can read these settings.
        prefs = context.getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void setDebugEnabled(boolean enabled) {
        // apply writes to disk later, but reads right after it already see the new value.
        prefs.edit().putBoolean("debug_enabled", enabled).apply();
    }

    public void setImeiCaptureEnabled(boolean enabled) {
        prefs.edit().putBoolean("imei_capture_enabled", enabled).apply();
    }

    public boolean isImeiCaptureEnabled() {
        // False until set, so IMEI capture is off by default.
        return prefs.getBoolean("imei_capture_enabled", false);
    }

    public void setZaprSdkStarted(boolean started) {
        prefs.edit().putBoolean("zapr_sdk_started", started).apply();
    }

    public void setEndpoint(String name, String url) {
        prefs.edit().putString(name, url).apply();
    }

    /**
     * Returns null when the endpoint was never set.
     */
    public String getEndpoint(String name) {
        return prefs.getString(name, null);
    }
}
