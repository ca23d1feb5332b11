/*
 * Hands every HTTP request on this servlet to the MCP SDK's streamable HTTP transport, and shuts
 * the shared MCP server down when the container destroys the servlet.
 */
package com.calvodex.mcp.server.servlet;

import com.calvodex.mcp.server.util.MCPServerHolder;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class MCPServlet extends HttpServlet{

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The first call builds the transport and server, so getTransport below is non-null; a
        // failed setup throws here and the request goes no further.
        MCPServerHolder.getInstance(req);
        // Delegate all HTTP streamable protocol to SDK
        MCPServerHolder.getTransport().service(req, resp);
    }

    @Override
    public void destroy() {
        // Cleanly shut down MCP server resources
        MCPServerHolder.close();
        super.destroy();
    }
}
