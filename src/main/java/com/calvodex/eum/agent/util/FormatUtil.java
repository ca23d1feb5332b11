package com.calvodex.eum.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The agent's texts. The language and country come from &lt;eum.home&gt;/conf/EUMServer.properties
 * (eum.server.language, eum.server.country; default en, US); the texts from
 * &lt;eum.home&gt;/conf/EUMResources.properties overlaid by EUMResources_&lt;language&gt;_&lt;COUNTRY&gt;.properties
 * (UTF-8). An unknown key is returned as it is. product.version and build.number are keys of the
 * same files.
 */
public class FormatUtil {

    public static final String RESOURCE_NAME = "EUMResources";

    public static String language = "en";
    public static String country = "US";

    private static Properties texts = new Properties();

    static {
        loadProps();
    }

    /** (Re)reads the locale and the texts, e.g. after the install changed the locale. */
    public static synchronized void loadProps() {
        String confDir = System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator;
        Properties server = read(new File(confDir + "EUMServer.properties"));
        language = server.getProperty("eum.server.language", "en").trim();
        country = server.getProperty("eum.server.country", "US").trim();
        Properties loaded = new Properties();
        loaded.putAll(read(new File(confDir + RESOURCE_NAME + ".properties")));
        loaded.putAll(read(new File(confDir + RESOURCE_NAME + "_" + language + "_" + country + ".properties")));
        texts = loaded;
    }

    private static Properties read(File f) {
        Properties p = new Properties();
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.err.println("FormatUtil : cannot read " + f + " : " + e.getMessage());
            }
        }
        return p;
    }

    /** The text of the key, or the key itself when it has none. */
    public static String getString(String key) {
        if (key == null) {
            return null;
        }
        return texts.getProperty(key, key);
    }

    /** The text of the key with {0}, {1}, ... replaced by the arguments (MessageFormat). */
    public static String getString(String key, String[] args) {
        String pattern = getString(key);
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        try {
            return MessageFormat.format(pattern, (Object[]) args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    public static String getProductVersion() {
        return getString("product.version");
    }

    public static String getBuildNumber() {
        return getString("build.number");
    }
}
