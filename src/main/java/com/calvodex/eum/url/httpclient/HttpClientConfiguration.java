/*
 * Holds HTTP client settings as plain mutable fields with getters and setters; hasProxy is the
 * only method that derives a value from them.
 */
package com.calvodex.eum.url.httpclient;

public class HttpClientConfiguration {

	private int soTimeout = 30;

	private int ioThread = 1;
	
	private boolean ignoreTrust = false;
	
	private boolean ignoreHost = false;
	
	private String proxyHost=null;
	
	/**
	 * -1 marks that no proxy port is set, and hasProxy rejects any port at or below zero.
	 */
	private int proxyPort=-1;

	
	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int sotimeout) {
		this.soTimeout = sotimeout;
	}	

	public int getIoThread() {
		return ioThread;
	}

	public void setIoThread(int ioThread) {
		this.ioThread = ioThread;
	}

	public boolean isIgnoreTrust() {
		return ignoreTrust;
	}

	public void setIgnoreTrust(boolean ignoreTrust) {
		this.ignoreTrust = ignoreTrust;
	}

	public boolean isIgnoreHost() {
		return ignoreHost;
	}

	public void setIgnoreHost(boolean ignoreHost) {
		this.ignoreHost = ignoreHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}	
	
	
	/**
	 * True only when the host is non-null and non-empty and the port is positive, so host "proxy"
	 * with port 0 gives false, and port 8080 with an empty host also gives false.
	 */
	public boolean hasProxy()
	{
		return this.proxyHost != null && !"".equals(this.proxyHost) && this.proxyPort>0;
	}
	
}
