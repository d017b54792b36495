/*
 * DeviceLock whose key is the device's Settings.Secure android_id, read once in the constructor.
 * When that setting is null, the fixed string "emulator" is used instead.
 */
package com.quateren.aotp.lib.store;

import android.content.Context;
import android.provider.Settings;

public class SystemDeviceLock extends ProxyDeviceLock {
    private String androidId = null;

    public SystemDeviceLock(Context context) {
        if ((this.androidId = Settings.Secure.getString(context.getContentResolver(), "android_id")) == null) {
            this.androidId = "emulator";
        }
    }

    @Override
    public String getKey() {
        return this.androidId;
    }
}
