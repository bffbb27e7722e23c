package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientUtil {

	/**
	 * An HTTP(S) client that trusts what the JVM's trust store (javax.net.ssl.trustStore) trusts.
	 */
	public static HttpClient getSSlConnection() {
		return HttpClientBuilder.create().useSystemProperties().build();
	}
}
