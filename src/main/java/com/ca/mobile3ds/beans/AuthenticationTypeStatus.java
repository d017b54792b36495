/*
 * Gives the statuses ENABLED, DISALBED and NA the integer codes 0, 1 and 2;
 * getAuthTypeFromIntValue reverses the mapping, so 1 returns DISALBED, and any code outside 0 to 2
 * throws IllegalArgumentException.
 */
package com.ca.mobile3ds.beans;

public enum AuthenticationTypeStatus {

    ENABLED(0),
    DISALBED(1),
    NA(2);

    private int intValue;
    private AuthenticationTypeStatus(int value) {

        intValue = value;
    }

    public int getIntValue() {
        return intValue;
    }

    public static AuthenticationTypeStatus getAuthTypeFromIntValue(int authCode)
    {
        switch (authCode)
        {
            case 0:
                return ENABLED;
            case 1:
                return DISALBED;
            case 2:
                return NA;
            default:
                throw new IllegalArgumentException("Invalid authCode: " + authCode);

        }
    }
}
