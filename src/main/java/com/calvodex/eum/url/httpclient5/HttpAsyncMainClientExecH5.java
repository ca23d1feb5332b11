package com.calvodex.eum.url.httpclient5;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.hc.client5.http.ConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.UserTokenHandler;
import org.apache.hc.client5.http.async.AsyncExecCallback;
import org.apache.hc.client5.http.async.AsyncExecChain;
import org.apache.hc.client5.http.async.AsyncExecChainHandler;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.nio.AsyncDataConsumer;
import org.apache.hc.core5.http.nio.AsyncEntityProducer;
import org.apache.hc.core5.http.nio.CapacityChannel;
import org.apache.hc.core5.http.protocol.HttpProcessor;

/**
 * The transport end of the H5 exec chain. The exchange itself is run by the library's main client
 * exec, built with the H5 protocol processor (so the H5 request/response interceptors and cookie
 * handling apply); this handler records into the HttpClientContextH5 when the request went out,
 * the first byte (response head) and the last byte of each response, and counts the body bytes,
 * stopping the exchange once the context's download limit is passed.
 */
public class HttpAsyncMainClientExecH5 implements AsyncExecChainHandler {

	private final AsyncExecChainHandler mainExec;

	public HttpAsyncMainClientExecH5(HttpProcessor httpProcessor, ConnectionKeepAliveStrategy keepAliveStrategy,
			UserTokenHandler userTokenHandler) {
		try {
			Constructor<?> constructor = Class.forName("org.apache.hc.client5.http.impl.async.HttpAsyncMainClientExec")
					.getDeclaredConstructor(HttpProcessor.class, ConnectionKeepAliveStrategy.class, UserTokenHandler.class);
			constructor.setAccessible(true);
			mainExec = (AsyncExecChainHandler) constructor.newInstance(httpProcessor, keepAliveStrategy, userTokenHandler);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("httpclient5 main client exec not available", e);
		}
	}

	@Override
	public void execute(HttpRequest request, AsyncEntityProducer entityProducer, AsyncExecChain.Scope scope,
			AsyncExecChain chain, AsyncExecCallback asyncExecCallback) throws HttpException, IOException {
		if (!(scope.clientContext instanceof HttpClientContextH5)) {
			mainExec.execute(request, entityProducer, scope, chain, asyncExecCallback);
			return;
		}
		HttpClientContextH5 contextH5 = (HttpClientContextH5) scope.clientContext;
		if (contextH5.getAttribute("reqstarttime") == null) {
			contextH5.setAttribute("reqstarttime", System.currentTimeMillis());
		}
		contextH5.setHttpRequestSent(true);
		contextH5.addToEventTimeLine(System.currentTimeMillis(), "http.req.sent", request.getMethod() + " " + request.getRequestUri());
		mainExec.execute(request, entityProducer, scope, chain, new AsyncExecCallback() {

			@Override
			public AsyncDataConsumer handleResponse(HttpResponse response, EntityDetails entityDetails) throws HttpException, IOException {
				contextH5.setFbTime(System.currentTimeMillis());
				AsyncDataConsumer consumer = asyncExecCallback.handleResponse(response, entityDetails);
				if (entityDetails == null) {
					contextH5.setLbTime(contextH5.getFbTime());
				}
				if (consumer == null) {
					return null;
				}
				return new AsyncDataConsumer() {
					@Override
					public void updateCapacity(CapacityChannel capacityChannel) throws IOException {
						consumer.updateCapacity(capacityChannel);
					}

					@Override
					public void consume(ByteBuffer src) throws IOException {
						contextH5.countToReadBytes(src.remaining());
						consumer.consume(src);
						if (contextH5.isDownloadNeedToRestrict()) {
							// The download limit (or "read no content") stops the exchange here; the
							// bytes read so far make the response.
							contextH5.setLbTime(System.currentTimeMillis());
							throw new CancellationException("Download limit reached");
						}
					}

					@Override
					public void streamEnd(List<? extends Header> trailers) throws HttpException, IOException {
						contextH5.setLbTime(System.currentTimeMillis());
						consumer.streamEnd(trailers);
					}

					@Override
					public void releaseResources() {
						consumer.releaseResources();
					}
				};
			}

			@Override
			public void handleInformationResponse(HttpResponse response) throws HttpException, IOException {
				asyncExecCallback.handleInformationResponse(response);
			}

			@Override
			public void completed() {
				if (contextH5.getLbTime() < 0) {
					contextH5.setLbTime(System.currentTimeMillis());
				}
				asyncExecCallback.completed();
			}

			@Override
			public void failed(Exception cause) {
				asyncExecCallback.failed(cause);
			}
		});
	}
}
