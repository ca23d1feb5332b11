/*
 * Records each response as an "http.resp.rcvd" timeline event carrying its string form, then
 * appends it to the context's "session-headers" Vector. Since the request interceptor appends to
 * the same Vector, requests and responses interleave in processing order.
 */
package com.calvodex.eum.url.httpclient5;

import java.io.IOException;
import java.util.Vector;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

public class H5ResponseInterceptor implements HttpResponseInterceptor {

	@Override
	public void process(HttpResponse response, EntityDetails entity, HttpContext context) throws HttpException, IOException {
		((HttpClientContextH5)context).addToEventTimeLine(System.currentTimeMillis(),"http.resp.rcvd",response.toString());
		
		Vector v =(Vector) context.getAttribute("session-headers");
		if (v == null) {
			v = new Vector();
		}
		v.add(response);
		context.setAttribute("session-headers", v);
	}

}
