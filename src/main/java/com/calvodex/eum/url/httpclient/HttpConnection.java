package com.calvodex.eum.url.httpclient;

import com.calvodex.eum.url.httpclient5.HttpConnection5;

/**
 * The engine callers get when they do not ask for client version 5. There is one HTTP engine:
 * every request is handed on to HttpConnection5.
 */
public class HttpConnection extends HttpConnection5 {

	public HttpConnection(String url) {
		super(url);
	}
}
