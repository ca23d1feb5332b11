/*
 * Checks how MonitorXmlParser maps a monitor template onto its model, and checks the checksum gate
 * in TemplateIntegrityVerifier. The first test parses an inline template that mixes a SQL
 * collector, an API collector and an unknown note tag, then walks the model to check defaults,
 * trimming and null handling. The second test copies the shipped gaussdb.xml into a temp directory
 * and expects verify to accept it only for the application name AppManager, spelled in exact case,
 * and only under a file name that appears in the checksum list.
 */
package com.calvodex.eum.framework.DeclarativeDC.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.framework.DeclarativeDC.integrity.TemplateIntegrityException;
import com.calvodex.eum.framework.DeclarativeDC.integrity.TemplateIntegrityVerifier;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiCollectorVariant;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiRequest;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.Monitor;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.Param;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.MetricMapping;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.SqlCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.SqlCollectorVariant;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitorXmlParserTest {

    @Test
    void readsParamsCollectorsVariantsAndSkipsUnknownTags() throws Exception {
        // The unknown note element under dataCollectors is skipped, so only the SQL and API
        // collectors end up in the model.
        Monitor monitor = MonitorXmlParser.parse(new StringReader("<monitor name='m'><params>"
                + "<param name='a' value='' type='int' default='3'/><param name='b'/></params>"
                + "<dataCollectors><note/>"
                + "<sqlCollector name='S' outputType='scalar' dcComponentName='C'>"
                + "<collectorVariant condition='v gt 1' mode='single'><sql id='q' timeout=' 30 '> SELECT 1 </sql><sql>SELECT 2</sql>"
                + "<metricMappings><metricMapping metric='m1' column='c1'/><metricMapping metric='m2' source='s2' column='c2'/>"
                + "<metricMapping metric='m3' concatColumns='a,,b'/></metricMappings></collectorVariant></sqlCollector>"
                + "<apiCollector name='A'><collectorVariant rowsPath='$.rows'><request url='u'><header name='h' value='v'/>"
                + "<body>{}</body></request></collectorVariant></apiCollector>"
                + "</dataCollectors></monitor>"));

        Param a = monitor.getParamList().get(0);
        // An empty value attribute is kept as an empty string, while param b, which has no value
        // attribute, gets null.
        assertEquals("", a.getValue());
        assertEquals("int", a.getType());
        assertEquals("3", a.getDefaultValue());
        assertNull(monitor.getParamList().get(1).getValue());

        assertEquals(2, monitor.getDataCollectors().getCollectors().size());
        SqlCollector sql = (SqlCollector) monitor.getDataCollectors().getCollectors().get(0);
        assertEquals("C", sql.getDcComponentName());
        SqlCollectorVariant variant = (SqlCollectorVariant) sql.getCollectorVariants().get(0);
        assertEquals("v gt 1", variant.getCondition());
        // The timeout text ' 30 ' is trimmed and parsed to the int 30, while the SQL body keeps
        // its surrounding spaces.
        assertEquals(30, variant.getSqlList().get(0).getTimeout());
        assertEquals(" SELECT 1 ", variant.getSqlList().get(0).getText());
        // A sql element without a timeout gets null, not 0.
        assertNull(variant.getSqlList().get(1).getTimeout());
        MetricMapping m1 = variant.getMetricMappingList().get(0);
        // A mapping with only column uses that column as its source; an explicit source attribute
        // (m2) takes precedence.
        assertEquals("c1", m1.getSource());
        assertEquals("s2", variant.getMetricMappingList().get(1).getSource());
        MetricMapping m3 = variant.getMetricMappingList().get(2);
        // concatColumns makes the mapping derived; the empty entry in 'a,,b' is dropped, leaving
        // [a, b], and the separator defaults to an underscore.
        assertTrue(m3.isDerived());
        assertEquals("[a, b]", m3.getConcatColumns().toString());
        assertEquals("_", m3.getSeparator());

        ApiCollectorVariant api = (ApiCollectorVariant) ((ApiCollector) monitor.getDataCollectors().getCollectors().get(1))
                .getCollectorVariants().get(0);
        assertEquals("$.rows", api.getRowsPath());
        ApiRequest request = api.getRequests().get(0);
        // A request without a method attribute leaves the method null; header values are keyed by
        // name, and the body text is kept as given.
        assertNull(request.getMethod());
        assertEquals("v", request.getHeaders().get("h"));
        assertEquals("{}", request.getBody());
    }

    @Test
    void aTemplateIsVerifiedOnlyForAnApplicationWithAValidatorAndItsListedChecksum(@TempDir Path dir) throws Exception {
        File lf = dir.resolve("gaussdb.xml").toFile();
        // The path is relative to the working directory, so this test reads the shipped template
        // only when run from the project root.
        String shipped = new String(Files.readAllBytes(Paths.get("conf/DataCollection/gaussdb.xml")), StandardCharsets.UTF_8);
        // The copy keeps the name gaussdb.xml, with every LF turned into CRLF; verify returns the
        // hash it matched, which is compared with the hash of the unmodified LF original.
        Files.write(lf.toPath(), shipped.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        // CRLF folded: the shipped checksum still matches
        assertEquals(TemplateIntegrityVerifier.sha256(Paths.get("conf/DataCollection/gaussdb.xml").toFile()),
                TemplateIntegrityVerifier.verify(lf, "AppManager"));
        // A null application name is rejected.
        assertThrows(TemplateIntegrityException.class, () -> TemplateIntegrityVerifier.verify(lf, null));
        // The application name is compared case-sensitively, so lower-case appmanager is rejected.
        assertThrows(TemplateIntegrityException.class, () -> TemplateIntegrityVerifier.verify(lf, "appmanager"));
        File unlisted = dir.resolve("other.xml").toFile();
        Files.write(unlisted.toPath(), shipped.getBytes(StandardCharsets.UTF_8));
        // The same bytes under a name absent from the checksum list are rejected, so the list is
        // keyed by file name as well as by hash.
        assertThrows(TemplateIntegrityException.class, () -> TemplateIntegrityVerifier.verify(unlisted, "AppManager"));
    }
}
