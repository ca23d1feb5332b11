// Stand-in for the PlatformAI library's constants (no registry serves it): only the model type used by the MCP client.
package com.zoho.platformai.ai.constants;

public final class PlatformAIConstants {

    private PlatformAIConstants() {
    }

    /**
     * Kind of model a request is meant for; the label is what a request's "category" carries.
     */
    public enum ModelType {
        CHAT("chat");

        private final String modelLabel;

        ModelType(String modelLabel) {
            this.modelLabel = modelLabel;
        }

        public String getModelLabel() {
            return modelLabel;
        }
    }
}
