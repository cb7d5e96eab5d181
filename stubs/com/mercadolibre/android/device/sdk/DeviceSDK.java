// Stand-in for the device-fingerprint DeviceSDK (not served by any registry; the package's BuildConfig
// is the project's own file): a device session id made once per run, plus a few plain device fields
// from android.os.Build, collected by execute(Context).
package com.mercadolibre.android.device.sdk;

import android.content.Context;
import android.os.Build;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public class DeviceSDK {
    private static final DeviceSDK INSTANCE = new DeviceSDK();
    private final String deviceSessionId = UUID.randomUUID().toString();
    private final Map<String, Object> info = new HashMap<>();

    public static DeviceSDK getInstance() {
        return INSTANCE;
    }

    public synchronized void execute(Context context) {
        info.put("appPackage", context.getPackageName());
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("sdkInt", Build.VERSION.SDK_INT);
        info.put("sdkVersion", BuildConfig.DEVICE_SDK_VERSION);
    }

    public synchronized Map<String, Object> getInfoAsMap() {
        Map<String, Object> map = new HashMap<>(info);
        map.put("deviceSessionId", deviceSessionId);
        return map;
    }

    /** The same fields as a JSON string. */
    public String getInfo() {
        return new JSONObject(getInfoAsMap()).toString();
    }
}
