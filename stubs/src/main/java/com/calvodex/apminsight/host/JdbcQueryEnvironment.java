/*
 * Stand-in for the host's database layer behind QueryEnvironment: one JDBC database (URL, user,
 * password) serving as both the metadata and the raw-data database. Connections come from
 * DriverManager; a transaction keeps its connection on the thread until it ends.
 */
package com.calvodex.apminsight.host;

import com.calvodex.apminsight.framework.common.Task;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.TransactionHandler;
import com.calvodex.apminsight.framework.db.TransactionOption;

import java.sql.Connection;
import java.sql.DriverManager;

public class JdbcQueryEnvironment implements QueryEnvironment, Adapter, TransactionHandler {
    private final String url, user, password;
    private final DBType dbType;
    private final ThreadLocal<Connection> txnConnection = new ThreadLocal<>();

    public JdbcQueryEnvironment(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.dbType = url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb") ? DBType.MYSQL : url.startsWith("jdbc:sqlserver") ? DBType.MSSQL : DBType.PGSQL;
    }

    public DBType getDBType() {
        return dbType;
    }

    public Adapter getDefaultAdapter() {
        return this;
    }

    public Adapter getRawDataDBAdapter() {
        return this;
    }

    public TransactionOption getTransactionOption() {
        return TransactionOption.TXN_OPTIONAL;
    }

    public TransactionHandler getTransactionHandler() {
        return this;
    }

    public Connection getConnection() throws Exception {
        Connection con = txnConnection.get();
        return con != null ? con : DriverManager.getConnection(url, user, password);
    }

    public void releaseConnection(Connection con) throws Exception {
        if (con != txnConnection.get()) {
            con.close();
        }
    }

    public boolean txnExists() {
        return txnConnection.get() != null;
    }

    /** Runs the task in the thread's transaction, or in a new one committed (or rolled back) at its end. */
    public Object invoke(Task task, Object arg, TransactionOption txnOpt) throws Exception {
        if (txnExists() && txnOpt != TransactionOption.NEW_TXN_SUSPEND_IFEXISTING) {
            return task.execute(arg);
        }
        Connection suspended = txnConnection.get();
        Connection con = DriverManager.getConnection(url, user, password);
        con.setAutoCommit(false);
        txnConnection.set(con);
        try {
            Object result = task.execute(arg);
            con.commit();
            return result;
        } catch (Exception e) {
            con.rollback();
            throw e;
        } finally {
            txnConnection.set(suspended);
            con.close();
        }
    }

    public void addTransactionEndListener(TransactionEndListener txnListener, Object id) {
        throw new UnsupportedOperationException("transaction end listeners: not done by the host stand-in");
    }
}
