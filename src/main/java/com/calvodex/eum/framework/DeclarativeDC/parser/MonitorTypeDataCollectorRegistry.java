package com.calvodex.eum.framework.DeclarativeDC.parser;

import com.calvodex.eum.framework.DeclarativeDC.integrity.TemplateIntegrityVerifier;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.Monitor;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * In-memory registry of monitor-type data collection definitions.
 *
 * <p>Resolves the template file for a monitor type under {@code conf/DataCollection}
 * (named {@code <monitorType>.xml}), <b>verifies its checksum integrity</b>,
 * parses it into a {@link Monitor} model and caches the
 * result under the monitor type, so later lookups do not re-read or re-parse
 * the XML. Later lookups return the cached {@link Monitor} directly.</p>
 *
 * <p>Every monitor-type template is checksum-validated before it is loaded, using
 * the validator of the {@code applicationName} supplied by the caller. A template
 * that fails the check is not loaded and nothing is cached, so a tampered copy is
 * re-validated on the next request.</p>
 *
 * <p><b>If the application name has no registered validator</b> in
 * {@link TemplateIntegrityVerifier}, the template will not be loaded.</p>
 */
public final class MonitorTypeDataCollectorRegistry {

    private static final String TEMPLATE_REL_DIR = "conf" + File.separator + "DataCollection";

    private static final String[] HOME_PROPERTIES = { "webnms.rootdir", "eum.home" };
    private static final Map<String, Monitor> CACHE = new ConcurrentHashMap<>(); // monitorType -> configuration
    private static final Object PARSE_LOCK = new Object(); // serialises parsing on a cache miss

    private MonitorTypeDataCollectorRegistry() {
    }

    /**
     * Returns the parsed definition for {@code monitorType}, parsing and caching
     * it on the first request after checksum-verifying the template. Subsequent
     * calls return the cached definition.
     *
     * @param monitorType     logical monitor type; maps to {@code conf/DataCollection/<monitorType>.xml}
     * @param applicationName name of the calling application used to select its checksum validator
     * @throws IOException                  when the template is missing, cannot be read, or fails verification
     * @throws ParserConfigurationException when the XML parser cannot be initialised
     * @throws SAXException                 when the template is not valid XML
     */
    public static Monitor getMonitor(String monitorType, String applicationName) throws ParserConfigurationException, SAXException, IOException {
        // Rejected up front, because a null key would otherwise throw from ConcurrentHashMap.get.
        if (monitorType == null || monitorType.isBlank()) {
            throw new IllegalArgumentException("Monitor type must not be null or blank.");
        }

        // Lock-free read. Once a type is cached it is never re-verified until invalidate removes
        // it.
        Monitor cached = CACHE.get(monitorType);
        if (cached != null) {
            return cached; // hot path: already parsed
        }

        // One global lock, so first-time parses of different monitor types also wait on each
        // other.
        synchronized (PARSE_LOCK) {
            // Another thread may have parsed and cached this type while this one waited for the
            // lock.
            cached = CACHE.get(monitorType); // re-check inside the lock
            if (cached != null) {
                return cached;
            }

            File templateFile = getTemplateFile(monitorType);
            if (!templateFile.isFile()) {
                throw new IOException("Data collection template not found for monitor type [" + monitorType +
                		"]: " + templateFile.getAbsolutePath());
            }

            // Verify the template's checksum before trusting any of its content. A
            // mismatch throws TemplateIntegrityException and nothing is cached, so a
            // tampered file is also re-checked on the next request.
            TemplateIntegrityVerifier.verify(templateFile, applicationName);

            EUMLog.log("MonitorTypeDataCollectorRegistry : parsing data collection template " +
                templateFile.getAbsolutePath());
            Monitor monitor = MonitorXmlParser.parse(templateFile);
            // Reached only after verification and parsing have both succeeded, so a rejected or
            // unparsable template is never cached.
            CACHE.put(monitorType, monitor);
            return monitor;
        }
    }

    /** Evicts a single cached monitor type so the next request re-parses its template. */
    public static void invalidate(String monitorType) {
        // Synchronised with PARSE_LOCK, so a parse already in progress puts its result before
        // this removal and that result is evicted too.
        synchronized (PARSE_LOCK) {
            CACHE.remove(monitorType);
        }
    }

    /** Resolves the template XML file for a monitor type. */
    static File getTemplateFile(String monitorType) {
        // The monitor type is used verbatim as the file name: "postgres" maps to
        // <home>/conf/DataCollection/postgres.xml.
        return new File(getTemplateDir(), monitorType + ".xml");
    }

    private static File getTemplateDir() {
        // webnms.rootdir takes precedence over eum.home, and blank values are skipped. With
        // neither property set, the path is relative to the working directory.
        for (String home : HOME_PROPERTIES) {
            String value = System.getProperty(home);
            if (value != null && !value.isBlank()) {
                return new File(value, TEMPLATE_REL_DIR);
            }
        }
        return new File(TEMPLATE_REL_DIR);
    }
}
