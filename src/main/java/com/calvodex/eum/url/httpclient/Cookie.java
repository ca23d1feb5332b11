package com.calvodex.eum.url.httpclient;

/**
 * A cookie received by one HTTP engine; getCookie returns the engine's own cookie object so it can
 * be handed back to the same engine on a later request.
 */
public abstract class Cookie {

	public abstract Object getCookie();
}
