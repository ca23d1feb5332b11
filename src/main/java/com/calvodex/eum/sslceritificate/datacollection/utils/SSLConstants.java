/*
 * Shared constants for SSL data collection: the log module name, values read from system
 * properties, and lowercase string identifiers for named TLS checks.
 */
package com.calvodex.eum.sslceritificate.datacollection.utils;

import java.io.File;

public class SSLConstants {

    public static final String LOGGER_MODULE = "SSLCertificateMonitor";

    /**
     * Both property-based values are read once, when the class is initialized, so later property
     * changes are not seen. The nmap path is relative to the starting directory.
     */
    public static final String OS_NAME = System.getProperty("os.name");

    public static final String NMAP_PATH = System.getProperty("user.dir") + File.separator + "Nmap"+ File.separator + "nmap";

    public static final String BEAST = "beast";

    public static final String CRIME = "crime";

    public static final String RC4 = "rc4";

    public static final String FREAK = "freak";

    public static final String LOGJAM = "logjam";

    public static final String SWEET32 = "sweet32";

    public static final String CBC = "cbc";

    public static final String ROBOT = "robot";

    public static final String POODLE_TLS = "poodleTLS";

    public static final String FORWARD_SECRECY = "forwardSecrecy";

    public static final String AEAD = "aead";

    public static final String CHACHA20 = "chacha20";

}
