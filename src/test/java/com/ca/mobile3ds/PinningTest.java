/*
 * Robolectric tests of certificate pinning over https. setUp makes the JVM's default https socket
 * factory trust the local server's certificate, so a failure below comes from the handler's pin
 * check rather than from ordinary TLS validation. Pins switch between the server's own certificate
 * and a newly created one for localhost, matched by public key or by whole certificate. tearDown
 * restores the previous default factory.
 */
package com.ca.mobile3ds;

import static org.junit.Assert.assertEquals;

import com.ca.mobile3ds.beans.AccountActivationDetails;
import com.ca.mobile3ds.util.SSLPinningConfigs;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.auth.TlsIdentity;

/**
 * With pinning configured, every server call checks the server's certificate. The stand-in
 * serves https; the JVM trusts its certificate the way a device trusts a CA-issued one.
 */
@RunWith(RobolectricTestRunner.class)
public class PinningTest {

    private StrongAuthFixture fx;
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        fx = new StrongAuthFixture(true);
        // An in-memory keystore holding only the server's certificate. load(null, null) creates it
        // empty.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", fx.server.certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        // The default factory is global to the JVM, so it is saved before being replaced and put
        // back in tearDown.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        fx.stop();
    }

    /**
     * Builds an enabled pinning config with one certificate and the given matching method.
     */
    private SSLPinningConfigs pins(X509Certificate certificate, SSLPinningConfigs.PinningEnum method) {
        SSLPinningConfigs configs = new SSLPinningConfigs();
        configs.initWithSSLPinningData(true, Collections.singletonList(certificate), method);
        return configs;
    }

    @Test
    public void matchingPinPassesAndAnotherKeyFails() throws Exception {
        // Pinning the server's own public key lets the activation and the transaction setup below
        // proceed.
        assertEquals("SUCCESS", fx.handler.configureSSLPinning(pins(fx.server.certificate(), SSLPinningConfigs.PinningEnum.PUBLIC_KEY)).getStatus());
        assertEquals("SUCCESS", fx.activate("acc-1", "TM", "Card 1", false));
        fx.server.registerTransaction("acc-1", "TM", "1", "Pay 10 EUR", null, null);

        // A new identity for the same host name has a different key. Pinning its certificate makes
        // both the fetch and the PIN check fail the pin check.
        X509Certificate other = TlsIdentity.create("localhost").certificate();
        fx.handler.configureSSLPinning(pins(other, SSLPinningConfigs.PinningEnum.CERTIFICATE));
        assertEquals("ERROR_PINNING_FAILURE", fx.handler.getTransaction().getErrorCode());
        assertEquals("ERROR_PINNING_FAILURE", fx.handler.verifyPin(StrongAuthFixture.PIN).getErrorCode());

        // Pinning the server's own certificate again restores access, because each
        // configureSSLPinning call replaces the earlier config.
        fx.handler.configureSSLPinning(pins(fx.server.certificate(), SSLPinningConfigs.PinningEnum.CERTIFICATE));
        assertEquals("SUCCESS", fx.handler.getTransaction().getStatus());
    }

    @Test
    public void activationIsRefusedAgainstAnUnpinnedServer() throws Exception {
        fx.handler.configureSSLPinning(pins(TlsIdentity.create("localhost").certificate(), SSLPinningConfigs.PinningEnum.PUBLIC_KEY));
        fx.server.registerActivation("ref-1", "code-1", "acc-1", "TM", false);

        // No account exists yet, which shows the pin is also checked on the activation call.
        AccountActivationDetails details = fx.handler.verifyActivation("ref-1", "code-1", fx.server.url(), "Card 1");
        assertEquals("ERROR_PINNING_FAILURE", details.getErrorCode());
    }

    @Test
    public void pinningConfigWithoutCertificatesIsRejected() {
        // A null config, or an enabled one with an empty certificate list, is a config error. A
        // config that was never initialised is accepted.
        assertEquals("ERROR_PINNING_CONFIG", fx.handler.configureSSLPinning(null).getErrorCode());
        SSLPinningConfigs empty = new SSLPinningConfigs();
        empty.initWithSSLPinningData(true, Collections.<X509Certificate>emptyList(), SSLPinningConfigs.PinningEnum.CERTIFICATE);
        assertEquals("ERROR_PINNING_CONFIG", fx.handler.configureSSLPinning(empty).getErrorCode());
        SSLPinningConfigs off = new SSLPinningConfigs();
        assertEquals("SUCCESS", fx.handler.configureSSLPinning(off).getStatus());
    }
}
