package com.calvodex.eum.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Runs an external command (no shell) and collects its output into a CMDProcess.
 */
public class CmdExecutor {

    private final String[] command;
    private final boolean mergeErrorStream;
    private final long id;

    /**
     * @param command          the program and its arguments
     * @param mergeErrorStream when true the command's error output is read together with its output
     * @param id               the id of the task (the monitor id), used in the log
     */
    public CmdExecutor(String[] command, boolean mergeErrorStream, long id) {
        this.command = command;
        this.mergeErrorStream = mergeErrorStream;
        this.id = id;
    }

    /** Runs the command to its end; a command that cannot be started gives empty output. */
    public CMDProcess executeTask() {
        CMDProcess result = new CMDProcess();
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(mergeErrorStream);
            if (!mergeErrorStream) {
                pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            }
            Process process = pb.start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append("\n");
                }
            }
            process.waitFor();
            result.setOutput(out.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            EUMLog.log(id + " : CmdExecutor.executeTask() interrupted");
        } catch (Exception e) {
            EUMLog.log(id + " : CmdExecutor.executeTask() : " + Util.getStackTrace(e));
        }
        return result;
    }
}
