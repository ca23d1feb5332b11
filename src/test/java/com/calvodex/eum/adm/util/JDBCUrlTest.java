/*
 * Checks that JDBCUrl splits MySQL, SQL Server and Oracle thin URLs into database type, host,
 * port, database and properties. It also checks that a URL with no host is refused with
 * URISyntaxException. Each case only builds a JDBCUrl and reads its getters.
 */
package com.calvodex.eum.adm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URISyntaxException;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The JDBC URL shapes behind Tomcat's connection details. */
class JDBCUrlTest {

    @Test
    void urlShapesDefaultPortsAndProperties() throws Exception {
        // No port is written, so the expected 3306 is JDBCUrl's MySQL default, and the query after
        // ? becomes the attribute map.
        JDBCUrl mysql = new JDBCUrl("jdbc:mysql://db.local/shop?useSSL=false&serverTimezone=UTC");
        assertEquals("mysql", mysql.getDatabaseType());
        assertEquals(3306, mysql.getPortNumber());
        assertEquals("shop", mysql.getDatabase());
        assertEquals(Map.of("useSSL", "false", "serverTimezone", "UTC"), mysql.getAttributes());

        // Here the database name comes from the semicolon-separated databaseName property, not
        // from a path.
        JDBCUrl mssql = new JDBCUrl("jdbc:sqlserver://127.0.0.1:1533;databaseName=crm;encrypt=false");
        assertEquals("sqlserver", mssql.getDatabaseType());
        assertEquals("127.0.0.1", mssql.getHostIp());
        assertEquals(1533, mssql.getPortNumber());
        assertEquals("crm", mssql.getDatabase());

        JDBCUrl oracle = new JDBCUrl("jdbc:oracle:thin:@//orahost:1522/ORCLPDB1");
        assertEquals("oracle", oracle.getDatabaseType());
        assertEquals("orahost", oracle.getHostName());
        assertEquals("ORCLPDB1", oracle.getDatabase());

        // an in-memory database has no host: not a connection to list
        assertThrows(URISyntaxException.class, () -> new JDBCUrl("jdbc:h2:mem:test"));
    }
}
