package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context;

import java.sql.Connection;

/**
 * Adds the JDBC connection of the run to the shared data collection state. The executor opens and
 * closes it; the sql collectors read it.
 */
public class DatabaseDCContext extends DataCollectionContext {

    private Connection connection = null;

    public DatabaseDCContext() { }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
