package com.calvodex.eum.util;

import java.util.logging.Logger;

/**
 * Log of the real-browser agent process: logger "RBM", written to &lt;eum.home&gt;/logs/rbm*.txt
 * once initializeRBMLogs has run.
 */
public class RBMLog {

    private static final Logger LOGGER = Logger.getLogger("RBM");

    private static boolean initialized = false;

    public static synchronized void initializeRBMLogs() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            LOGGER.addHandler(EUMLog.newFileHandler("rbm%g.txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void log(String msg) {
        LOGGER.info(msg);
    }

    public static void logError(String msg) {
        LOGGER.severe(msg);
    }
}
