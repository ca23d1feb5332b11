package com.calvodex.eum.framework.DeclarativeDC.http;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiRequest;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.ApiDCContext;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.Util;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends the requests of the declarative api pipeline through the agent's HTTP engine
 * ({@link HttpConnection}) and times each one into the run's {@link ApiDCContext}.
 */
public final class ApiHttpClient {

    /** Processed-params key of the default request timeout, in seconds. */
    public static final String PARAM_TIMEOUT = "timeout";

    private static final int DEFAULT_TIMEOUT = 30;

    private static final String CONTEXT = "default";

    private ApiHttpClient() {
    }

    /** The settings of one run, taken from the processed params. */
    public static Settings settings(Map<String, Object> processedParams) {
        Object timeout = processedParams.get(PARAM_TIMEOUT);
        return new Settings(timeout == null ? DEFAULT_TIMEOUT : Util.parseInt(timeout.toString(), DEFAULT_TIMEOUT));
    }

    /**
     * Sends {@code request} (GET when it names no method) and adds its time to the context. An
     * I/O failure is returned as an unsuccessful response with code -1, not thrown.
     */
    public static Response send(ApiDCContext ctx, ApiRequest request) {
        Settings settings = ctx.getHttpSettings() != null ? ctx.getHttpSettings() : new Settings(DEFAULT_TIMEOUT);
        int timeout = request.getTimeout() != null ? request.getTimeout() : settings.getTimeout();
        String method = request.getMethod() == null || request.getMethod().isBlank() ? "GET"
                : request.getMethod().trim().toUpperCase();
        String body = request.getBody() == null ? "" : request.getBody();
        List<NVPair> headers = new ArrayList<>();
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            headers.add(new NVPair(header.getKey(), header.getValue()));
        }
        NVPair[] headerPairs = headers.toArray(new NVPair[0]);

        HttpConnection con = null;
        long start = System.currentTimeMillis();
        try {
            String file = new URL(request.getUrl()).getFile();
            con = new HttpConnection(request.getUrl());
            con.setSOTimeOut(timeout);
            con.setTimeout(timeout * 1000L);
            con.setContext(CONTEXT);
            com.calvodex.eum.url.httpclient.Response response;
            switch (method) {
                case "POST":
                    response = con.PostXml(file, body, headerPairs, null);
                    break;
                case "PUT":
                    response = con.PutXml(file, body, headerPairs);
                    break;
                case "PATCH":
                    response = con.PatchXml(file, body, headerPairs);
                    break;
                case "DELETE":
                    response = body.isEmpty() ? con.Delete(file, "", headerPairs) : con.DeleteBody(file, body, headerPairs);
                    break;
                case "HEAD":
                    response = con.Head(file, "", headerPairs);
                    break;
                default:
                    response = con.Get(file, "", headerPairs);
            }
            byte[] data = response.getData();
            int code = response.getStatusCode();
            return new Response(code, data == null ? "" : new String(data, StandardCharsets.UTF_8),
                    code / 100 == 2 ? "" : Util.trim(response.getHttpMessage()));
        } catch (Exception e) {
            return new Response(-1, "", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            ctx.addRequestTime(System.currentTimeMillis() - start);
            if (con != null) {
                con.shutdown(CONTEXT);
            }
        }
    }

    /** Per-run client settings: the default request timeout in seconds. */
    public static final class Settings {

        private final int timeout;

        Settings(int timeout) {
            this.timeout = timeout;
        }

        public int getTimeout() {
            return timeout;
        }
    }

    /** Outcome of one request: HTTP status (-1 when none came), body and error text (never null). */
    public static final class Response {

        private final int code;
        private final String body;
        private final String error;

        Response(int code, String body, String error) {
            this.code = code;
            this.body = body;
            this.error = error == null ? "" : error;
        }

        public boolean isSuccess() {
            return code >= 200 && code < 300;
        }

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }

        public String getError() {
            return error;
        }
    }
}
