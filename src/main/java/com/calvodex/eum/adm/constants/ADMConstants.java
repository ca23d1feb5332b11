/*
 * Shared string keys for connection-detail maps: the connection-details and JDBC labels, source
 * and destination IP and port fields, and database and database-type attributes.
 */
package com.calvodex.eum.adm.constants;

public class ADMConstants {

    public static final String CONNECTION_DETAILS = "CONNECTION_DETAILS";

    public static final String JDBC = "JDBC";

    public static final String SRC_IP = "sourceIp";
    public static final String SRC_PORT = "sourcePort";
    public static final String DEST_IP = "destinationIp";
    public static final String DEST_PORT = "destinationPort";

    public static final String DATABASE = "DATABASE";
    public static final String DB_TYPE = "DB_TYPE";
}
