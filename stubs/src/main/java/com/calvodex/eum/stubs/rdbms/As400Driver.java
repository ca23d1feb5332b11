package com.calvodex.eum.stubs.rdbms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stands in for the path from jt400's JDBC driver to an IBM i database host: a driver for
 * jdbc:as400://HOST;user=..;password=..;... URLs. It is registered by
 * META-INF/services/java.sql.Driver (read in class-path order, so ahead of jt400's when the
 * project's classes come first) and when this class loads. jt400 stays on the class path and the
 * monitor registers its AS400JDBCDriver on every run; when DriverManager asks jt400 first, jt400
 * finds no IBM i host servers on this machine and DriverManager hands the URL on to this driver.
 * It connects to the {@link As400StandIn} at HOST, port from the setting as400.standin.port
 * (default 8471), with the URL's user and password, and rewrites DB2's TABLE(function()) form
 * into H2's.
 */
public class As400Driver implements Driver {

    static final String H2_SETTINGS = "NON_KEYWORDS=SIZE,VALUE";

    static {
        try {
            DriverManager.registerDriver(new As400Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:as400:");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring("jdbc:as400:".length()).replaceFirst("^//", "").split(";");
        String host = parts[0].replaceFirst("/.*$", "");
        Properties props = new Properties();
        props.putAll(info);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                props.setProperty(parts[i].substring(0, eq).trim().toLowerCase(), parts[i].substring(eq + 1));
            }
        }
        String port = System.getProperty("as400.standin.port", "8471");
        Connection h2;
        try {
            h2 = new org.h2.Driver().connect("jdbc:h2:tcp://" + host + ":" + port + "/memFS:as400;IFEXISTS=TRUE;" + H2_SETTINGS, props);
        } catch (SQLException e) {
            if ("28000".equals(e.getSQLState())) {
                throw new SQLException("The user ID or password is not valid for " + host + ".", "08004", -99999, e);
            }
            throw new SQLException("The application requester cannot establish the connection. (" + host + ")", "08001", -99999, e);
        }
        InvocationHandler statements = (proxy, method, args) -> {
            Object result = invoke(h2, method, args);
            return result instanceof Statement && method.getName().equals("createStatement") ? statement((Statement) result) : result;
        };
        return (Connection) Proxy.newProxyInstance(As400Driver.class.getClassLoader(), new Class<?>[] {Connection.class}, statements);
    }

    private static Statement statement(Statement h2) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && method.getName().startsWith("execute")) {
                args[0] = ((String) args[0]).replaceAll("(?i)TABLE\\s*\\(\\s*([\\w.]+\\s*\\([^()]*\\))\\s*\\)", "$1");
            }
            return invoke(h2, method, args);
        };
        return (Statement) Proxy.newProxyInstance(As400Driver.class.getClassLoader(), new Class<?>[] {Statement.class}, handler);
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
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
