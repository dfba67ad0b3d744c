/*
 * Wraps the platform's default TLS socket factory so that every socket it makes is limited to TLS
 * 1.3, 1.2 and 1.1, as far as the platform supports them. Each createSocket overload hands its
 * arguments to the delegate unchanged and passes the new socket through enableTls. Cipher suites
 * are passed through from the delegate untouched.
 */
package com.att.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory whose sockets speak TLS 1.2 (and 1.1 and 1.3 where the platform has
 * them), also on platforms where those versions are supported but not enabled by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {

	/**
	 * Kept in this order. Versions the socket does not support are skipped, so a socket supporting
	 * TLSv1, TLSv1.1 and TLSv1.2 gets TLSv1.2 and TLSv1.1, and TLSv1 is no longer enabled.
	 */
	private static final String[] PROTOCOLS = { "TLSv1.3", "TLSv1.2", "TLSv1.1" };

	private final SSLSocketFactory delegate;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		// Null key managers, trust managers and random source make the context use the installed
		// providers' defaults.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * A socket that is not an SSLSocket is returned untouched.
	 */
	private Socket enableTls(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
			List<String> enabled = new ArrayList<String>();
			for (String protocol : PROTOCOLS) {
				if (supported.contains(protocol)) {
					enabled.add(protocol);
				}
			}
			// When none of the listed versions is supported, the socket keeps its default enabled
			// protocols.
			if (!enabled.isEmpty()) {
				sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
			}
		}
		return socket;
	}
}
