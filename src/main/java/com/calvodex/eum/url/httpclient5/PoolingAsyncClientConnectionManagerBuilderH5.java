/*
 * Collects an optional TLS strategy and an optional pool reuse policy, then passes both to the H5
 * connection manager's constructor when build is called.
 */
package com.calvodex.eum.url.httpclient5;

import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.pool.PoolReusePolicy;

/**
 * Builds the pooling connection manager of the H5 clients.
 */
public class PoolingAsyncClientConnectionManagerBuilderH5 {

	/**
	 * Both fields stay null unless set; the manager turns a null reuse policy into LIFO.
	 */
	private TlsStrategy tlsStrategy;
	private PoolReusePolicy poolReusePolicy;

	public static PoolingAsyncClientConnectionManagerBuilderH5 create() {
		return new PoolingAsyncClientConnectionManagerBuilderH5();
	}

	public PoolingAsyncClientConnectionManagerBuilderH5 setTlsStrategy(TlsStrategy tlsStrategy) {
		this.tlsStrategy = tlsStrategy;
		return this;
	}

	public PoolingAsyncClientConnectionManagerBuilderH5 setConnPoolPolicy(PoolReusePolicy poolReusePolicy) {
		this.poolReusePolicy = poolReusePolicy;
		return this;
	}

	/**
	 * Builds with whatever has been set so far, so calling build before any setter passes both
	 * values as null.
	 */
	public PoolingAsyncClientConnectionManagerH5 build() {
		return new PoolingAsyncClientConnectionManagerH5(tlsStrategy, poolReusePolicy);
	}
}
