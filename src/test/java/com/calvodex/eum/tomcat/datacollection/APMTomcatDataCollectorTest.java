package com.calvodex.eum.tomcat.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.stubs.appservers.DCReport;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** APM Tomcat: the Tomcat monitor of the Tomcat the agent runs in, here an embedded Tomcat in the test JVM. */
class APMTomcatDataCollectorTest {

    @Test
    void tomcatMonitorOfTheAgentsOwnTomcatReadsItsMBeans() throws Exception {
        Tomcat tomcat = new Tomcat();
        File base = Files.createTempDirectory("apmtomcat").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getEngine().setName("Catalina");
        tomcat.getConnector();
        Context ctx = tomcat.addContext("/apm", base.getAbsolutePath());
        Tomcat.addServlet(ctx, "hello", new jakarta.servlet.http.HttpServlet() { });
        ctx.addServletMappingDecoded("/hello", "hello");
        tomcat.start();
        try {
            Properties p = new Properties();
            p.put("mt", "Tomcat");
            p.put("resourceid", "9001");
            p.put("defaultTomcatResId", "9001");
            DCReport r = DCReport.agentRun(p, "MEMORYPOOL", "WEBAPP", "SERVLET", "GLOBALREQUESTPROCESSOR", "JDBC", "THREAD", "STUCKTHREADS", "GCINFO");
            assertTrue(r.attr("Tomcat_Version").startsWith("Apache Tomcat/11"), r.attr("Tomcat_Version"));
            assertTrue(r.table("WEBAPP").stream().anyMatch(a -> "/apm".equals(a.get("Context"))), r.rows("WEBAPP").toString());
            assertTrue(r.table("Servlet").stream().anyMatch(s -> "hello_/apm".equals(s.get("Name"))), r.rows("Servlet").toString());
            assertTrue(r.table("Thread").size() == 1);
            assertTrue(r.table("WEB").size() == 1);
            assertTrue(r.table("WEB").get(0).get("Name").startsWith("http-nio-"), r.rows("WEB").toString());
            assertTrue(r.table("MemoryUsage").size() > 1);
            // a pool without a maximum (Metaspace, max -1) has its free bytes taken against committed, never negative
            assertTrue(r.table("MemoryUsage").stream().anyMatch(m -> "-1".equals(m.get("MaximumBytes"))), r.rows("MemoryUsage").toString());
            assertTrue(r.table("MemoryUsage").stream().allMatch(m -> Long.parseLong(m.get("BytesFree")) >= 0), r.rows("MemoryUsage").toString());

            // a wrong resource id is not the agent's own Tomcat: it goes to the manager application
            p.put("resourceid", "9002");
            assertEquals(false, APMTomcatDataCollector.isAPMTomcat(p));
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
