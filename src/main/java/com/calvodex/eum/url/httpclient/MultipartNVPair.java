package com.calvodex.eum.url.httpclient;

/**
 * A multipart field: the value is a String (form field or content type) or a File (upload).
 */
public class MultipartNVPair {

	private final String name;
	private final Object value;

	public MultipartNVPair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
