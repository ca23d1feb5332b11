package com.calvodex.eum.util;

/**
 * The result of a command run by CmdExecutor.
 */
public class CMDProcess {

    private final long id;
    private String output = "";
    private int exitCode = -1;

    CMDProcess(long id) {
        this.id = id;
    }

    void setOutput(String output) {
        this.output = output;
    }

    void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    /** The command's output with trailing line breaks removed; "" when it gave none. */
    public String getFormattedOutput() {
        return output == null ? "" : output.replaceAll("[\\r\\n]+$", "");
    }
}
