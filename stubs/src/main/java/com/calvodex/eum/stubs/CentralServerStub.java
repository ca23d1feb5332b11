/*
 * Stand-in for the central management server that the agent registers with and polls
 * (https://<host>:<port>/Agent). It answers the agent's /Agent methods as the agent reads them:
 * checkforupdate and getconfig with the monitors file (<UC mt=.. mid=..> elements), updateagent
 * with the agent's id, updatereport by appending each <DC> report to the reports file (and
 * printing it), shutdownagent, getSeleniumScript (the text of <mid>.script beside the monitors
 * file) and imgFileUpload (the file is kept under uploads/ beside the reports file). When started
 * with an API key, a request with any other key is answered "INVALID KEY".
 *
 * Its certificate is a self-signed one for localhost, made with the JDK's keytool on the first
 * start (conf/centralserver-standin.p12) and put into the agent's trust store conf/eum.truststore.
 *
 * Usage: CentralServerStub <port> <monitors file> <reports file> [api key]
 */
package com.calvodex.eum.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CentralServerStub {

    static final String KEYSTORE = "conf" + File.separator + "centralserver-standin.p12";
    static final String TRUSTSTORE = "conf" + File.separator + "eum.truststore";
    static final char[] PASSWORD = "standin".toCharArray();

    private final File monitorsFile;
    private final File reportsFile;
    private final String apiKey;
    private final HttpsServer server;
    private final Map<String, Integer> agentIds = new HashMap<String, Integer>();
    /** The method of every request served, in order. */
    public final List<String> methods = Collections.synchronizedList(new ArrayList<String>());

    public CentralServerStub(int port, File monitorsFile, File reportsFile, String apiKey) throws Exception {
        this.monitorsFile = monitorsFile;
        this.reportsFile = reportsFile;
        this.apiKey = apiKey;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/Agent", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
        System.out.println("[CentralServerStub] listening on https://localhost:" + getPort() + "/Agent");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the localhost certificate once and puts it into the agent's trust store. */
    private static SSLContext sslContext() throws Exception {
        File ks = new File(KEYSTORE);
        if (!ks.exists()) {
            ks.getAbsoluteFile().getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "centralserver", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:::1",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + out);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keyStore.load(in, PASSWORD);
        }
        Certificate cert = keyStore.getCertificate("centralserver");
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("centralserver", cert);
        try (OutputStream out = new FileOutputStream(TRUSTSTORE)) {
            trustStore.store(out, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = new HashMap<String, String>();
            parse(ex.getRequestURI().getRawQuery(), params);
            if (!contentType.startsWith("multipart/")) {
                parse(new String(raw, StandardCharsets.UTF_8), params);
            }
            String method = String.valueOf(params.get("method"));
            methods.add(method);
            String reply;
            if (apiKey != null && !apiKey.equals(ex.getRequestHeaders().getFirst("apikey"))) {
                reply = "INVALID KEY";
            } else if ("checkforupdate".equals(method) || "getconfig".equals(method)) {
                reply = monitorsFile.exists() ? new String(Files.readAllBytes(monitorsFile.toPath()), StandardCharsets.UTF_8) : "";
            } else if ("updateagent".equals(method)) {
                reply = "<UC AGENTID=\"" + agentId(params.get("agentname")) + "\" APMBUILDNO=\"1\"/>";
            } else if ("updatereport".equals(method)) {
                String report = params.get("reportxml");
                synchronized (this) {
                    Files.write(reportsFile.toPath(), (report + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                System.out.println("[CentralServerStub] report from agent " + params.get("agentid") + ": " + report);
                reply = "SUCCESS";
            } else if ("shutdownagent".equals(method)) {
                System.out.println("[CentralServerStub] shutdownagent from agent " + params.get("agentid") + " (" + params.get("agentname") + ")");
                reply = "SUCCESS";
            } else if ("getSeleniumScript".equals(method)) {
                File script = new File(monitorsFile.getAbsoluteFile().getParentFile(), params.get("mid") + ".script");
                reply = script.exists() ? new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8) : "";
            } else if ("imgFileUpload".equals(method)) {
                reply = saveUpload(raw, contentType);
            } else {
                reply = "UNKNOWN METHOD " + method;
            }
            if ("INVALID KEY".equals(reply) || (!"updatereport".equals(method) && !"shutdownagent".equals(method))) {
                System.out.println("[CentralServerStub] " + method + " from agent " + params.get("agentid") + ("INVALID KEY".equals(reply) ? ": INVALID KEY" : ""));
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignore) {
            }
        } finally {
            ex.close();
        }
    }

    private synchronized int agentId(String agentName) {
        return agentIds.computeIfAbsent(String.valueOf(agentName), n -> agentIds.size() + 1);
    }

    private static void parse(String text, Map<String, String> params) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                // Only the report is URL-encoded by the agent; other values are sent as they are.
                params.put(pair.substring(0, eq).trim(), pair.startsWith("reportxml=") ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
    }

    /** Keeps the file part of a multipart upload under uploads/ beside the reports file. */
    private String saveUpload(byte[] raw, String contentType) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"");
        if (name < 0) {
            return "ERROR=NO FILE";
        }
        String fileName = new File(text.substring(name + 10, text.indexOf('"', name + 10))).getName();
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        File dir = new File(reportsFile.getAbsoluteFile().getParentFile(), "uploads");
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        System.out.println("[CentralServerStub] imgFileUpload saved " + fileName);
        return "SUCCESS";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("Usage: CentralServerStub <port> <monitors file> <reports file> [api key]");
            System.exit(2);
        }
        new CentralServerStub(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args.length > 3 ? args[3] : null).start();
    }
}
