package com.calvodex.eum.dns.util;

import org.xbill.DNS.Cache;

/**
 * Holds the DNS answer cache that DomainResolver lookups share when caching is asked for.
 */
public class DnsResolver {

	public static Cache cache = new Cache();
}
