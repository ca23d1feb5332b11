package com.calvodex.eum.hana.datacollection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Test-side setup: an H2 connection holding the schema objects the HANA collectors read
 * (hana-system.sql), standing in for the connection the central server opens.
 */
public final class HanaSystem {

    static Connection open(String name) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + name + ";NON_KEYWORDS=VALUE,KEY;"
                + "INIT=RUNSCRIPT FROM 'classpath:/com/calvodex/eum/hana/datacollection/hana-system.sql'", "SYSTEM", "");
    }

    /** HANA's TO_TIMESTAMP(text, format) for the formats the collectors send ('YYYY-MM-DD HH:MI:SS'). */
    public static java.sql.Timestamp toTimestamp(String text, String format) throws java.text.ParseException {
        String pattern = format.replace("YYYY", "yyyy").replace("DD", "dd").replace("MI", "mm").replace("SS", "ss");
        return new java.sql.Timestamp(new java.text.SimpleDateFormat(pattern).parse(text).getTime());
    }

    /** Stands for a user whose password must be changed: every read fails with the driver's [414]. */
    public static String passwordChangeRequired() throws java.sql.SQLException {
        throw new java.sql.SQLException("SAP DBTech JDBC: [414]: user is forced to change password: alter password required for user SYSTEM");
    }

    /** HANA's MAP(value, search, result, default). */
    public static Double map(Double value, Double search, Double result, Double otherwise) {
        return value != null && value.equals(search) ? result : otherwise;
    }
}
