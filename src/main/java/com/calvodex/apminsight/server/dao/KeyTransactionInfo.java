/*
 * Holds one key-transaction monitor: its id, the transaction it watches, its application and an
 * optional grouping regex. Every constructor ends in the four-argument one, so the row and map
 * forms share its assignments.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Map;

/**
 * A key-transaction (or transaction group) monitor. Row: monitor id, transaction id,
 * application id[, grouping regex].
 */
public class KeyTransactionInfo extends JSONConverter {
    private long resourceId;
    private long transactionId;
    private long applicationId;
    private String regex;

    public KeyTransactionInfo(long resourceId, long transactionId, long applicationId) {
        // Without a regex the monitor is stored with a null regex.
        this(resourceId, transactionId, applicationId, null);
    }

    public KeyTransactionInfo(long resourceId, long transactionId, long applicationId, String regex) {
        this.resourceId = resourceId;
        this.transactionId = transactionId;
        this.applicationId = applicationId;
        this.regex = regex;
    }

    public KeyTransactionInfo(Object[] row) {
        // The first three columns are required. The regex is taken only when a fourth element
        // exists and is non-null, so a map with no "regex" key also yields null.
        this(StringUtils.getAsLong(row[0]), StringUtils.getAsLong(row[1]), StringUtils.getAsLong(row[2]), row.length > 3 && row[3] != null ? String.valueOf(row[3]) : null);
    }

    public KeyTransactionInfo(Map map) {
        this(new Object[]{map.get("resourceId"), map.get("transactionId"), map.get("applicationId"), map.get("regex")});
    }

    public long getResourceId() {
        return resourceId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getRegex() {
        return regex;
    }
}
