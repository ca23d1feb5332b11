/*
 * Turns a JSON list of API operations into MCP tools and registers each one on a sync MCP server.
 * Each tool's handler maps the call's arguments onto path placeholders, headers and form or query
 * parameters, then calls the backend at McpServerConnector.appServerBaseURI. The headers collected
 * by the transport context extractor are sent as well. Each call returns the response body as the
 * tool result. The tool list from the last full load is kept in a static array, which
 * listRegisteredTools exposes.
 */
package com.calvodex.mcp.server.util;

import com.calvodex.mcp.client.McpServerConnector;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.McpTransportContext;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterTools {
    
    private static final Logger LOGGER = Logger.getLogger(RegisterTools.class.getName());
    /**
     * Holds the name, description and inputSchema objects from the last load that finished without
     * error; it starts empty.
     */
    private static JSONArray toolSchemaFromOpenAPI = new JSONArray();

    private RegisterTools(){}

    private static RegisterTools instance=null;

    public static RegisterTools getInstance(){
        if(instance==null){
            instance = new RegisterTools();
        }
        return instance;
    }

    public JSONArray listRegisteredTools(){
        return toolSchemaFromOpenAPI;
    }

    public void loadToolsFromOpenAPISpec(McpSyncServer syncServer ,boolean reload,String mcpHomePath) {
        // With reload false, a non-empty list means tools were already loaded, so the file is not
        // read again; reload true always reloads.
        if(!reload && !toolSchemaFromOpenAPI.isEmpty()){
            // Tools already loaded
            return;
        }
        JSONArray toolsList = new JSONArray();
        InputStream inputStream= null;
        
        try {
            inputStream = new FileInputStream(mcpHomePath+File.separator+"api-schema.json");
        } catch (FileNotFoundException e) {
            LOGGER.log(Level.SEVERE, "api-schema.json file not found", e);
        }

        // A missing file leaves the stream null, so the method returns without registering
        // anything and keeps the previous tool list.
        if(inputStream==null){
            LOGGER.warning("api-schema.json file not found");
            return;
        }
        
        try {
            // The lines are joined with no separator, giving one string that must parse as a
            // top-level JSON array.
            String resourceAsString = new BufferedReader(new InputStreamReader(inputStream)).lines()
            .reduce("", (a, b) -> a + b);

            JSONArray toolsArray = new JSONArray(resourceAsString);
            for(int i=0;i<toolsArray.length();i++){
                JSONObject tool = toolsArray.getJSONObject(i);
                String name = tool.optString("operationId");
                String description = tool.optString("description");
                String method = tool.optString("method");
                String path = tool.optString("path");
                // optJSONObject gives null when input_schema is absent, and inputSchema.toString()
                // then throws. That lands in the catch below and ends the load.
                JSONObject inputSchema = tool.optJSONObject("input_schema");

                JSONArray queryParameterNames =tool.optJSONArray("query_parameters");
                JSONArray headerParameterNames =tool.optJSONArray("header_parameters");
                JSONArray pathParameterNames =tool.optJSONArray("path_parameters");

                JSONObject paramLocationMap = new JSONObject();

                // query_parameters are kept under "body". sendRequest sends them form-encoded for
                // POST, PUT and PATCH, and as the query string for GET and DELETE. A missing array
                // is stored as null, which JSONObject.put drops, so the handler's null checks cover
                // it.
                paramLocationMap.put("body",queryParameterNames);
                paramLocationMap.put("header", headerParameterNames);
                paramLocationMap.put("path", pathParameterNames);

                JSONObject toolObj = new JSONObject();
                toolObj.put("name", name);
                toolObj.put("description", description);
                // JSONObject.put with a null value stores nothing, so a tool without a schema has
                // no inputSchema key in this list.
                toolObj.put("inputSchema", inputSchema);

                toolsList.put(toolObj);

                /**
                 * Registering one new API as tool
                 */
                McpServerFeatures.SyncToolSpecification registeredTool = registerTool(name,description,inputSchema.toString(),path,method,paramLocationMap);
               
                // Each tool is added to the server at once, so if a later element fails, tools
                // already added stay on the server.
                syncServer.addTool(registeredTool);
                
            }        
            
        } catch (Exception e) {
            // Any parse or registration error stops the loop here, so toolSchemaFromOpenAPI is not
            // replaced and keeps its earlier contents.
            LOGGER.severe("Error while reading api-schema.json: " + e.getMessage());
            return;
        } finally {
            try {
                // inputStream is known to be non-null here, because the null case returned
                // earlier.
                inputStream.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Error while closing api-schema.json", e);
            }
        }
        // The list is replaced only after every element was registered.
        toolSchemaFromOpenAPI = toolsList;
        LOGGER.info("Registered tools from OpenAPI spec successfully");
    }

    /**
     * The returned handler captures path, method and paramLocationMap, and it reads the base URI
     * and the arguments anew on each tool call.
     */
    public McpServerFeatures.SyncToolSpecification registerTool(String toolName, String toolDescription, String schema, String path, String method, JSONObject paramLocationMap) {

            // Build the Tool object with schema + metadata
            McpSchema.Tool tool = McpSchema.Tool.builder()
                    .name(toolName)
                    .description(toolDescription)
                    .inputSchema(schema)
                    .build();

            // Register the Tool with its callback handler
            
            return McpServerFeatures.SyncToolSpecification.builder().tool(tool).callHandler((exchange, callToolRequest) -> {

                String baseUri = McpServerConnector.appServerBaseURI;
                Map<String, Object> arguments = callToolRequest.arguments();

                JSONArray pathParams = paramLocationMap.optJSONArray("path");
                JSONArray headerParams = paramLocationMap.optJSONArray("header");
                JSONArray bodyParams = paramLocationMap.optJSONArray("body");

                String constructedPath = path;
                JSONObject headers = new JSONObject();
                JSONObject bodyObj = new JSONObject();


                // Handle path parameters
                if (pathParams != null) {
                    for (Object key : pathParams.toList()) {
                        String keyStr = key.toString();
                        if (arguments.containsKey(keyStr)) {
                            // Each placeholder is replaced only when that argument is supplied.
                            // For example, with path "/requests/{id}" and id "a b", this gives
                            // "/requests/a%20b"; a missing argument leaves "{id}" in the path.
                            constructedPath = constructedPath.replace("{" + keyStr + "}", encodePathSegment(arguments.get(keyStr).toString()));
                        }
                    }
                }

                // Handle header parameters
                if (headerParams != null) {
                    for (Object key : headerParams.toList()) {
                        String keyStr = key.toString();
                        if (arguments.containsKey(keyStr)) {
                            // Only declared header names are taken from the arguments; any other
                            // argument is ignored here.
                            headers.put(keyStr, arguments.get(keyStr));
                        }
                    }
                }

                // Handle body parameters
                if (bodyParams != null) {
                    for (Object key : bodyParams.toList()) {
                        String keyStr = key.toString();
                        if (arguments.containsKey(keyStr)) {
                            bodyObj.put(keyStr, arguments.get(keyStr));
                        }
                    }
                }

                try {
                    // An empty parameter object is passed as null, so sendRequest builds an empty
                    // query string.
                    HttpResponse<String> httpResponse =sendRequest(baseUri + constructedPath, method, !bodyObj.isEmpty()?bodyObj.toString():null, headers,exchange.transportContext());
                    // Only 200 and 201 count as success; any other status, such as 204, comes back
                    // as an error result with the status and body in its text.
                    if(httpResponse.statusCode() == 200 || httpResponse.statusCode() == 201){
                        String result = httpResponse.body();
                        return new McpSchema.CallToolResult(result, false);
                    }
                    
                    String result = "HTTP Status: "+httpResponse.statusCode() +" Message: "+httpResponse.body();
                    return new McpSchema.CallToolResult(result, true);

                } catch (Exception e) {
                    // Network, timeout and URI errors from sendRequest end here and become an
                    // error result, so the exception never reaches the MCP client.
                    LOGGER.log(Level.SEVERE, "Error executing tool: {0}", toolName);
                    LOGGER.log(Level.SEVERE,"", e);
                    String result = "Error executing tool: "+toolName+" Message: "+e.getMessage();
                    return new McpSchema.CallToolResult(result, true);
                }
            }).build();
        }

        private static String encodePathSegment(String value) {
            // URLEncoder encodes for forms, so a space becomes "+". A literal "+" is first encoded
            // to %2B, so this replace only affects spaces.
            String encoded = URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
            // URLEncoder leaves dots as they are. Escaping "." and ".." (".." becomes "%2E%2E")
            // stops the value from being read as a dot segment that moves up the path.
            if (".".equals(encoded) || "..".equals(encoded)) {
                encoded = encoded.replace(".", "%2E");
            }
            return encoded;
        }

        private HttpResponse<String> sendRequest(String url, String method, String body, JSONObject headers, McpTransportContext ctx) throws Exception {
        
                // A new HttpClient is created for every tool call.
                HttpClient client = HttpClient.newHttpClient();
                String finalUrl = url;

                // Convert body into query string
                StringBuilder queryParameters = new StringBuilder();
                // The body JSON is parsed back and form-encoded. For example, {"q":"a
                // b","status":"open"} gives pairs such as q=a+b&status=open, in the order of the
                // JSONObject's key set.
                if (body != null && !body.isEmpty()) {
                    JSONObject bodyJson = new JSONObject(body);
                    for (String key : bodyJson.keySet()) {
                        if (queryParameters.length() != 0) {
                            queryParameters.append("&");
                        }
                        queryParameters.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                                .append("=")
                                .append(URLEncoder.encode(bodyJson.optString(key), StandardCharsets.UTF_8));
                    }
                }

                HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                        .uri(URI.create(finalUrl))
                        .timeout(Duration.ofSeconds(McpServerConnector.apiRequestTimeOut));

                // Only keys configured in toolCallHeaders are forwarded, and only when the
                // extractor put a non-null value for them into the context.
                for(String key:McpServerConnector.toolCallHeaders.keySet()){
                    Object headerValue = ctx.get(key);
                    if(headerValue !=null){
                        requestBuilder.header(key, headerValue.toString());
                    }
                }

                // Headers
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        // Builder.header adds a value and does not replace one, so a tool argument
                        // with the same name as a context header sends both values.
                        requestBuilder.header(key, headers.get(key).toString());
                    }
                }

                // Method binding
                if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method)) {
                    // For POST, PUT and PATCH, the parameters go in the request body as a form.
                    requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");
                    requestBuilder.method(method.toUpperCase(Locale.ROOT), HttpRequest.BodyPublishers.ofString(queryParameters.toString()));
                } else if ("GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method)) {
                    // For GET and DELETE, the parameters are appended with "&" when the URL
                    // already has a query, otherwise with "?". For example, "/x?a=1" with b=2
                    // becomes "/x?a=1&b=2".
                    finalUrl = url + (url.contains("?") ? "&" : "?") + queryParameters.toString();
                    requestBuilder.uri(URI.create(finalUrl)).method(method.toUpperCase(Locale.ROOT), HttpRequest.BodyPublishers.noBody());
                }

                // This blocks until the response body has been read in full as a string;
                // IOException and InterruptedException pass up to the handler's catch.
                return client.send(requestBuilder.build(),
                        HttpResponse.BodyHandlers.ofString());
            
        }
}
