package com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * <SQLCollectorVariant>, a subtype of the shared {@link com.calvodex.eum.framework.DeclarativeDC.parser.model.CollectorVariant}.
 * It adds the sql data model: a {@code mode}, a {@code joinOn} column, and the {@code <sql>} sequence.
 */
public class SqlCollectorVariant extends com.calvodex.eum.framework.DeclarativeDC.parser.model.CollectorVariant {

    /**
     * The data model of this variant.
     */
    private String mode;

    /**
     * The column the sql outputs are joined on.
     */
    private String joinOn;

    /**
     * Final and never null, and getSqlList returns this live list. Entries keep the order in which
     * addSql was called.
     */
    private final List<Sql> sqlList = new ArrayList<>();

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getJoinOn() {
        return joinOn;
    }

    public void setJoinOn(String joinOn) {
        this.joinOn = joinOn;
    }

    public List<Sql> getSqlList() {
        return sqlList;
    }

    /**
     * Appends a {@code <sql>}.
     */
    public void addSql(Sql sql) {
        // No null check is made here. Each sql is appended after those already added.
        this.sqlList.add(sql);
    }
}
