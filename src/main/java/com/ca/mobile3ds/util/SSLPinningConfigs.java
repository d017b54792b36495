/*
 * Holds the pinning settings as three mutable fields: whether pinning is required, the pinned
 * certificates and the pinning method. They are set one by one or together through
 * initWithSSLPinningData.
 */
package com.ca.mobile3ds.util;

import java.security.cert.X509Certificate;
import java.util.List;

public class SSLPinningConfigs {
    /**
     * Until set, isPinningRequired is false and the list and method are null.
     */
    private boolean isPinningRequired;

    private List<X509Certificate> certificateLists;

    /**
     * Each constant carries an int code, 0 or 1, which here equals its ordinal.
     */
    public enum PinningEnum {

        CERTIFICATE(0), PUBLIC_KEY(1);

        private int pinningType;

        PinningEnum(int pinningType) {
            this.pinningType = pinningType;
        }

        public int getPinningType() {
            return pinningType;
        }
    }

    private PinningEnum pinningMethod;

    public boolean isPinningRequired() {
        return isPinningRequired;
    }

    public void setIsPinningRequired(boolean isPinningRequired) {
        this.isPinningRequired = isPinningRequired;
    }

    public List<X509Certificate> getCertificateLists() {
        return certificateLists;
    }

    public void setCertificateLists(List<X509Certificate> certificateLists) {
        this.certificateLists = certificateLists;
    }

    public void setPinningMethod(PinningEnum pinningMethod) {
        this.pinningMethod = pinningMethod;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show through both
     * getters.
     */
    public void initWithSSLPinningData(boolean isPinningRequired,
                                       List<X509Certificate> certificateList, PinningEnum pinningType) {
        this.certificateLists = certificateList;
        this.isPinningRequired = isPinningRequired;
        this.pinningMethod = pinningType;
    }

    /**
     * Returns the same field as getCertificateLists.
     */
    public List<X509Certificate> getCertificateList() {
        return certificateLists;
    }

    public PinningEnum getPinningMethod() {
        return pinningMethod;
    }

}
