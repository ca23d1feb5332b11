package com.calvodex.apminsight.server.mo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/** A request as the host's servlet container hands it in: parameters, attributes and a body. */
public final class ApmRequests {

    public static HttpServletRequest request(Map<String, String> parameters, String body) {
        Map<String, Object> attributes = new HashMap<>();
        // One stream per request, so the body can be read only once.
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                // Finished once every body byte has been read; an empty body is finished at once.
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        // getHeader always returns null. Any method other than the five named throws
        // UnsupportedOperationException with its name.
        return (HttpServletRequest) Proxy.newProxyInstance(ApmRequests.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter": return parameters.get((String) args[0]);
                case "getAttribute": return attributes.get((String) args[0]);
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                case "getInputStream": return stream;
                case "getHeader": return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    /**
     * Takes names and values in alternating order; an odd count throws
     * ArrayIndexOutOfBoundsException. The body is empty.
     */
    public static HttpServletRequest request(String... parameterPairs) {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < parameterPairs.length; i += 2) {
            parameters.put(parameterPairs[i], parameterPairs[i + 1]);
        }
        return request(parameters, "");
    }

    private ApmRequests() {
    }
}
