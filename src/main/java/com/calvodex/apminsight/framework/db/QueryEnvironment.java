package com.calvodex.apminsight.framework.db;

/**
 * The databases the host hands in: one for metadata, one for the raw (partitioned) data.
 */
public interface QueryEnvironment {
    enum DBType { MYSQL, MSSQL, PGSQL }

    DBType getDBType();

    Adapter getDefaultAdapter();

    Adapter getRawDataDBAdapter();
}
