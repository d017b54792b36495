package com.quateren.aotp.lib.store;

/**
 * Supplies the device key that DeviceLocker binds stored keys to.
 */
public interface DeviceLock {
    String getKey();
}
