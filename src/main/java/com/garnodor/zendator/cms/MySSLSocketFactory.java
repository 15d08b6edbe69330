/*
 * Adapts the Apache HttpClient SSLSocketFactory so its sockets come from a JSSE SSLContext. That
 * context is either built from a given trust store through the default TrustManagerFactory or
 * passed in directly. Both createSocket overrides use the context's socket factory, either layered
 * over an existing socket or unconnected.
 */
package com.garnodor.zendator.cms;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

	/**
	 * The field initializer runs before either constructor body; the second constructor replaces
	 * this context with its argument.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// a null truststore falls back to the system's trusted certificates
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);

		// No key managers means no client certificate is offered, and a null SecureRandom uses the
		// default source.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	public MySSLSocketFactory(SSLContext context)
			throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException, UnrecoverableKeyException {
		// The parent gets a null trust store, but the two overrides below never use the parent's
		// own context.
		super((KeyStore) null);
		sslContext = context;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
