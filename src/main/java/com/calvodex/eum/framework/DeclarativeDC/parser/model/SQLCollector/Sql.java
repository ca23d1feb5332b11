package com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector;

/**
 * One {@code <sql id pk timeout>} of a sql collector variant; the text is the query as written.
 */
public class Sql {

    private String id;
    private String pk;
    /** Query timeout in seconds; null keeps the driver default. */
    private Integer timeout;
    private String text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
