/*
 * Wraps a javax.net.ssl socket factory in the Apache HttpClient SSLSocketFactory through that
 * class's constructor.
 */
package com.att.mobile.android.sdkenhancements.apache.http.conn.ssl;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class SSLSocketFactoryEnhancer {
	
	private SSLSocketFactoryEnhancer() {
		
	}
	
	public static SSLSocketFactory getSSLSocketFactory(javax.net.ssl.SSLSocketFactory socketFactory) {
		return new SSLSocketFactory(socketFactory);
	}
}
