package com.ca.mobile3ds.services.pinning;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Pinning interface
 */
public interface Pinning {

    /**
     * This is pinning function, all pinning class should implement this function.
     */
    public boolean pinningValidation(HttpsURLConnection connection, List<X509Certificate> pinnedCertChain)
            throws CertificateException;

}
