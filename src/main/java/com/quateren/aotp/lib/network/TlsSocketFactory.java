/*
 * An SSLSocketFactory that forwards every socket request to the default TLS socket factory. It
 * then enables TLSv1, TLSv1.1 and TLSv1.2 on each returned SSL socket. Cipher suite queries pass
 * straight through, so only the enabled protocol list differs from the delegate's.
 */
package com.quateren.aotp.lib.network;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public final class TlsSocketFactory extends javax.net.ssl.SSLSocketFactory
{

    private javax.net.ssl.SSLSocketFactory delegate;
	/**
	 * setEnabledProtocols replaces the socket's list outright, so any version not named here is
	 * off on sockets from this factory.
	 */
	private static final String[] TLS_PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2"};
	
    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		// With null key managers, trust managers and random source, init uses the installed
		// default managers and a default SecureRandom.
		javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    private static java.net.Socket enableTlsProtocols(final java.net.Socket socket) {
		// Null or non-SSL sockets are returned unchanged.
		if(socket != null && socket instanceof javax.net.ssl.SSLSocket)
			((javax.net.ssl.SSLSocket)socket).setEnabledProtocols(TLS_PROTOCOLS);
		
		return socket;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public final java.net.Socket createSocket(final String host, final int port) throws java.io.IOException, java.net.UnknownHostException {
        return enableTlsProtocols(this.delegate.createSocket(host, port));
    }

    @Override
    public final java.net.Socket createSocket(final String host, final int port, final java.net.InetAddress localAddress, final int localPort) throws java.io.IOException, java.net.UnknownHostException {
        return enableTlsProtocols(this.delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public final java.net.Socket createSocket(final java.net.InetAddress host, final int port) throws java.io.IOException {
        return enableTlsProtocols(this.delegate.createSocket(host, port));
    }

    @Override
    public final java.net.Socket createSocket(final java.net.InetAddress address, final int port, final java.net.InetAddress localAddress, final int localPort) throws java.io.IOException {
        return enableTlsProtocols(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public final java.net.Socket createSocket(final java.net.Socket s, final String host, final int port, final boolean autoClose) throws java.io.IOException {
        // This overload layers TLS over an already connected socket, and the result gets the same
        // protocol list.
        return enableTlsProtocols(this.delegate.createSocket(s, host, port, autoClose));
    }
}
