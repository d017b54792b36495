package com.ca.mobile3ds.services.pinning.impl;

import com.ca.mobile3ds.services.pinning.Pinning;
import com.ca.mobile3ds.util.Logger;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Pins on the whole certificate, so a reissued server certificate fails to match even when its key
 * pair is unchanged.
 */
public class CertificatePinningImpl implements Pinning {

    /**
     * To validate Certificate Pinning based on
     * HttpsURLConnection and list of X509Certificates.
     *
     * @param con connection whose first server certificate is checked
     * @param certList pinned certificates
     * @return boolean If Certificate Pinning is successful then return TRUE else
     * FALSE
     * @throws CertificateException if the server certificates cannot be read
     */

    @Override
    public boolean pinningValidation(HttpsURLConnection con,
                                     List<X509Certificate> certList) throws CertificateException {

        Certificate intermediateCertificate = null;
        try {
            // Index 0 of the chain is the peer's own certificate, and only that one is compared
            // against the pinned list.
            intermediateCertificate = (con.getServerCertificates())[0];
            for (int i = 0; i < certList.size(); i++) {
                // Certificate.equals compares the encoded forms, so the match is byte-for-byte.
                if (intermediateCertificate.equals(certList.get(i))) {
                    return true;
                }

            }
        } catch (SSLPeerUnverifiedException e) {
            Logger.e("pinningValidation Certificate", "Certificate is not trusted." + e.getMessage(),
                    new Throwable().getStackTrace()[0].getLineNumber());
            throw new CertificateException("Error while validating certificate");
        } catch (Exception e) {
            // This also catches an empty chain, a null certList or a null entry, so those throw
            // rather than return false.
            Logger.e("pinningValidation Certificate", "Generic Exception occurred." + e.getMessage(),
                    new Throwable().getStackTrace()[0].getLineNumber());
            throw new CertificateException("Error while validate Certificate");
        }
        // An empty certList, or no match, ends here.
        return false;
    }
}
