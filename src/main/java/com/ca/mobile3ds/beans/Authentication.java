/*
 * Pairs one AuthenticationType with one AuthenticationTypeStatus in a mutable holder: the
 * constructor sets both, each setter replaces one independently, and nothing checks for null, so
 * either getter can return null.
 */
package com.ca.mobile3ds.beans;

public class Authentication {

    public Authentication(AuthenticationType authType,
            AuthenticationTypeStatus authTypeStatus) {
        super();
        this.authType = authType;
        this.authTypeStatus = authTypeStatus;
    }
    private AuthenticationType authType;
    private AuthenticationTypeStatus authTypeStatus;

    public AuthenticationType getAuthType() {
        return authType;
    }
    public void setAuthType(AuthenticationType authType) {
        this.authType = authType;
    }
    public AuthenticationTypeStatus getAuthTypeStatus() {
        return authTypeStatus;
    }
    public void setAuthTypeStatus(AuthenticationTypeStatus authTypeStatus) {
        this.authTypeStatus = authTypeStatus;
    }

}
