/*
 * Extends the library's pooling connection manager by swapping in a connection operator that wraps
 * the library's default one. For an HttpClientContextH5, connect tries the pre-resolved addresses
 * one at a time, recursing to the next index when an attempt fails. It also wraps the connection
 * initiator so that each socket attempt is timed and logged into the context, and so that the
 * connected session is decorated for TLS timing. For any other context, and for upgrades, calls
 * pass straight to the default operator.
 */
package com.calvodex.eum.url.httpclient5;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.nio.AsyncClientConnectionOperator;
import org.apache.hc.client5.http.nio.ManagedAsyncClientConnection;
import org.apache.hc.core5.concurrent.BasicFuture;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.net.NamedEndpoint;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.reactor.ConnectionInitiator;
import org.apache.hc.core5.reactor.IOSession;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

/**
 * The library's pooling connection manager whose connection operator records, for an exchange run
 * with an HttpClientContextH5: the request and connection start, the connection end, each IP tried
 * (and the reason it failed). It connects to the addresses HttpConnection5 resolved for the host
 * ("resolvedip-&lt;host&gt;"), one after the other until one accepts, and decorates the connected
 * session with IOSessionImplH5 so that the TLS handshake is timed as well.
 */
public class PoolingAsyncClientConnectionManagerH5 extends PoolingAsyncClientConnectionManager {

	public PoolingAsyncClientConnectionManagerH5(TlsStrategy tlsStrategy, PoolReusePolicy poolReusePolicy) {
		// The pool uses STRICT concurrency and a fixed NEG_ONE_MILLISECOND time to live; a null
		// reuse policy falls back to LIFO.
		super(new ConnectionOperatorH5(new OperatorFactory().create(tlsStrategy)), PoolConcurrencyPolicy.STRICT,
				poolReusePolicy == null ? PoolReusePolicy.LIFO : poolReusePolicy, TimeValue.NEG_ONE_MILLISECOND);
	}

	/** Gives access to the library's default connection operator. */
	private static class OperatorFactory extends PoolingAsyncClientConnectionManagerBuilder {
		/**
		 * createConnectionOperator is protected on the library builder, so this subclass exists
		 * only to reach it; null is passed for its other two arguments.
		 */
		AsyncClientConnectionOperator create(TlsStrategy tlsStrategy) {
			return createConnectionOperator(tlsStrategy, null, null);
		}
	}

	private static class ConnectionOperatorH5 implements AsyncClientConnectionOperator {

		private final AsyncClientConnectionOperator operator;

		ConnectionOperatorH5(AsyncClientConnectionOperator operator) {
			this.operator = operator;
		}

		@Override
		public Future<ManagedAsyncClientConnection> connect(ConnectionInitiator connectionInitiator, HttpHost host,
				SocketAddress localAddress, Timeout connectTimeout, Object attachment,
				FutureCallback<ManagedAsyncClientConnection> callback) {
			// Routes into the full overload with a null endpoint name and a null context; that
			// null context fails the HttpClientContextH5 check, so no recording happens on this
			// path.
			return connect(connectionInitiator, host, null, localAddress, connectTimeout, attachment, null, callback);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Future<ManagedAsyncClientConnection> connect(ConnectionInitiator connectionInitiator, HttpHost host,
				NamedEndpoint endpointName, SocketAddress localAddress, Timeout connectTimeout, Object attachment,
				HttpContext context, FutureCallback<ManagedAsyncClientConnection> callback) {
			if (!(context instanceof HttpClientContextH5)) {
				return operator.connect(connectionInitiator, host, endpointName, localAddress, connectTimeout, attachment, context, callback);
			}
			HttpClientContextH5 contextH5 = (HttpClientContextH5) context;
			long now = System.currentTimeMillis();
			// Set only when absent, so the earliest start survives later connects within the same
			// exchange, while the connection start below is overwritten by each connect.
			if (contextH5.getAttribute("reqstarttime") == null) {
				contextH5.setAttribute("reqstarttime", now);
			}
			contextH5.setConStartTime(now);
			contextH5.addToEventTimeLine(now, "http.con.start", host.toHostString());
			List<InetAddress> addresses = null;
			// Pre-resolved addresses are looked up only for a host given by name; when no list is
			// stored, addresses stays null and the host is connected as given.
			if (host.getAddress() == null) {
				addresses = (List<InetAddress>) contextH5.getAttribute("resolvedip-" + host.getHostName());
			}
			// Returned to the caller at once; exactly one attempt in the recursive chain completes
			// or fails it, and the caller's callback is attached to it.
			BasicFuture<ManagedAsyncClientConnection> future = new BasicFuture<ManagedAsyncClientConnection>(callback);
			connect(connectionInitiator, host, addresses, 0, endpointName, localAddress, connectTimeout, attachment, contextH5, future);
			return future;
		}

		private void connect(ConnectionInitiator connectionInitiator, HttpHost host, List<InetAddress> addresses, int index,
				NamedEndpoint endpointName, SocketAddress localAddress, Timeout connectTimeout, Object attachment,
				HttpClientContextH5 contextH5, BasicFuture<ManagedAsyncClientConnection> future) {
			HttpHost target = host;
			// For example, with addresses [A, B], index 0 connects to A. If A fails, 0 + 1 < 2, so
			// B is tried. If B also fails, 1 + 1 < 2 is false, and the future fails with B's
			// exception. An empty list leaves the target as the original host.
			if (addresses != null && index < addresses.size()) {
				// Keeps the host name and the port, while the chosen address decides where the
				// socket actually goes.
				target = new HttpHost(host.getSchemeName(), addresses.get(index), host.getHostName(), host.getPort());
			}
			// Wraps the initiator that the default operator calls, so timing brackets each socket
			// connect itself, and the TLS step that follows runs on the decorated session.
			ConnectionInitiator timedInitiator = (remoteEndpoint, remoteAddress, local, timeout, att, sessionCallback) ->
				connectionInitiator.connect(remoteEndpoint, remoteAddress, local, timeout, att, new FutureCallback<IOSession>() {
					@Override
					public void completed(IOSession session) {
						contextH5.setConEndTime(System.currentTimeMillis());
						contextH5.addTriedIp(ip(remoteAddress));
						contextH5.addToEventTimeLine(contextH5.getConEndTime(), "http.con.end", ip(remoteAddress));
						// The session is decorated only after the connection end is stamped, so
						// TLS timing always starts after the connect time has been recorded.
						sessionCallback.completed(IOSessionDecoratorH5.INSTANCE.decorate(session, contextH5));
					}

					@Override
					public void failed(Exception ex) {
						// A failed address is recorded both in the tried list and, with its
						// reason, in the failed list.
						contextH5.addTriedIp(ip(remoteAddress));
						contextH5.addFailedIp(ip(remoteAddress), ex.toString());
						contextH5.addToEventTimeLine(System.currentTimeMillis(), "http.con.failed", ip(remoteAddress), ex.toString());
						sessionCallback.failed(ex);
					}

					@Override
					public void cancelled() {
						sessionCallback.cancelled();
					}
				});
			// Falls back to the original host as the endpoint name, so a connect to a raw address
			// still uses the host name for TLS.
			operator.connect(timedInitiator, target, endpointName != null ? endpointName : host, localAddress, connectTimeout,
					attachment, contextH5, new FutureCallback<ManagedAsyncClientConnection>() {
						@Override
						public void completed(ManagedAsyncClientConnection connection) {
							future.completed(connection);
						}

						@Override
						public void failed(Exception ex) {
							if (addresses != null && index + 1 < addresses.size()) {
								connect(connectionInitiator, host, addresses, index + 1, endpointName, localAddress,
										connectTimeout, attachment, contextH5, future);
							} else {
								future.failed(ex);
							}
						}

						@Override
						public void cancelled() {
							// Cancellation stops the chain, and no further address is tried.
							future.cancel();
						}
					});
		}

		/**
		 * Gives the numeric address when the socket address is resolved; otherwise it gives the
		 * address's own text, or "null" when there is no address at all.
		 */
		private static String ip(SocketAddress address) {
			if (address instanceof InetSocketAddress && ((InetSocketAddress) address).getAddress() != null) {
				return ((InetSocketAddress) address).getAddress().getHostAddress();
			}
			return String.valueOf(address);
		}

		/**
		 * Upgrades pass through without timing; the handshake is timed by the session decorated at
		 * connect.
		 */
		@Override
		public void upgrade(ManagedAsyncClientConnection conn, HttpHost host, Object attachment) {
			operator.upgrade(conn, host, attachment);
		}

		@Override
		public void upgrade(ManagedAsyncClientConnection conn, HttpHost host, NamedEndpoint endpointName, Object attachment,
				HttpContext context, FutureCallback<ManagedAsyncClientConnection> callback) {
			operator.upgrade(conn, host, endpointName, attachment, context, callback);
		}
	}
}
