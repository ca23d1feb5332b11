/*
 * Describes one MCP server entry: a required name, an optional command with its argument list, an
 * optional pool size and working directory, an enabled flag, and an optional type and url.
 * fromJsonNode maps a JSON object onto the Builder key by key, skipping keys that are absent or of
 * the wrong shape. build() enforces that a name is set. The argument list is copied by the args
 * setter, again in the constructor and again by getArgs, so a caller's list and the config never
 * share a mutable list.
 */
package com.calvodex.mcp.client.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Configuration for an individual MCP server.
 */
public final class McpServerConfig {
    private final String name;
    private final String command;
    private final List<String> args;
    /**
     * Null means no server-specific size; the stdio pool then falls back to the client default
     * pool size.
     */
    private final Integer poolSize;
    private final String workingDirectory;
    private final boolean enabled;

    //Type and url for HTTP
    private final String type;
    private final String url;


    private McpServerConfig(Builder builder) {
        this.name = builder.name;
        this.command = builder.command;
        this.args = new ArrayList<>(builder.args);
        this.poolSize = builder.poolSize;
        this.workingDirectory = builder.workingDirectory;
        this.enabled = builder.enabled;

        // HTTP Transport
        this.type = builder.type;
        this.url = builder.url;}

    /**
     * Creates configuration from an MCP server JSON node.
     */
    public static McpServerConfig fromJsonNode(String name, JsonNode node) {
        // A missing "enabled" key means enabled; when the key is present, its value is read with
        // asBoolean().
        Builder builder = new Builder()
                .name(name)
                .enabled(!node.has("enabled") || node.get("enabled").asBoolean());

        // Parse command
        JsonNode commandNode = node.get("command");
        // The command is set only when it is a JSON string; a number or object is ignored and
        // command stays null.
        if (commandNode != null && commandNode.isTextual()) builder.command(commandNode.asText());

        // Parse arguments
        JsonNode argsNode = node.get("args");
        // Each element is converted with asText(), so a number 8080 becomes "8080"; a non-array
        // args value leaves the default empty list.
        if (argsNode != null && argsNode.isArray()) {
            List<String> argsList = new ArrayList<>();
            argsNode.forEach(arg -> argsList.add(arg.asText()));
            builder.args(argsList);
        }

        // Parse optional pool size
        if (node.has("poolSize")) builder.poolSize(node.get("poolSize").asInt());

        // Parse optional working directory
        if (node.has("workingDirectory")) builder.workingDirectory(node.get("workingDirectory").asText());

        // Parse HTTP type
        if(node.has("type")) builder.type(node.get("type").asText());

        // Parse URL
        if(node.has("url")) builder.url(node.get("url").asText());

        // A poolSize read with asInt() that is zero or negative, including the 0 that asInt()
        // yields for non-numeric text, has already thrown from the setter; here only a missing
        // name could fail.
        return builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() { return name; }
    public String getCommand() { return command; }
    public List<String> getArgs() { return new ArrayList<>(args); }
    public Integer getPoolSize() { return poolSize; }
    public String getWorkingDirectory() { return workingDirectory; }
    public boolean isEnabled() { return enabled; }
    public String getType() { return type; }
    public String getURL() { return url; }

    public static class Builder {
        private String name;
        private String command;
        /**
         * Starts empty so addArg can append without a prior args() call.
         */
        private List<String> args = new ArrayList<>();
        private Integer poolSize;
        private String workingDirectory;
        /**
         * Enabled by default, matching fromJsonNode's treatment of a missing key.
         */
        private boolean enabled = true;
        private String type;
        private String url;

        public Builder name(String name) {
            this.name = Objects.requireNonNull(name, "Server name cannot be null");
            return this;
        }

        public Builder command(String command) {
            this.command = command;
            return this;
        }

        public Builder args(List<String> args) {
            // Null becomes an empty list, so the field is never null and addArg cannot fail on it.
            this.args = args != null ? new ArrayList<>(args) : new ArrayList<>();
            return this;
        }

        public Builder addArg(String arg) {
            this.args.add(Objects.requireNonNull(arg, "Argument cannot be null"));
            return this;
        }

        public Builder poolSize(Integer poolSize) {
            // Null is allowed and clears any server-specific size; only non-null values of zero or
            // less are rejected.
            if (poolSize != null && poolSize <= 0) {
                throw new IllegalArgumentException("Pool size must be positive");
            }
            this.poolSize = poolSize;
            return this;
        }

        public Builder workingDirectory(String workingDirectory) {
            this.workingDirectory = workingDirectory;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public McpServerConfig build() {
            // The name is the only required field; command, type and url may all stay null.
            Objects.requireNonNull(name, "Server name is required");
            return new McpServerConfig(this);
        }
    }
}
