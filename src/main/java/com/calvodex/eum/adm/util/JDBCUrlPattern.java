/*
 * Describes one way of reading a JDBC URL: a regular expression compiled case-insensitively at
 * construction, plus the capture-group numbers holding the database type, host, port, database and
 * query string, and the separators that split that query string into properties and key-value
 * pairs. Callers build an instance with the pattern, then set group numbers and separators through
 * setters; the class itself does no matching. Further attributes map to their own group numbers
 * through attrVsGrpIndxMap.
 */
package com.calvodex.eum.adm.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class JDBCUrlPattern {

    private String patternStr;
    private Pattern pattern;
    /**
     * These group numbers stay 0 until set, and in Matcher.group the number 0 is the whole match
     * rather than a capture group.
     */
    private int dbTypeGrpIndx
            , hostGrpIndx
            , portGrpIndx
            , qryStrIndx;

    /**
     * Starts at -1 rather than 0, so until setDbGrpIndx is called it names no valid group;
     * Matcher.group rejects negative numbers.
     */
    private int dbGrpIndx = -1;

    // jdbc query string separators
    private String jdbcQryStrSepr
            , jdbcQryStrPropSepr
            , jdbcQryStrPropKeyValueSepr;

    /**
     * Set only by the two-argument constructor and stays null when the one-argument constructor is
     * used.
     */
    private String dbType;

    private Map<String, Integer> attrVsGrpIndxMap = new HashMap<>();

    /**
     * Private so no instance can be built without a pattern, which keeps pattern non-null for
     * every public construction.
     */
    private JDBCUrlPattern() {
    }

    public JDBCUrlPattern(String patternStr) {
        this.patternStr = patternStr;
        // Compiled once here, and patternStr has no setter, so pattern and patternStr always
        // agree; an invalid expression throws PatternSyntaxException from this constructor.
        pattern = Pattern.compile(this.patternStr, Pattern.CASE_INSENSITIVE);
    }

    public JDBCUrlPattern(String patternStr, String dbType) {
        this(patternStr);
        this.dbType = dbType;
    }

    public String getDbType() {
        return dbType;
    }

    public String getPatternStr() {
        return patternStr;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public int getDbTypeGrpIndx() {
        return dbTypeGrpIndx;
    }

    public void setDbTypeGrpIndx(int dbTypeGrpIndx) {
        this.dbTypeGrpIndx = dbTypeGrpIndx;
    }

    public int getHostGrpIndx() {
        return hostGrpIndx;
    }

    public void setHostGrpIndx(int hostGrpIndx) {
        this.hostGrpIndx = hostGrpIndx;
    }

    public int getPortGrpIndx() {
        return portGrpIndx;
    }

    public void setPortGrpIndx(int portGrpIndx) {
        this.portGrpIndx = portGrpIndx;
    }

    public int getDbGrpIndx() {
        return dbGrpIndx;
    }

    public void setDbGrpIndx(int dbGrpIndx) {
        this.dbGrpIndx = dbGrpIndx;
    }

    public int getQryStrIndx() {
        return qryStrIndx;
    }

    public void setQryStrIndx(int qryStrIndx) {
        this.qryStrIndx = qryStrIndx;
    }

    public String getJdbcQryStrSepr() {
        return jdbcQryStrSepr;
    }

    public void setJdbcQryStrSepr(String jdbcQryStrSepr) {
        this.jdbcQryStrSepr = jdbcQryStrSepr;
    }

    public String getJdbcQryStrPropSepr() {
        return jdbcQryStrPropSepr;
    }

    public void setJdbcQryStrPropSepr(String jdbcQryStrPropSepr) {
        this.jdbcQryStrPropSepr = jdbcQryStrPropSepr;
    }

    public String getJdbcQryStrPropKeyValueSepr() {
        return jdbcQryStrPropKeyValueSepr;
    }

    public void setJdbcQryStrPropKeyValueSepr(String jdbcQryStrPropKeyValueSepr) {
        this.jdbcQryStrPropKeyValueSepr = jdbcQryStrPropKeyValueSepr;
    }

    public void setAttrVsGrpIndx(String attribute, int grpIndx) {
        // Follows Map.put, so registering the same attribute twice keeps only the later group
        // number.
        attrVsGrpIndxMap.put(attribute, grpIndx);
    }

    public Map<String, Integer> getAttrVsGrpIndxMap() {
        // Returns the field itself, not a copy, so changes made by callers alter this pattern's
        // mappings.
        return attrVsGrpIndxMap;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JDBCUrlPattern [patternStr=")
               .append(patternStr)
               .append(", dbTypeGrpIndx=")
               .append(dbTypeGrpIndx)
               .append(", hostGrpIndx=")
               .append(hostGrpIndx)
               .append(", portGrpIndx=")
               .append(portGrpIndx)
               .append(", qryStrIndx=")
               .append(qryStrIndx)
               .append(", dbType=")
               .append(dbType)
               .append(", attrVsGrpIndxMap=")
               .append(attrVsGrpIndxMap)
               .append(", dbGrpIndx=")
               .append(dbGrpIndx)
               .append(", jdbcQryStrSepr=")
               .append(jdbcQryStrSepr)
               .append(", jdbcQryStrPropSepr=")
               .append(jdbcQryStrPropSepr)
               .append(", jdbcQryStrPropKeyValueSepr=")
               .append(jdbcQryStrPropKeyValueSepr)
               .append("]");
        return builder.toString();
    }
}
