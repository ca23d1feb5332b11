/*
 * Mutable holder for one agent's LLM settings, filled through setters and read through getters. It
 * does no validation or defaulting, so every field is null until it is set.
 */
package com.calvodex.mcp.client.config;

/**
 * LLM settings of one agent: provider key, credentials, model and request options.
 */
public class LlmConfiguration {

    private String provider;
    private String apiKey;
    private String organizationId;
    private String model;
    /**
     * maxTokens is boxed, so it stays null until set. The setter takes an int, so once a value is
     * set it cannot be cleared back to null.
     */
    private Integer maxTokens;
    private String configPath;
    private String reasoningEffort;
    private String toolFilterSystemPrompt;

    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }

    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }

    public String getOrganizationId() { return organizationId; }
    public void setOrganizationId(String organizationId) { this.organizationId = organizationId; }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    public Integer getMaxTokens() { return maxTokens; }
    public void setMaxTokens(int maxTokens) { this.maxTokens = maxTokens; }

    public String getConfigPath() { return configPath; }
    public void setConfigPath(String configPath) { this.configPath = configPath; }

    public String getReasoningEffort() { return reasoningEffort; }
    public void setReasoningEffort(String reasoningEffort) { this.reasoningEffort = reasoningEffort; }

    public String getToolFilterSystemPrompt() { return toolFilterSystemPrompt; }
    public void setToolFilterSystemPrompt(String toolFilterSystemPrompt) { this.toolFilterSystemPrompt = toolFilterSystemPrompt; }
}
