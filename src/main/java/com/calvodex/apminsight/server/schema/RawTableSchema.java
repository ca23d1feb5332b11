package com.calvodex.apminsight.server.schema;

/**
 * Column names of the raw and trace tables (also the app-logs field names).
 */
public class RawTableSchema {
    public enum Column {
        blockid, bytesin, bytesout, collectiontime, count, cputime, distributedtracecount, errorcount,
        errorresponsetime, exccount, exceptions, extcompcount, hbytes, hbytesin, hreqsize, httpcode,
        intcompcount, iserrortrace, memalloc, methodcount, operations, parameters, responsetime, sqltime,
        trace_reason, transactionid
    }
}
