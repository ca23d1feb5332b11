/*
 * Picks the proxy for each route like the default proxy planner, except that requests without an
 * isAPM context attribute go direct when the target's resolved IP text starts with the
 * donotproxyfor attribute.
 */
package com.calvodex.eum.url.httpclient5;

import java.util.logging.Level;

import org.apache.hc.client5.http.SchemePortResolver;
import org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;

public class DefaultProxyRoutePlannerH5 extends DefaultProxyRoutePlanner {

	public DefaultProxyRoutePlannerH5(HttpHost proxy) {
		super(proxy);
	}

	public DefaultProxyRoutePlannerH5(HttpHost proxy, SchemePortResolver schemePortResolver) {
		super(proxy, schemePortResolver);
	}
	
	@Override
	protected HttpHost determineProxy(final HttpHost target, final HttpContext context)
			throws HttpException {
		HttpClientContextH5 clientContextH5 = (HttpClientContextH5) context;
		if(clientContextH5.getAttribute("isAPM") == null && target.getAddress() != null){
			String doNotProxyFor = (String) clientContextH5.getAttribute("donotproxyfor");
			try {
				if (doNotProxyFor != null && target.getAddress().getHostAddress().startsWith(doNotProxyFor)) {
					if (clientContextH5.isDebugEnabled()) clientContextH5.getDebugLogger().log(Level.INFO, "Proxy is disabled for host address starts with " + doNotProxyFor);
					return null;
				}
			} catch (Exception e) {
				// On failure the exception is printed and the normal proxy applies.
				e.printStackTrace();
			}
		}
		return super.determineProxy(target, context);
	}
}
