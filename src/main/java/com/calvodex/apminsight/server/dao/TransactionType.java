/*
 * Names four transaction kinds. Each carries the cache map names for its id-to-object and
 * name-to-id lookups, plus the name prefix its agent uses. A group kind shares its plain kind's
 * prefix but has its own maps.
 */
package com.calvodex.apminsight.server.dao;

/**
 * Kinds of transactions, with the cache maps that hold them and the agent's name prefix.
 */
public enum TransactionType {
    HTTP("TRANSACTION_INFO_MAP_ID_VS_OBJECT", "TRANSACTION_INFO_MAP_NAME_VS_ID", "transaction/http/"),
    BGT("BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT", "BG_TRANSACTION_INFO_MAP_NAME_VS_ID", "transaction/bckgrnd/"),
    /**
     * Same prefix as HTTP, so the prefix alone cannot tell a group from a plain transaction.
     */
    HTTP_GROUP("TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT", "TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID", "transaction/http/"),
    BGT_GROUP("BG_TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT", "BG_TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID", "transaction/bckgrnd/");

    private final String cacheKeyNS, nameVsIdMappingKey, txnNamePrefix;

    TransactionType(String cacheKeyNS, String nameVsIdMappingKey, String txnNamePrefix) {
        this.cacheKeyNS = cacheKeyNS;
        this.nameVsIdMappingKey = nameVsIdMappingKey;
        this.txnNamePrefix = txnNamePrefix;
    }

    /** The type of the name (any case), null for none. */
    public static TransactionType getTransactionType(String type) {
        // Compares constant names ignoring case, so "http_group" gives HTTP_GROUP. A null or
        // unknown name matches nothing, because equalsIgnoreCase returns false for null, and the
        // method returns null.
        for (TransactionType each : values()) {
            if (each.name().equalsIgnoreCase(type)) {
                return each;
            }
        }
        return null;
    }

    public String getCacheKeyNS() {
        return cacheKeyNS;
    }

    public String getNameVsIdMappingKey() {
        return nameVsIdMappingKey;
    }

    public String getTxnNamePrefix() {
        return txnNamePrefix;
    }
}
