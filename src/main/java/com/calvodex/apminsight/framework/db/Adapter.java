package com.calvodex.apminsight.framework.db;

import java.sql.Connection;

/**
 * A database reached through JDBC: hands out connections and says how tasks run against it.
 */
public interface Adapter {
    TransactionOption getTransactionOption();

    TransactionHandler getTransactionHandler();

    /** A connection for one task; inside a transaction, the transaction's connection. */
    Connection getConnection() throws Exception;

    /** Gives back a connection got from getConnection (left open while it serves a transaction). */
    void releaseConnection(Connection con) throws Exception;
}
