package com.calvodex.eum.adm.util;

import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A JDBC connection URL split into database type, host, port, database and the properties of its
 * query string, by the first JDBCUrlPattern that matches it.
 */
public class JDBCUrl {

    private static final List<JDBCUrlPattern> PATTERNS = new ArrayList<>();
    private static final Map<String, Integer> DEFAULT_PORTS = new HashMap<>();

    static {
        // jdbc:mysql://host:3306/db?useSSL=false, also mariadb, postgresql, db2, h2:tcp, derby, informix-sqli
        JDBCUrlPattern p = new JDBCUrlPattern("^jdbc:(mysql|mariadb|postgresql|db2|h2:tcp|h2:ssl|derby|informix-sqli)://([^:/?;,]+)(?::(\\d+))?(?:/([^?;:]*))?(?:[?;:](.*))?$");
        p.setDbTypeGrpIndx(1);
        p.setHostGrpIndx(2);
        p.setPortGrpIndx(3);
        p.setDbGrpIndx(4);
        p.setQryStrIndx(5);
        p.setJdbcQryStrPropSepr("[&;]");
        p.setJdbcQryStrPropKeyValueSepr("=");
        PATTERNS.add(p);
        // jdbc:sqlserver://host:1433;databaseName=db;encrypt=false
        p = new JDBCUrlPattern("^jdbc:(sqlserver|jtds:sqlserver)://([^:;/\\\\]+)(?:\\\\[^:;]*)?(?::(\\d+))?(?:/([^;]*))?(?:;(.*))?$");
        p.setDbTypeGrpIndx(1);
        p.setHostGrpIndx(2);
        p.setPortGrpIndx(3);
        p.setDbGrpIndx(4);
        p.setQryStrIndx(5);
        p.setJdbcQryStrPropSepr(";");
        p.setJdbcQryStrPropKeyValueSepr("=");
        PATTERNS.add(p);
        // jdbc:oracle:thin:@host:1521:SID or jdbc:oracle:thin:@//host:1521/service
        p = new JDBCUrlPattern("^jdbc:(oracle):thin:[^@]*@(?://)?([^:/]+)(?::(\\d+))?[:/]([^?]+)(?:\\?(.*))?$");
        p.setDbTypeGrpIndx(1);
        p.setHostGrpIndx(2);
        p.setPortGrpIndx(3);
        p.setDbGrpIndx(4);
        p.setQryStrIndx(5);
        p.setJdbcQryStrPropSepr("&");
        p.setJdbcQryStrPropKeyValueSepr("=");
        PATTERNS.add(p);

        DEFAULT_PORTS.put("mysql", 3306);
        DEFAULT_PORTS.put("mariadb", 3306);
        DEFAULT_PORTS.put("postgresql", 5432);
        DEFAULT_PORTS.put("db2", 50000);
        DEFAULT_PORTS.put("h2:tcp", 9092);
        DEFAULT_PORTS.put("h2:ssl", 9092);
        DEFAULT_PORTS.put("derby", 1527);
        DEFAULT_PORTS.put("informix-sqli", 9088);
        DEFAULT_PORTS.put("sqlserver", 1433);
        DEFAULT_PORTS.put("jtds:sqlserver", 1433);
        DEFAULT_PORTS.put("oracle", 1521);
    }

    private String databaseType;
    private String hostName;
    private int portNumber;
    private String database;
    private final Map<String, String> attributes = new HashMap<>();

    public JDBCUrl(String url) throws URISyntaxException {
        for (JDBCUrlPattern pattern : PATTERNS) {
            Matcher m = url == null ? null : pattern.getPattern().matcher(url.trim());
            if (m == null || !m.matches()) {
                continue;
            }
            databaseType = pattern.getDbType() != null ? pattern.getDbType() : m.group(pattern.getDbTypeGrpIndx()).toLowerCase();
            hostName = m.group(pattern.getHostGrpIndx());
            String portStr = m.group(pattern.getPortGrpIndx());
            portNumber = portStr != null ? Integer.parseInt(portStr) : DEFAULT_PORTS.getOrDefault(databaseType, -1);
            String qryStr = m.group(pattern.getQryStrIndx());
            if (qryStr != null) {
                for (String prop : qryStr.split(pattern.getJdbcQryStrPropSepr())) {
                    String[] keyValue = prop.split(pattern.getJdbcQryStrPropKeyValueSepr(), 2);
                    if (keyValue.length == 2 && !keyValue[0].trim().isEmpty()) {
                        attributes.put(keyValue[0].trim(), keyValue[1].trim());
                    }
                }
            }
            if (pattern.getDbGrpIndx() > 0 && m.group(pattern.getDbGrpIndx()) != null && !m.group(pattern.getDbGrpIndx()).isEmpty()) {
                database = m.group(pattern.getDbGrpIndx());
            } else if (attributes.containsKey("databaseName")) {
                database = attributes.get("databaseName");
            }
            return;
        }
        throw new URISyntaxException(String.valueOf(url), "Not a supported JDBC URL");
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public String getHostName() {
        return hostName;
    }

    /** The address the host name resolves to, or the host name itself when it does not resolve. */
    public String getHostIp() {
        try {
            return InetAddress.getByName(hostName).getHostAddress();
        } catch (Exception e) {
            return hostName;
        }
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getDatabase() {
        return database;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
