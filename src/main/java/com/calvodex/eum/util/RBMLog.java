package com.calvodex.eum.util;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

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
            File logDir = new File(System.getProperty("eum.home", "."), "logs");
            logDir.mkdirs();
            FileHandler handler = new FileHandler(new File(logDir, "rbm%g.txt").getPath(), 5 * 1024 * 1024, 5, true);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(Level.ALL);
            LOGGER.addHandler(handler);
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
