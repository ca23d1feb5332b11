/*
 * Points eum.home at a temporary conf directory, reloads FormatUtil and checks the locale it picks
 * and the texts it resolves. Afterwards it restores the property and reloads again.
 */
package com.calvodex.eum.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatUtilTest {

    /** Texts of the locale set in EUMServer.properties override the base texts; unknown keys show as the key. */
    @Test
    void textsOfTheConfiguredLocale(@TempDir Path home) throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        // Language de and country DE select EUMResources_de_DE.properties, which overrides keys of
        // the base EUMResources.properties.
        Files.writeString(conf.resolve("EUMServer.properties"), "eum.server.language=de\neum.server.country=DE\n");
        Files.writeString(conf.resolve("EUMResources.properties"), "product.name=Agent\ngreet=Hello {0}\n");
        Files.writeString(conf.resolve("EUMResources_de_DE.properties"), "greet=Hallo {0}\n");
        String old = System.getProperty("eum.home");
        System.setProperty("eum.home", home.toString());
        try {
            FormatUtil.loadProps();
            assertEquals("DE", FormatUtil.country);
            assertEquals("Agent", FormatUtil.getString("product.name"));
            // greet comes from the de_DE file with {0} filled by Welt, while product.name exists
            // only in the base file.
            assertEquals("Hallo Welt", FormatUtil.getString("greet", new String[] { "Welt" }));
            assertEquals("no.such.key", FormatUtil.getString("no.such.key"));
        } finally {
            if (old == null) {
                System.clearProperty("eum.home");
            } else {
                System.setProperty("eum.home", old);
            }
            // Reloading after the restore keeps the temporary texts out of later tests.
            FormatUtil.loadProps();
        }
    }
}
