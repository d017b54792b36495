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
 * Pins on the public key only, so a reissued certificate that keeps the same key pair still
 * passes.
 */
public class PublicKeyPinningImpl implements Pinning {

    /**
     * To validate Public Key Pinning based on
     * HttpsURLConnection and list of X509Certificates.
     *
     * @param con connection whose first server certificate is checked
     * @param certList certificates holding the pinned public keys
     * @return boolean If Public Key Pinning is successful then return TRUE else
     * FALSE
     * @throws CertificateException if the server certificates cannot be read
     */
    @Override
    public boolean pinningValidation(HttpsURLConnection con,
                                     List<X509Certificate> certList) throws CertificateException {

        Certificate intermediateCertificate = null;
        try {
            // Only index 0 of the chain, the peer's own certificate, is checked; the rest of the
            // chain is ignored.
            intermediateCertificate = (con.getServerCertificates())[0];
            for (int i = 0; i < certList.size(); i++) {
                // The keys of the two certificates are compared, not the certificates themselves.
                if (intermediateCertificate.getPublicKey().equals(certList.get(i).getPublicKey())) {
                    return true;
                }

            }
        } catch (SSLPeerUnverifiedException e) {
            Logger.e("pinningValidation PublicKey", "Certificate is not trusted." + e.getMessage(),
                    new Throwable().getStackTrace()[0].getLineNumber());
            throw new CertificateException("Error while validate Public key");
        } catch (Exception e) {
            // An empty chain, a null certList or a null entry lands here and throws instead of
            // returning false.
            Logger.e("pinningValidation PublicKey", "Generic Exception occurred." + e.getMessage(),
                    new Throwable().getStackTrace()[0].getLineNumber());
            throw new CertificateException("Error while validate Public key");
        }
        // Reached for an empty list or when no key matches.
        return false;
    }

}
