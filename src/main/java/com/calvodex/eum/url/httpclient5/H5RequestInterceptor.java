/*
 * Prepares each outgoing request before it is sent. It fills in a missing authority from the
 * route's target host and can rewrite the Host header to drop default ports. It also infers HTTP/2
 * from the latest ALPN record, strips headers not sent on HTTP/2, and adds fallback Host and
 * User-Agent headers. Last, it appends the request to the context's "session-headers" Vector,
 * which the response interceptor also fills, so that list holds requests and responses in
 * processing order.
 */
package com.calvodex.eum.url.httpclient5;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.HttpVersion;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.ProtocolVersion;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.net.URIAuthority;

public class H5RequestInterceptor implements HttpRequestInterceptor{

	@Override
	public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {
		// The cast means any other context type fails here with a ClassCastException, and the
		// timeline events below depend on it.
		HttpClientContextH5 contextH5=(HttpClientContextH5)context;
		if(request.getAuthority()==null){
			HttpHost httpHost=contextH5.getHttpRoute().getTargetHost();
			if(httpHost!=null){
				int port=httpHost.getPort();
				// Default ports become -1 so the authority carries no port, e.g. a target host on
				// port 443 yields just the host name, while port 8443 is kept.
				if(port==80||port==443)
					port=-1;
				URIAuthority uriAuthority=new URIAuthority(httpHost.getHostName(), port);
				request.setAuthority(uriAuthority);
				contextH5.addToEventTimeLine(System.currentTimeMillis(),"debug.uriauthority.patch.applied");
			}
		}
		// Runs only when a "portLessHostCheck" attribute is present with any non-null value.
		if(context.getAttribute("portLessHostCheck")!=null){
			contextH5.addToEventTimeLine(System.currentTimeMillis(),"debug.uriauthority.portless.host.header.patch");
			final ProtocolVersion ver = context.getProtocolVersion();
			if(!request.containsHeader(HttpHeaders.HOST)){
				URIAuthority authority=request.getAuthority();
				// With no authority, HTTP/1.0 or older returns from process entirely, skipping
				// every later step including the session-headers record, while newer versions fail
				// with ProtocolException.
				if(authority == null) {
		            if (ver.lessEquals(HttpVersion.HTTP_1_0)) {
		                return;
		            }
		            throw new ProtocolException("Target host is unknown");
		        }
				// Rebuilding from host name and port alone drops user info so it never reaches the
				// Host header.
				if(authority.getUserInfo()!=null) {
					authority=new URIAuthority(authority.getHostName(),authority.getPort());
				}
				// Here the authority's port decides: 443 or 80 gives the bare host name, and any
				// other port, including -1, writes the authority's string form.
				if(authority.getPort()==443||authority.getPort()==80) {
					request.addHeader(HttpHeaders.HOST,authority.getHostName());
				}else {
					request.addHeader(HttpHeaders.HOST,authority);
				}
			}else {
				String hostHeaderValue=request.getHeader(HttpHeaders.HOST).getValue();
				URIAuthority authority=request.getAuthority();
				if(authority == null) {
		            if (ver.lessEquals(HttpVersion.HTTP_1_0)) {
		                return;
		            }
		            throw new ProtocolException("Target host is unknown");
		        }
				if(authority.getUserInfo()!=null) {
					authority=new URIAuthority(authority.getHostName(),authority.getPort());
				}
				// Here the existing header's suffix decides, and in both cases the header is
				// rewritten from the request authority rather than from its own old value.
				if(hostHeaderValue!=null && (hostHeaderValue.trim().endsWith(":443") || hostHeaderValue.trim().endsWith(":80"))) {
					request.setHeader(HttpHeaders.HOST,authority.getHostName());
				}else {
					request.setHeader(HttpHeaders.HOST,authority);
				}
			}
		}
		
		ProtocolVersion protocolVersion=request.getVersion();
		
		// ALPN inference applies only when the request has no version; the "ALPN" attribute is a
		// list of maps and only its last entry is checked.
		if(protocolVersion==null && (List<HashMap>)context.getAttribute("ALPN")!=null) {
			List<HashMap> alpnList=(List<HashMap>)context.getAttribute("ALPN");
			HashMap<String, Object> alpnEntry=alpnList.get(alpnList.size()-1);
			URIAuthority uriAuthority=request.getAuthority();
			// The entry matches when host names agree ignoring case and the authority has no port
			// or the entry's "port" equals it; a negotiated value starting with "h2" then selects
			// version 2.0.
			if(uriAuthority.getHostName().equalsIgnoreCase((String)alpnEntry.getOrDefault("host","")) && (uriAuthority.getPort()==-1 ||uriAuthority.getPort()==((Integer)alpnEntry.getOrDefault("port",-1)))){
				if(((String)alpnEntry.getOrDefault("ALPN_Negotiated","")).startsWith("h2"))
					protocolVersion=new HttpVersion(2,0);
			}
		}
		
		if(protocolVersion!=null) {
			//HTTP2
			if(protocolVersion.getMajor()==HttpVersion.HTTP_2.getMajor()) {
					// Connection-specific headers are not allowed in HTTP/2, so a Keep-Alive
					// Connection header and every Host header are removed.
					Header header=request.getHeader(HttpHeaders.CONNECTION);
					if(header!=null && "Keep-Alive".equalsIgnoreCase(header.getValue()))
						request.removeHeaders(HttpHeaders.CONNECTION);
					header=request.getHeader("Host");
					if(header!=null)
						request.removeHeaders("Host");
			}
		}
		
		// A "HOST" context attribute is used only when no Host header remains, which for HTTP/2
		// re-adds a Host removed just above.
		if(context.getAttribute("HOST")!=null && !request.containsHeader(HttpHeaders.HOST))
			request.addHeader(HttpHeaders.HOST, context.getAttribute("HOST"));

		if(!request.containsHeader(HttpHeaders.USER_AGENT))
			request.addHeader(HttpHeaders.USER_AGENT, "Apache-HttpClient/5.5 (Java/"+System.getProperty("java.version")+")");
	
		// The Vector is created on first use and stored back, and the response interceptor appends
		// to the same object.
		Vector v =(Vector) context.getAttribute("session-headers");
		if (v == null) {
			v = new Vector();
		}
		v.add(request);
		context.setAttribute("session-headers", v);
	}

}
