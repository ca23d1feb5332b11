/*
 * Builds the per-request transport context that tool handlers later read when they call the
 * backend API. For each configured entry in McpServerConnector.toolCallHeaders, it takes either
 * the incoming request's header or a fixed default value.
 */
package com.calvodex.mcp.server.util;

import com.calvodex.mcp.client.McpServerConnector;

import io.modelcontextprotocol.server.McpTransportContext;
import io.modelcontextprotocol.server.McpTransportContextExtractor;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

public class CustomMcpTransportContextExtractor implements McpTransportContextExtractor<HttpServletRequest> {

    @Override
    public McpTransportContext extract(HttpServletRequest request, McpTransportContext transportContext) {
        McpTransportContext ctx = transportContext.copy();

        Map<String,Map<String,String>> toolRequestHeaders = McpServerConnector.toolCallHeaders;

        for(String headerKey: toolRequestHeaders.keySet()){
            Map<String,String> headerInfo = toolRequestHeaders.get(headerKey);
            // An entry marked is_dynamic copies the client's header of the same name, and only
            // when it is present and non-empty; otherwise that key is left out of the context.
            if(headerInfo.containsKey("is_dynamic")){
                String headerValue =  request.getHeader(headerKey);
                if(headerValue !=null && !headerValue.isEmpty()){
                    ctx.put(headerKey,headerValue);
                }
            }
            else{
                // A non-dynamic entry always gets its configured default_value, whatever the
                // client sent.
                ctx.put(headerKey,headerInfo.get("default_value"));
            }
        }
        return ctx;
    }

}
