/*
 * DeviceLock whose getKey always throws a RuntimeException. As DeviceLocker's default, it makes
 * locking fail until a subclass such as SystemDeviceLock is set.
 */
package com.quateren.aotp.lib.store;

public class ProxyDeviceLock implements com.quateren.aotp.lib.store.DeviceLock {
    private static String UNSUPPORTED_MESSAGE = "ProxyDeviceLock: Unsupported method";

    private static RuntimeException err() {
        return new RuntimeException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public String getKey() {
        throw err();
    }
}
