package ru.weltarel.wolfy.tv.appcore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id this installation sends as its device id: made once and kept in the given preferences,
 * unless the middleware has assigned one (stored under the same key).
 */
public final class DeviceIdGenerator {

    public static final String PREFERENCE_DEVICE_ID = "deviceUid";

    private DeviceIdGenerator() {
    }

    public static String getDeviceId(Context context, SharedPreferences preferences) {
        String deviceId = preferences.getString(PREFERENCE_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(PREFERENCE_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
