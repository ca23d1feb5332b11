/*
 * Implements JDBC's Driver over H2: connect parses the Informix URL, opens an H2 TCP connection
 * and wraps it in a Connection proxy. That proxy's Statements pass execute and addBatch SQL
 * through toH2, and its DatabaseMetaData answers version questions from one DBINFO query; every
 * other call goes straight to the H2 object.
 */
package com.calvodex.eum.stubs.rdbms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for IBM's Informix JDBC driver (the monitor loads it as com.informix.jdbc.IfxDriver).
 * It accepts jdbc:informix-sqli://HOST:PORT/DATABASE:INFORMIXSERVER=...;... URLs and connects to
 * the {@link InformixStandIn} listening at HOST:PORT, the given database, user and password. The
 * statements it hands out turn the Informix SQL forms the monitor sends into H2's: "..." string
 * literals, SELECT FIRST n, database:table names, column[a,b] substrings, CURRENT and
 * INTERVAL (n) DAY TO DAY. Connection failures carry the Informix error texts.
 */
public class InformixDriver implements Driver {

    static final String PREFIX = "jdbc:informix-sqli:";
    /** Informix column names that are keywords in H2. */
    static final String H2_SETTINGS = "NON_KEYWORDS=VALUE,OFFSET,NUMBER,SIZE,LOCK,TYPE,CLASS,NAME,STATE,USER";

    private static final Pattern URL = Pattern.compile("jdbc:informix-sqli://([^:/]+|\\[[^\\]]+\\]):(\\d+)/([^:;]*)(?::(.*))?");

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            throw new SQLException("Invalid URL: " + url);
        }
        String host = m.group(1);
        String port = m.group(2);
        String database = m.group(3);
        String server = "";
        if (m.group(4) != null) {
            // Of these settings only INFORMIXSERVER is read, and only for the error text below,
            // whereas the real driver acts on such settings when it connects.
            for (String kv : m.group(4).split(";")) {
                if (kv.toUpperCase().startsWith("INFORMIXSERVER=")) {
                    server = kv.substring("INFORMIXSERVER=".length());
                }
            }
        }
        String user = info.getProperty("user");
        Connection h2;
        try {
            h2 = new org.h2.Driver().connect("jdbc:h2:tcp://" + host + ":" + port + "/mem:" + database + ";IFEXISTS=TRUE;" + H2_SETTINGS, info);
        } catch (SQLException e) {
            if ("28000".equals(e.getSQLState())) {
                throw new SQLException("Incorrect password or user " + user + "@" + host + " is not known on the database server.", "28000", -951, e);
            }
            if (e.getErrorCode() == 90146 || e.getErrorCode() == 90013) {
                throw new SQLException("Database not found or no system permission.", "IX000", -329, e);
            }
            throw new SQLException("Attempt to connect to database server (" + server + ") failed.", "08004", -908, e);
        }
        return wrap(h2, database);
    }

    private static Connection wrap(Connection h2, String database) {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "createStatement":
                    return statement((Statement) invoke(h2, method, args), database);
                case "getMetaData":
                    return metaData(h2);
                // prepareStatement and prepareCall land here, so their SQL reaches H2 as written,
                // while the real driver lets the server parse Informix SQL on every path.
                default:
                    return invoke(h2, method, args);
            }
        };
        return (Connection) Proxy.newProxyInstance(InformixDriver.class.getClassLoader(), new Class<?>[] {Connection.class}, handler);
    }

    private static Statement statement(Statement h2, String database) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (method.getName().startsWith("execute") || method.getName().equals("addBatch"))) {
                args[0] = toH2((String) args[0], database);
            }
            return invoke(h2, method, args);
        };
        return (Statement) Proxy.newProxyInstance(InformixDriver.class.getClassLoader(), new Class<?>[] {Statement.class}, handler);
    }

    /** The server's version comes from DBINFO('version', ...) of the stand-in. */
    private static DatabaseMetaData metaData(Connection h2) throws SQLException {
        DatabaseMetaData md = h2.getMetaData();
        int[] version = new int[2];
        try (Statement st = h2.createStatement();
             ResultSet rs = st.executeQuery("SELECT DBINFO('version', 'major'), DBINFO('version', 'minor')")) {
            rs.next();
            version[0] = rs.getInt(1);
            version[1] = rs.getInt(2);
        }
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getDatabaseMajorVersion":
                    return version[0];
                case "getDatabaseMinorVersion":
                    return version[1];
                case "getDatabaseProductVersion":
                    return version[0] + "." + version[1];
                default:
                    return invoke(md, method, args);
            }
        };
        return (DatabaseMetaData) Proxy.newProxyInstance(InformixDriver.class.getClassLoader(), new Class<?>[] {DatabaseMetaData.class}, handler);
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Informix SQL to H2 SQL; string literals are left alone apart from their quotes. */
    static String toH2(String sql, String database) {
        StringBuilder out = new StringBuilder();
        Matcher lit = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"").matcher(sql);
        int last = 0;
        while (lit.find()) {
            out.append(code(sql.substring(last, lit.start()), database));
            String s = lit.group();
            out.append(s.startsWith("\"") ? "'" + s.substring(1, s.length() - 1).replace("'", "''") + "'" : s);
            last = lit.end();
        }
        out.append(code(sql.substring(last), database));
        String h2 = out.toString().trim();
        Matcher first = Pattern.compile("(?i)^SELECT\\s+FIRST\\s+(\\d+)\\s").matcher(h2);
        if (first.find()) {
            h2 = "SELECT " + h2.substring(first.end()) + " FETCH FIRST " + first.group(1) + " ROWS ONLY";
        }
        return h2;
    }

    private static String code(String part, String database) {
        // database:table names; the current database's tables are its own, others are schemas
        Matcher m = Pattern.compile("\\b(\\w+):(\\w+)").matcher(part);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, m.group(1).equalsIgnoreCase(database) ? m.group(2) : m.group(1) + "." + m.group(2));
        }
        m.appendTail(sb);
        return sb.toString()
                .replaceAll("(\\w+(?:\\.\\w+)?)\\[(\\d+),(\\d+)\\]", "SUBSTRING($1, $2, $3 - $2 + 1)")
                .replaceAll("(?i)INTERVAL\\s*\\((\\d+)\\)\\s*DAY\\s+TO\\s+DAY", "INTERVAL '$1' DAY")
                .replaceAll("(?i)\\bCURRENT\\b(?!_)", "LOCALTIMESTAMP");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // 4.50 is a fixed value here, while the real driver reports the version of its own build.
        return 4;
    }

    @Override
    public int getMinorVersion() {
        return 50;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
