/*
 * Starts an embedded Tomcat on localhost that serves one async servlet at /mcp/live. Before that,
 * it copies the home path, API base URI, tool-call headers and timeout into static fields of
 * McpServerConnector. Those fields are written before the servlet is created and before Tomcat
 * starts. Because they are static, a later start in the same JVM overwrites them. main turns
 * command-line arguments into these values, calls start, prints the bound URL and then blocks.
 */
package com.calvodex.mcp.server;

import com.calvodex.mcp.client.McpServerConnector;
import com.calvodex.mcp.server.servlet.MCPServlet;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;

/**
 * Hosts MCPServlet in embedded Tomcat at /mcp/live (async, as the streamable HTTP transport needs).
 * The server reads its settings from McpServerConnector's static fields, which are set here.
 * Usage: McpServerStarter port mcpHome apiBaseURI [toolCallHeadersJson [apiRequestTimeOutSeconds]]
 */
public class McpServerStarter {

    public static Tomcat start(int port, String mcpHome, String apiBaseURI, Map<String, Map<String, String>> toolCallHeaders,
            long apiRequestTimeOut) throws Exception {
        McpServerConnector.mcpHomePath = mcpHome;
        McpServerConnector.appServerBaseURI = apiBaseURI;
        McpServerConnector.toolCallHeaders = toolCallHeaders;
        McpServerConnector.apiRequestTimeOut = apiRequestTimeOut;

        Tomcat tomcat = new Tomcat();
        // Tomcat needs a base directory for its work files. A fresh temporary directory on each
        // start keeps separate runs apart.
        tomcat.setBaseDir(Files.createTempDirectory("mcp-tomcat").toString());
        tomcat.setPort(port);
        // Binding to localhost means only connections from the same machine are accepted.
        tomcat.getConnector().setProperty("address", "localhost");
        // An empty path makes this the root context with no document base, so /mcp/live is the
        // whole URL path.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "mcp", new MCPServlet()).setAsyncSupported(true);
        context.addServletMappingDecoded("/mcp/live", "mcp");
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Map<String, String>> toolCallHeaders = new HashMap<>();
        // Argument 3, when given, must be a JSON object whose members are themselves objects. Each
        // inner value is stringified, so {"a":{"n":3}} becomes a -> {n -> "3"}. A member that is
        // not an object makes getJSONObject throw.
        JSONObject headers = new JSONObject(args.length > 3 ? args[3] : "{}");
        for (String name : headers.keySet()) {
            Map<String, String> info = new HashMap<>();
            headers.getJSONObject(name).toMap().forEach((key, value) -> info.put(key, String.valueOf(value)));
            toolCallHeaders.put(name, info);
        }
        // Arguments 0 to 2 are required, and if any is missing the array index throws. The timeout
        // defaults to 30 when argument 4 is absent.
        Tomcat tomcat = start(Integer.parseInt(args[0]), args[1], args[2], toolCallHeaders,
                args.length > 4 ? Long.parseLong(args[4]) : 30L);
        System.out.println("MCP server listening on http://localhost:" + tomcat.getConnector().getLocalPort() + "/mcp/live");
        // Blocks the main thread until Tomcat's server is told to shut down.
        tomcat.getServer().await();
    }
}
