package com.calvodex.eum.util;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The agent's log, on java.util.logging. Every message goes to the logger "EUM" or to its child
 * "EUM.&lt;module&gt;", so one handler on "EUM" (from conf/logging.properties, or the file
 * handler that initializeLog adds when that configures none) gets them all.
 */
public class EUMLog {

    public static final String ROOT = "EUM";

    private static final Logger LOGGER = Logger.getLogger(ROOT);

    private static boolean initialized = false;

    /**
     * Adds a rotating file handler writing &lt;eum.home&gt;/logs/eumagent*.txt to the "EUM" logger
     * unless the logging configuration already gave it (or the root logger) a handler that is
     * not the console.
     */
    public static synchronized void initializeLog() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            if (hasFileHandler(LOGGER) || hasFileHandler(Logger.getLogger(""))) {
                return;
            }
            LOGGER.addHandler(newFileHandler("eumagent%g.txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A rotating (5 x 5 MB, appending) handler of all levels writing &lt;eum.home&gt;/logs/&lt;pattern&gt;. */
    static FileHandler newFileHandler(String pattern) throws Exception {
        File logDir = new File(System.getProperty("eum.home", "."), "logs");
        logDir.mkdirs();
        FileHandler handler = new FileHandler(new File(logDir, pattern).getPath(), 5 * 1024 * 1024, 5, true);
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(Level.ALL);
        return handler;
    }

    private static boolean hasFileHandler(Logger logger) {
        for (Handler h : logger.getHandlers()) {
            if (!(h instanceof java.util.logging.ConsoleHandler)) {
                return true;
            }
        }
        return false;
    }

    public static Logger getLogger(String module) {
        if (module == null || module.isEmpty()) {
            return LOGGER;
        }
        return Logger.getLogger(ROOT + "." + module);
    }

    public static void log(String msg) {
        LOGGER.info(msg);
    }

    public static void log(String module, String msg) {
        getLogger(module).info(msg);
    }

    /** Printed on the console as well as logged. */
    public static void consolePrintln(String msg) {
        System.out.println(msg);
        LOGGER.info(msg);
    }

    /** Detail of URL requests; logged at FINE under the module "URL". */
    public static void logURLdebug(String msg) {
        getLogger("URL").fine(msg);
    }

    public static void logURLinfo(String msg) {
        getLogger("URL").info(msg);
    }
}
