package com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One {@code <request id method url timeout>} of an api collector variant, with its headers (in
 * declared order) and optional body. A null method is sent as GET.
 */
public class ApiRequest {

    private String id;
    private String method;
    private String url;
    /** Request timeout in seconds; null takes the client settings' timeout. */
    private Integer timeout;
    private String body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
