/*
 * Wraps one httpclient5 cookie so it can travel as the generic Cookie type and be handed back
 * unchanged through getCookie.
 */
package com.calvodex.eum.url.httpclient5;

import com.calvodex.eum.url.httpclient.Cookie;

/**
 * A cookie of the httpclient5 cookie store.
 */
public class CookieH5 extends Cookie {

	private final org.apache.hc.client5.http.cookie.Cookie cookie;

	public CookieH5(org.apache.hc.client5.http.cookie.Cookie cookie) {
		this.cookie = cookie;
	}

	@Override
	public Object getCookie() {
		return cookie;
	}

	/**
	 * Gives only name=value; the cookie's domain, path and expiry are left out.
	 */
	@Override
	public String toString() {
		return cookie.getName() + "=" + cookie.getValue();
	}
}
