/*
 * Holds one transaction, read from a positional row or from a map keyed by field name. The map
 * constructor parses each key itself, and it is the only path that reads keyTransactionId. The
 * key-transaction flag and id can be changed later through the two setters.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Map;

/**
 * A transaction. Row: id, name, application id, type, group flag[, key-transaction flag].
 */
public class TransactionInfo extends JSONConverter {
    private long transactionId;
    private String transactionName;
    private long applicationId;
    private String type;
    private int isGroup;
    private int keytransaction;
    /**
     * -1 means no linked key transaction. The row constructor never sets it, so row-built holders
     * keep -1 until setKeyTransactionId is called.
     */
    private long keyTransactionId = -1;

    public TransactionInfo(Object[] row) {
        transactionId = StringUtils.getAsLong(row[0]);
        transactionName = String.valueOf(row[1]);
        applicationId = StringUtils.getAsLong(row[2]);
        type = String.valueOf(row[3]);
        // The group and key-transaction columns are optional. When absent or null they default to
        // 0, so isGroup() is false and getKeytransaction() returns 0.
        isGroup = row.length > 4 && row[4] != null ? StringUtils.getAsInteger(row[4]) : 0;
        keytransaction = row.length > 5 && row[5] != null ? StringUtils.getAsInteger(row[5]) : 0;
    }

    public TransactionInfo(Map map) {
        transactionId = StringUtils.getAsLong(map.get("transactionId"));
        // Cast instead of String.valueOf, so a missing name or type stays null here, whereas the
        // row constructor would store the text "null".
        transactionName = (String) map.get("transactionName");
        applicationId = StringUtils.getAsLong(map.get("applicationId"));
        type = (String) map.get("type");
        isGroup = map.get("isGroup") == null ? 0 : StringUtils.getAsInteger(map.get("isGroup"));
        keytransaction = map.get("keytransaction") == null ? 0 : StringUtils.getAsInteger(map.get("keytransaction"));
        keyTransactionId = map.get("keyTransactionId") == null ? -1 : StringUtils.getAsLong(map.get("keyTransactionId"));
    }

    public long getTransactionId() {
        return transactionId;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getType() {
        return type;
    }

    /**
     * Only 1 counts as a group; any other value, such as 2, reads as false.
     */
    public boolean isGroup() {
        return isGroup == 1;
    }

    public int getKeytransaction() {
        return keytransaction;
    }

    public void setKeytransaction(int keytransaction) {
        this.keytransaction = keytransaction;
    }

    public Long getKeyTransactionId() {
        return keyTransactionId;
    }

    public void setKeyTransactionId(long keyTransactionId) {
        this.keyTransactionId = keyTransactionId;
    }
}
