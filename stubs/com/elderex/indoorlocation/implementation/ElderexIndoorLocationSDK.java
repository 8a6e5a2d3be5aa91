// Stand-in for the SDK's core object (not rebuilt): its preferences, a device id and the content-update
// callbacks, which do nothing here since no SDK core consumes the content.
package com.elderex.indoorlocation.implementation;

import android.content.Context;
import android.content.SharedPreferences;

import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.obfuscated.ContentUpdateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ElderexIndoorLocationSDK implements ContentUpdateManager.ContentUpdateListener {
    private static ElderexIndoorLocationSDK instance;

    public SharedPreferences preferences;

    private ElderexIndoorLocationSDK(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);
    }

    public static synchronized ElderexIndoorLocationSDK getInstance(Context context) {
        if (instance == null) {
            instance = new ElderexIndoorLocationSDK(context);
        }
        return instance;
    }

    /** Rotating (secure) beacon ids are not supported by the stand-in. */
    public static boolean isSecureModeEnabled() {
        return false;
    }

    /** A random id made on first use and kept in the SDK preferences. */
    public String getDeviceId() {
        String id = preferences.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", id).apply();
        }
        return id;
    }

    @Override
    public void onError(String s) {
    }

    @Override
    public void onUpdateFinished(boolean updated, ArrayList changes) {
    }

    @Override
    public void onApplicationUpdated(Application application) {
    }

    @Override
    public void onMessage(String s) {
    }

    @Override
    public void onMapsReceived(List<Map> maplist) {
    }
}
