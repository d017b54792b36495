/*
 * Names the three authentication methods and gives each a fixed integer code from 0 to 2;
 * getAuthTypeFromIntValue maps a code back, for example 2 to BIOMETRIC_AUTH, and throws
 * IllegalArgumentException for any other value.
 */
package com.ca.mobile3ds.beans;

public enum AuthenticationType {

    DEVICE_PIN_AUTH(0),
    USER_PIN_AUTH(1),
    BIOMETRIC_AUTH(2);

    private int intValue;
    private AuthenticationType(int value) {

        intValue = value;
    }

    public int getIntValue() {
        return intValue;
    }
    public static AuthenticationType getAuthTypeFromIntValue(int authCode)
    {
        switch (authCode)
        {
            case 0:
                return DEVICE_PIN_AUTH;
            case 1:
                return USER_PIN_AUTH;
            case 2:
                return BIOMETRIC_AUTH;
            default:
                throw new IllegalArgumentException("Invalid authCode: " + authCode);

        }
    }
}
