/*
 * Wraps the library's client TLS strategy builder behind a fluent builder of the same shape. Each
 * setter forwards its argument to one shared library builder and returns this, so the calls can be
 * chained in any order before build.
 */
package com.calvodex.eum.url.httpclient5;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.core5.function.Factory;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.reactor.ssl.TlsDetails;

/**
 * Builds the client TLS strategy of the H5 connection manager. The handshake timings are recorded
 * by IOSessionImplH5, through which every connection of that manager starts TLS.
 */
public class ClientTlsStrategyBuilderH5 {

	/**
	 * Every setter writes into this one builder, so settings accumulate until build is called.
	 */
	private final ClientTlsStrategyBuilder builder = ClientTlsStrategyBuilder.create();

	public static ClientTlsStrategyBuilderH5 create() {
		return new ClientTlsStrategyBuilderH5();
	}

	public ClientTlsStrategyBuilderH5 useSystemProperties() {
		builder.useSystemProperties();
		return this;
	}

	public ClientTlsStrategyBuilderH5 setSslContext(SSLContext sslContext) {
		builder.setSslContext(sslContext);
		return this;
	}

	public ClientTlsStrategyBuilderH5 setTlsVersions(TLS... tlsVersions) {
		builder.setTlsVersions(tlsVersions);
		return this;
	}

	public ClientTlsStrategyBuilderH5 setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		builder.setHostnameVerifier(hostnameVerifier);
		return this;
	}

	/**
	 * The annotation silences the deprecation warning that the library's setTlsDetailsFactory
	 * raises.
	 */
	@SuppressWarnings("deprecation")
	public ClientTlsStrategyBuilderH5 setTlsDetailsFactory(Factory<SSLEngine, TlsDetails> tlsDetailsFactory) {
		builder.setTlsDetailsFactory(tlsDetailsFactory);
		return this;
	}

	/**
	 * Returns the library's strategy as configured by whatever setters were called before this
	 * point.
	 */
	public TlsStrategy build() {
		return builder.build();
	}
}
