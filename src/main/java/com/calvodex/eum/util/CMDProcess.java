package com.calvodex.eum.util;

/**
 * The result of a command run by CmdExecutor.
 */
public class CMDProcess {

    private String output = "";

    void setOutput(String output) {
        this.output = output;
    }

    /** The command's output with trailing line breaks removed; "" when it gave none. */
    public String getFormattedOutput() {
        return output == null ? "" : output.replaceAll("[\\r\\n]+$", "");
    }
}
