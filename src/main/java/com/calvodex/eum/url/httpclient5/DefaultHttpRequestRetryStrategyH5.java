/*
 * Decides whether an HTTP request is retried after an I/O exception or a 429 response, starting
 * from the stock HttpClient 5 strategy and then adjusting its answer with state kept on the
 * request's HttpClientContextH5, which every non-null context must be. An exception-driven retry
 * records the retried URI, clears the request-sent flag and logs a timeline event. Both retry
 * paths reset timing metrics when there were no redirects and an SSL start time was recorded.
 */
package com.calvodex.eum.url.httpclient5;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;

import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.MalformedChunkCodingException;
import org.apache.hc.core5.http.TruncatedChunkException;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http2.H2CorruptFrameException;
import org.apache.hc.core5.http2.H2StreamResetException;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

public class DefaultHttpRequestRetryStrategyH5 extends DefaultHttpRequestRetryStrategy {
	public DefaultHttpRequestRetryStrategyH5() {
		// Allows one attempt beyond the first, 5 ms apart; the listed exceptions are refused by
		// the superclass, and only status 429 is retried by the response path.
		super(1, Timeout.ofMilliseconds(5), RETRY_SKIPPED_EXCEPTIONS, STATUS_CODE_TO_RETRY);
		maxRetries = 1;
	}

	public DefaultHttpRequestRetryStrategyH5(int maxRetries, TimeValue defaultRetryInterval) {
		super(maxRetries, defaultRetryInterval, RETRY_SKIPPED_EXCEPTIONS, STATUS_CODE_TO_RETRY);
		this.maxRetries = maxRetries;
	}

	public DefaultHttpRequestRetryStrategyH5(final int maxRetries,
			final TimeValue defaultRetryInterval,
			final Collection<Class<? extends IOException>> clazzes,
			final Collection<Integer> codes) {
		super(maxRetries, defaultRetryInterval, clazzes, codes);
		this.maxRetries = maxRetries;
	}
	
	private static final Collection<Class<? extends IOException>> RETRY_SKIPPED_EXCEPTIONS = new HashSet<>(Arrays.asList(
            InterruptedIOException.class,
            UnknownHostException.class,
            NoRouteToHostException.class,
            H2CorruptFrameException.class,
			H2StreamResetException.class,
			TruncatedChunkException.class,
			MalformedChunkCodingException.class
    ));
	
	private static final Set<Integer> STATUS_CODE_TO_RETRY = new HashSet<>(Arrays.asList(
			HttpStatus.SC_TOO_MANY_REQUESTS
			));
	
	/**
	 * Copy of the retry count, used by the forced-retry rule in retryRequest.
	 */
	int maxRetries;

	@Override
	public boolean retryRequest(HttpRequest request, IOException exception, int execCount, HttpContext context) {

		boolean isRetry = super.retryRequest(request, exception, execCount, context);

		// Even after the superclass gives up, a ConnectionClosedException on a URI other than the
		// last retried one is marked for retry, though the checks below can still refuse it: with
		// maxRetries 1, execCount 2, lastRetriedUrl /a and a failing /b, isRetry becomes true.
		if (!isRetry && execCount > maxRetries && context != null && context.getAttribute("lastRetriedUrl") != null) {
			if (!context.getAttribute("lastRetriedUrl").equals(request.getRequestUri()) && exception instanceof ConnectionClosedException) {
				isRetry = true;
			}
		}

		if(context != null) {
			// The cast assumes every context given to this strategy is an HttpClientContextH5.
			HttpClientContextH5 httpClientContextH5 = (HttpClientContextH5) context;
			if (isRetry) {
				String exMessage = exception.getMessage() == null ? "" : exception.getMessage();

				//Unretriable scenario for connection reset by peer
				if (exMessage.equals("Connection reset by peer")) {
					httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(), "http.req.fail",
							new String[]{exception.toString()});
					return Boolean.FALSE;
				}
				else if ((exMessage.equals("Connection is closed") || exMessage.equals("Connection closed by peer"))
						&& httpClientContextH5.isHttpRequestSent() && httpClientContextH5.getBytesReadForCurrentHttpReq() <= 0) {
					// retry allowed: request was sent but no response bytes were read
				}
				else if (exception instanceof ConnectionClosedException) {
					// Any other closed connection is refused here without a timeline event; the
					// message checks come first so the sent-but-unanswered case above still
					// retries.
					return false;
				}

				// Stored so the forced-retry rule above can tell a new URI from the one already
				// retried.
				context.setAttribute("lastRetriedUrl", request.getRequestUri());
				httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(),
						"http.req.retry", new String[]{exception.toString()});
				if (httpClientContextH5.isDebugEnabled())
					httpClientContextH5.getDebugLogger().log(Level.INFO, " Exception caused retry : ", exception);
				
				//Resetting network Stack to indicate that Current Http Request is yet to be sent again
				httpClientContextH5.setHttpRequestSent(false);
				
				//Resetting time blocks for redirections or request-retry
				if(httpClientContextH5.getRedirectLocations().size() == 0 && httpClientContextH5.getSslStartTime() > 0) {
					httpClientContextH5.resetTimeMetricsForRequestRetry();
				}


				// A handshake failing with unrecognized_name flips SNISupported: an absent value
				// becomes FALSE and any existing value is replaced by null, so repeated failures
				// alternate.
				if (exMessage.endsWith("unrecognized_name") && exception instanceof SSLHandshakeException) {
					//Update the SNI usage in HttpClientContext.
					context.setAttribute("SNISupported", context.getAttribute("SNISupported") == null ? Boolean.FALSE : null);
					if (httpClientContextH5.isDebugEnabled())
						httpClientContextH5.getDebugLogger().log(Level.INFO , "SNI Swapped : " + context.getAttribute("SNISupported"));
				}
			} else {
				// Requests not retried are recorded as failures here; refusals made inside the
				// branch above return early.
				httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(), "http.req.fail",
						new String[]{exception.toString()});
			}
		}
		return isRetry;
	}
	
	@Override
	public boolean retryRequest(HttpResponse response, int execCount, HttpContext context) {
		// The superclass retries only the codes passed in, 429 by default, and also applies its
		// attempt limit; this override only adds bookkeeping.
		boolean isRetry = super.retryRequest(response, execCount, context);
		if (isRetry && context != null) {
			HttpClientContextH5 httpClientContextH5 = (HttpClientContextH5) context;
			httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(), "http.req.retry",
					new String[]{});
			//Resetting time blocks for redirections or request-retry
			if(httpClientContextH5.getRedirectLocations().size() == 0 && httpClientContextH5.getSslStartTime() > 0) {
				httpClientContextH5.resetTimeMetricsForRequestRetry();
			}
		}
		return isRetry;
	}
}
