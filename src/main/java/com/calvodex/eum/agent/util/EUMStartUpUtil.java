package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;

/**
 * Helpers of the agent's process utilities, which also run before the agent's log is set up.
 */
public class EUMStartUpUtil {

    /** Writes the line to the agent log (the log itself falls back to the console when it has no handler). */
    public static void printStr(String str) {
        EUMLog.log(str);
    }
}
