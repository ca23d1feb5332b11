/*
 * Sends one remote function call as a SOAP 1.1 request over HTTP or HTTPS and returns the raw
 * result. call() builds the URL from host, port, path and sap-client (plus optional session_mode),
 * adds Basic authorization and a Cookie header when given, wraps the caller's XML fragment in an
 * envelope named after the function, POSTs it, and reads the status, body and Set-Cookie values
 * into an RfcSoapResponse. The constructor fixes the connection settings, while setUseSSL and
 * setResourceId change state that each later call reads. Each call opens its own connection and
 * always disconnects it; failures come back as status -1 rather than exceptions.
 */
package com.calvodex.eum.s4hana.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Raw SOAP 1.1 client for the SAP ICM SOAP RFC endpoint:
 *   POST /sap/bc/soap/rfc?sap-client=<client>&session_mode=<mode>
 *
 * Builds <SOAP-ENV:Envelope> wrappers around caller-supplied XML body
 * fragments and sends Cookie / Authorization headers with each call.
 */
public class RfcSoapClient {

    private final String host;
    private final int    port;
    private final String sapClient;
    private final String username;
    private final String password;
    private final int    timeoutMs;
    /**
     * Used only in log lines; it stays empty until setResourceId is called.
     */
    private       String resourceId = "";
    /** true = https, false = http. */
    private       boolean useSSL = true;

    /**
     * Both setters change fields read at the start of call(), so a change applies from the next
     * call on.
     */
    public void setResourceId(String resourceId) { this.resourceId = resourceId; }
    public void setUseSSL(boolean useSSL)         { this.useSSL     = useSSL;     }

    public RfcSoapClient(String host, int port, String sapClient,
                         String username, String password, int timeoutMs) {
        this.host      = host;
        this.port      = port;
        this.sapClient = sapClient;
        this.username  = username;
        this.password  = password;
        this.timeoutMs = timeoutMs;
    }

    private static final String RFC_SOAP_PATH = "/sap/bc/soap/rfc";
    private static final String SOAP_ENV_NS   = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String RFC_FUNC_NS   = "urn:sap-com:document:sap:rfc:functions";
    private static final String CONTENT_TYPE  = "text/xml; charset=utf-8";
    /**
     * The header value is the function namespace wrapped in literal double quotes, giving a quoted
     * URI.
     */
    private static final String SOAP_ACTION   = "\"" + RFC_FUNC_NS + "\"";

    /** Captures the HTTP status, raw XML body, and any Set-Cookie headers from a SOAP call. */
    public static class RfcSoapResponse {
        public final int       httpCode;
        /**
         * Null only on the exception path; a missing response stream is read as an empty string.
         */
        public final String    body;
        /**
         * Holds only the name=value part of each Set-Cookie header. It is never null, even when
         * the call failed.
         */
        public final List<String> setCookies;

        RfcSoapResponse(int httpCode, String body, List<String> setCookies) {
            this.httpCode   = httpCode;
            this.body       = body;
            this.setCookies = setCookies;
        }

        /**
         * Only status 200 counts; any other 2xx code, and the -1 failure code, give false.
         */
        public boolean isHttpOk() { return httpCode == HttpURLConnection.HTTP_OK; }
    }

    /**
     * Calls a BAPI, sending Basic authorization when a username is set and the
     * given Cookie header when present. A non-empty {@code sessionMode} is added
     * to the URL as session_mode. Returns httpCode -1 and a null body on exception.
     */
    public RfcSoapResponse call(String bapiName, String bodyXmlFragment,
                                String cookieHeader, String sessionMode) {
        String encodedSapClient;
        // encode() declares a checked exception, so on any failure the unencoded client value is
        // used.
        try { encodedSapClient = URLEncoder.encode(sapClient, "UTF-8"); }
        catch (Exception e) { encodedSapClient = sapClient; }

        StringBuilder urlStr = new StringBuilder(useSSL ? "https://" : "http://")
                .append(host).append(":").append(port).append(RFC_SOAP_PATH)
                .append("?sap-client=").append(encodedSapClient);
        // The mode is appended exactly as passed; a null or empty mode leaves the parameter out.
        if (sessionMode != null && !sessionMode.isEmpty()) {
            urlStr.append("&session_mode=").append(sessionMode);
        }

        // Credentials never appear in the logged URL because they travel in a header.
        EUMLog.log("INFO", "RfcSoapClient :: call() :: RESOURCEID: " + resourceId
                + " :: BAPI: " + bapiName + " :: URL: " + urlStr);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeoutMs);
            // The read timeout applies to each blocking read, not to the call as a whole.
            conn.setReadTimeout(timeoutMs);
            // Needed before getOutputStream() can be used to send the envelope.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", CONTENT_TYPE);
            conn.setRequestProperty("SOAPAction",   SOAP_ACTION);

            if (username != null && !username.isEmpty()) {
                String credentials = username + ":" + password;
                String encoded = Base64.getEncoder()
                        .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
                conn.setRequestProperty("Authorization", "Basic " + encoded);
            }
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                conn.setRequestProperty("Cookie", cookieHeader);
            }

            // Content-Length is the UTF-8 byte count, not the character count; a fragment
            // containing "é" adds two bytes for that single character.
            byte[] body = buildSoapEnvelope(bapiName, bodyXmlFragment)
                    .getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));

            // Closing the stream finishes the request; getResponseCode() below then waits for the
            // reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            int code = conn.getResponseCode();
            List<String> cookies = extractSetCookies(conn);
            // Non-200 replies are read from the error stream, which may be null; readStream turns
            // that into "".
            String responseBody  = (code == HttpURLConnection.HTTP_OK)
                    ? readStream(conn.getInputStream())
                    : readStream(conn.getErrorStream());

            EUMLog.log("INFO", "RfcSoapClient :: call() :: RESOURCEID: " + resourceId
                    + " :: BAPI: " + bapiName + " :: ResponseCode: " + code
                    + " :: Cookies: " + cookies.size());
            return new RfcSoapResponse(code, responseBody, cookies);
        } catch (Exception e) {
            EUMLog.log("RfcSoapClient :: call() :: RESOURCEID: " + resourceId
                    + " :: BAPI: " + bapiName + " :: Exception: " + e.getMessage());
            // Any connect, timeout or I/O error ends up here, so isHttpOk() is false and the body
            // is null.
            return new RfcSoapResponse(-1, null, new ArrayList<>());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Convenience overload: no cookie, no session_mode. */
    public RfcSoapResponse call(String bapiName, String bodyXmlFragment) {
        return call(bapiName, bodyXmlFragment, null, null);
    }

    private String buildSoapEnvelope(String bapiName, String bodyXmlFragment) {
        // A null fragment gives an empty function element.
        String fragment = (bodyXmlFragment == null) ? "" : bodyXmlFragment;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\""   + SOAP_ENV_NS + "\">"
                +  "<SOAP-ENV:Body>"
                +   "<" + bapiName + " xmlns=\"" + RFC_FUNC_NS + "\">"
                +    fragment
                +   "</" + bapiName + ">"
                +  "</SOAP-ENV:Body>"
                + "</SOAP-ENV:Envelope>";
    }

    private List<String> extractSetCookies(HttpURLConnection conn) {
        List<String> cookies = new ArrayList<>();
        Map<String, List<String>> headers = conn.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // The status line appears under a null key and is skipped.
            if (entry.getKey() == null) continue;
            if (entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                for (String raw : entry.getValue()) {
                    // Everything from the first ';' on is dropped, so "A=1; path=/" becomes "A=1".
                    // A value that begins with ';' is kept whole.
                    int semi = raw.indexOf(';');
                    cookies.add(semi > 0 ? raw.substring(0, semi) : raw);
                }
            }
        }
        return cookies;
    }

    /** Hard cap on response size; longer responses are truncated to bound the allocation. */
    private static final int MAX_RESPONSE_BYTES = 20 * 1024 * 1024;   // 20 MB

    private String readStream(InputStream is) throws IOException {
        if (is == null) return "";
        try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder(4096);
            char[] chunk = new char[8192];
            int n;
            while ((n = reader.read(chunk)) != -1) {
                // The limit is checked against the characters already in sb. With sb at the limit
                // minus 100 and n=8192, only 100 characters are appended before the loop stops;
                // remaining is 0 when sb is exactly full.
                if (sb.length() + n > MAX_RESPONSE_BYTES) {
                    // Truncate rather than throw; the partial body is returned.
                    int remaining = MAX_RESPONSE_BYTES - sb.length();
                    if (remaining > 0) sb.append(chunk, 0, remaining);
                    EUMLog.log("RfcSoapClient :: readStream() :: response exceeded "
                            + MAX_RESPONSE_BYTES + " bytes \u2014 truncating to avoid OutOfMemoryError"
                            + " (kept " + sb.length() + " chars)");
                    break;
                }
                sb.append(chunk, 0, n);
            }
            // The reader is closed on return, which also closes the underlying stream.
            return sb.toString();
        }
    }
}
