/*
 * Wraps a reactor I/O session and forwards nearly every call to it unchanged. startTls wraps both
 * the session initializer and the completion callback. The initializer can narrow the TLS version
 * per host. The callback stamps the handshake end, the cipher suite, the protocol and the ALPN
 * outcome into the shared context before the caller's own callback runs. The context is shared
 * state, written here and read elsewhere through its attributes, so several handshakes on one
 * context add to the same ALPN list.
 */
package com.calvodex.eum.url.httpclient5;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.net.NamedEndpoint;
import org.apache.hc.core5.reactor.Command;
import org.apache.hc.core5.reactor.IOEventHandler;
import org.apache.hc.core5.reactor.IOSession;
import org.apache.hc.core5.reactor.ProtocolIOSession;
import org.apache.hc.core5.reactor.ProtocolUpgradeHandler;
import org.apache.hc.core5.reactor.ssl.SSLBufferMode;
import org.apache.hc.core5.reactor.ssl.SSLSessionInitializer;
import org.apache.hc.core5.reactor.ssl.SSLSessionVerifier;
import org.apache.hc.core5.reactor.ssl.TlsDetails;
import org.apache.hc.core5.reactor.ssl.TransportSecurityLayer;
import org.apache.hc.core5.util.Timeout;

/**
 * A connected I/O session as the H5 connection manager hands it to its connection. Every call goes
 * to the reactor's session; starting TLS also records the handshake start and end times, the
 * protocol, cipher suite and ALPN result into the HttpClientContextH5 of the exchange, and applies
 * a TLS version the context asks for ("tls-version-&lt;host&gt;").
 */
public class IOSessionImplH5 implements ProtocolIOSession {

	private final IOSession session;
	/**
	 * May be null; startTls then passes straight through and records nothing.
	 */
	private final HttpClientContextH5 context;

	public IOSessionImplH5(IOSession session, HttpClientContextH5 context) {
		this.session = session;
		this.context = context;
	}

	/**
	 * Passes a null callback to the longer overload, so the timing and the version choice still
	 * apply when the caller wants no notification.
	 */
	@Override
	public void startTls(SSLContext sslContext, NamedEndpoint endpoint, SSLBufferMode sslBufferMode,
			SSLSessionInitializer initializer, SSLSessionVerifier verifier, Timeout handshakeTimeout) {
		startTls(sslContext, endpoint, sslBufferMode, initializer, verifier, handshakeTimeout, null);
	}

	@Override
	public void startTls(SSLContext sslContext, NamedEndpoint endpoint, SSLBufferMode sslBufferMode,
			SSLSessionInitializer initializer, SSLSessionVerifier verifier, Timeout handshakeTimeout,
			FutureCallback<TransportSecurityLayer> callback) {
		if (context == null) {
			tls().startTls(sslContext, endpoint, sslBufferMode, initializer, verifier, handshakeTimeout, callback);
			return;
		}
		// The caller's initializer runs first, so the version set here overrides any protocols it
		// enabled. For example, if the attribute "tls-version-hostA" holds "TLSv1.2", a handshake
		// with hostA enables TLSv1.2 alone. The attribute value's toString is used, so any object
		// type works; with no attribute, or no endpoint, the enabled protocols are left as they
		// were.
		SSLSessionInitializer versionInitializer = (namedEndpoint, sslEngine) -> {
			if (initializer != null) {
				initializer.initialize(namedEndpoint, sslEngine);
			}
			Object tlsVersion = endpoint == null ? null : context.getAttribute("tls-version-" + endpoint.getHostName());
			if (tlsVersion != null) {
				sslEngine.setEnabledProtocols(new String[] { tlsVersion.toString() });
			}
		};
		// Stamped before the handshake is started, so the span from here to the end time set in
		// recordHandshake covers the whole handshake.
		context.setSslStartTime(System.currentTimeMillis());
		context.addToEventTimeLine(context.getSslStartTime(), "ssl.start", endpoint == null ? "" : endpoint.getHostName());
		// The wrapped callback records first and only then notifies the caller, so the caller
		// already sees the end time and the session details.
		tls().startTls(sslContext, endpoint, sslBufferMode, versionInitializer, verifier, handshakeTimeout,
				new FutureCallback<TransportSecurityLayer>() {
					@Override
					public void completed(TransportSecurityLayer result) {
						recordHandshake(endpoint);
						if (callback != null) {
							callback.completed(result);
						}
					}

					@Override
					public void failed(Exception ex) {
						// A failed handshake adds a timeline event but sets no end time, and a
						// cancelled one records nothing; the end time therefore stays unset on
						// both paths.
						context.addToEventTimeLine(System.currentTimeMillis(), "ssl.failed", ex.toString());
						if (callback != null) {
							callback.failed(ex);
						}
					}

					@Override
					public void cancelled() {
						if (callback != null) {
							callback.cancelled();
						}
					}
				});
	}

	/**
	 * The end time and its timeline event are written even when no session details exist; the
	 * cipher suite, protocol and ALPN entry are written only when an SSLSession is present.
	 */
	@SuppressWarnings("unchecked")
	private void recordHandshake(NamedEndpoint endpoint) {
		context.setSslEndTime(System.currentTimeMillis());
		context.addToEventTimeLine(context.getSslEndTime(), "ssl.end", endpoint == null ? "" : endpoint.getHostName());
		TlsDetails details = getTlsDetails();
		if (details == null || details.getSSLSession() == null) {
			return;
		}
		SSLSession sslSession = details.getSSLSession();
		context.setAttribute("cipherSuiteUsed", sslSession.getCipherSuite());
		context.setAttribute("protocol", sslSession.getProtocol());
		// The list is created once per context and then appended to, so a context that sees
		// several handshakes, one per host it connects to, keeps one entry for each.
		ArrayList<HashMap<String, Object>> alpnList = (ArrayList<HashMap<String, Object>>) context.getAttribute("ALPN");
		if (alpnList == null) {
			alpnList = new ArrayList<HashMap<String, Object>>();
			context.setAttribute("ALPN", alpnList);
		}
		HashMap<String, Object> alpn = new HashMap<String, Object>();
		alpn.put("host", endpoint == null ? "" : endpoint.getHostName());
		// -1 stands for "no endpoint", since no real port is negative.
		alpn.put("port", endpoint == null ? -1 : endpoint.getPort());
		Object requested = sslSession.getValue("ALPN_Requested");
		// The requested list is read from the SSL session's value store; anything that is not a
		// String array, including an absent value, is recorded as an empty string.
		alpn.put("ALPN_Requested", requested instanceof String[] ? Arrays.toString((String[]) requested) : "");
		alpn.put("ALPN_Negotiated", details.getApplicationProtocol() == null ? "" : details.getApplicationProtocol());
		alpnList.add(alpn);
	}

	/**
	 * Throws UnsupportedOperationException when the wrapped session has no TLS layer, so startTls
	 * on a plain session fails instead of silently carrying on without TLS.
	 */
	private TransportSecurityLayer tls() {
		if (!(session instanceof TransportSecurityLayer)) {
			throw new UnsupportedOperationException("TLS upgrade not supported");
		}
		return (TransportSecurityLayer) session;
	}

	/**
	 * Returns null, rather than throwing, when the wrapped session cannot carry TLS, so
	 * recordHandshake simply skips the details in that case.
	 */
	@Override
	public TlsDetails getTlsDetails() {
		return session instanceof TransportSecurityLayer ? ((TransportSecurityLayer) session).getTlsDetails() : null;
	}

	/**
	 * Throws when the wrapped session cannot switch protocols, whereas registerProtocol below
	 * quietly does nothing in the same case.
	 */
	@Override
	public void switchProtocol(String protocolId, FutureCallback<ProtocolIOSession> callback) {
		if (!(session instanceof ProtocolIOSession)) {
			throw new UnsupportedOperationException("Protocol switch not supported");
		}
		((ProtocolIOSession) session).switchProtocol(protocolId, callback);
	}

	@Override
	public void registerProtocol(String protocolId, ProtocolUpgradeHandler upgradeHandler) {
		if (session instanceof ProtocolIOSession) {
			((ProtocolIOSession) session).registerProtocol(protocolId, upgradeHandler);
		}
	}

	@Override
	public NamedEndpoint getInitialEndpoint() {
		return session instanceof ProtocolIOSession ? ((ProtocolIOSession) session).getInitialEndpoint() : null;
	}

	/**
	 * From here on, each call goes to the wrapped session unchanged; only the TLS methods above
	 * add any behaviour.
	 */
	@Override
	public IOEventHandler getHandler() { return session.getHandler(); }
	@Override
	public void upgrade(IOEventHandler handler) { session.upgrade(handler); }
	@Override
	public Lock getLock() { return session.getLock(); }
	@Override
	public void enqueue(Command command, Command.Priority priority) { session.enqueue(command, priority); }
	@Override
	public boolean hasCommands() { return session.hasCommands(); }
	@Override
	public Command poll() { return session.poll(); }
	@Override
	public ByteChannel channel() { return session.channel(); }
	@Override
	public SocketAddress getRemoteAddress() { return session.getRemoteAddress(); }
	@Override
	public SocketAddress getLocalAddress() { return session.getLocalAddress(); }
	@Override
	public int getEventMask() { return session.getEventMask(); }
	@Override
	public void setEventMask(int ops) { session.setEventMask(ops); }
	@Override
	public void setEvent(int op) { session.setEvent(op); }
	@Override
	public void clearEvent(int op) { session.clearEvent(op); }
	@Override
	public void close() { session.close(); }
	@Override
	public void close(CloseMode closeMode) { session.close(closeMode); }
	@Override
	public Status getStatus() { return session.getStatus(); }
	@Override
	public Timeout getSocketTimeout() { return session.getSocketTimeout(); }
	@Override
	public void setSocketTimeout(Timeout timeout) { session.setSocketTimeout(timeout); }
	@Override
	public long getLastReadTime() { return session.getLastReadTime(); }
	@Override
	public long getLastWriteTime() { return session.getLastWriteTime(); }
	@Override
	public long getLastEventTime() { return session.getLastEventTime(); }
	@Override
	public void updateReadTime() { session.updateReadTime(); }
	@Override
	public void updateWriteTime() { session.updateWriteTime(); }
	@Override
	public int read(ByteBuffer dst) throws IOException { return session.read(dst); }
	@Override
	public int write(ByteBuffer src) throws IOException { return session.write(src); }
	@Override
	public boolean isOpen() { return session.isOpen(); }
	@Override
	public String getId() { return session.getId(); }

	/**
	 * Shows the wrapped session's text, so log lines name the real session rather than this
	 * wrapper.
	 */
	@Override
	public String toString() {
		return session.toString();
	}
}
