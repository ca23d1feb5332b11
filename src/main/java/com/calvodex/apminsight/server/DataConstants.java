package com.calvodex.apminsight.server;

/**
 * Constants of the stored data.
 */
public interface DataConstants {
}
