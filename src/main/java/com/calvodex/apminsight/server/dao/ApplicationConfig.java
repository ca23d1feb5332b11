package com.calvodex.apminsight.server.dao;

/**
 * An application's settings as the host keeps them; named in the host adapter's calls.
 */
public class ApplicationConfig extends JSONConverter {
}
