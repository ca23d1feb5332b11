package com.informix.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import com.calvodex.eum.stubs.rdbms.InformixDriver;

/**
 * Stands in for IBM's Informix JDBC driver class, which the Informix monitor loads by this name:
 * loading it registers the stand-in driver for jdbc:informix-sqli: URLs (see InformixDriver).
 */
public class IfxDriver extends InformixDriver {
    static {
        try {
            DriverManager.registerDriver(new IfxDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
