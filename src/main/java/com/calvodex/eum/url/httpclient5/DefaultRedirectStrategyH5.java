package com.calvodex.eum.url.httpclient5;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Follows redirects as the library does and records each hop into the HttpClientContextH5: the
 * location joins the "http_urls" list, "lasturl" holds the latest one, and the redirection time
 * runs from the start of the first request to the moment the last redirect response arrived.
 */
public class DefaultRedirectStrategyH5 extends DefaultRedirectStrategy {

	@SuppressWarnings("unchecked")
	@Override
	public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException {
		URI location = super.getLocationURI(request, response, context);
		if (context instanceof HttpClientContextH5) {
			HttpClientContextH5 contextH5 = (HttpClientContextH5) context;
			long now = System.currentTimeMillis();
			if (contextH5.getRedirectionStartTime() < 0) {
				Object reqStart = contextH5.getAttribute("reqstarttime");
				contextH5.setRedirectionStartTime(reqStart != null ? (Long) reqStart : now);
			}
			contextH5.setRedirectionEndTime(now);
			List<URI> urls = (List<URI>) contextH5.getAttribute("http_urls");
			if (urls == null) {
				urls = new LinkedList<URI>();
				contextH5.setAttribute("http_urls", urls);
			}
			urls.add(location);
			contextH5.setAttribute("lasturl", location.toString());
			contextH5.addToEventTimeLine(now, "http.redirect", location.toString());
		}
		return location;
	}
}
