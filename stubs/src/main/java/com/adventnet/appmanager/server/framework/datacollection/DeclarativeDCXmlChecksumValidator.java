// Stand-in for the management application's checksum validator of declarative data collection
// templates (an outside class, not available from any registry), which the agent's
// TemplateIntegrityVerifier loads by name. It checks the template's SHA-256 against the list of
// shipped templates, conf/DataCollection/checksums.sha256 ("<sha256>  <file name>" lines, as
// sha256sum writes them), under the same home the templates are read from.
package com.adventnet.appmanager.server.framework.datacollection;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class DeclarativeDCXmlChecksumValidator {

    static final String CHECKSUM_LIST = "checksums.sha256";

    private static final String[] HOME_PROPERTIES = { "webnms.rootdir", "eum.home" };

    private DeclarativeDCXmlChecksumValidator() {
    }

    /** True only when the list holds {@code checksum} for the template named {@code xmlName}. */
    public static boolean isChecksumValid(String xmlName, String checksum) {
        if (xmlName == null || checksum == null) {
            return false;
        }
        File list = new File(templateDir(), CHECKSUM_LIST);
        if (!list.isFile()) {
            return false;
        }
        try {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2 && !parts[0].startsWith("#")
                        && xmlName.equals(parts[1].startsWith("*") ? parts[1].substring(1) : parts[1])) {
                    return parts[0].equalsIgnoreCase(checksum);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return false;
    }

    private static File templateDir() {
        File dir = new File("conf", "DataCollection");
        for (String home : HOME_PROPERTIES) {
            String value = System.getProperty(home);
            if (value != null && !value.isBlank()) {
                return new File(value, dir.getPath());
            }
        }
        return dir;
    }
}
