package com.calvodex.apminsight.server.dao;

/**
 * Agent kinds, named as the agents send application.type, with the agent version the server
 * currently ships for each.
 */
public enum InstanceType {
    JAVA(6.0f), DOTNET(6.0f), DOTNET_CORE(6.0f), PHP(4.0f), RUBY(3.0f), NODEJS(3.0f), PYTHON(1.0f), GO(1.0f), OTEL(1.0f);

    private final float currentAgentVersion;

    InstanceType(float currentAgentVersion) {
        this.currentAgentVersion = currentAgentVersion;
    }

    public float getCurrentAgentVersion() {
        return currentAgentVersion;
    }

    public boolean isJava() {
        return this == JAVA;
    }

    public boolean isPhp() {
        return this == PHP;
    }

    public boolean isDotnet() {
        return this == DOTNET || this == DOTNET_CORE;
    }
}
