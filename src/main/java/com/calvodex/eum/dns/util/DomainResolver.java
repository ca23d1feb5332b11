/*
 * Resolves one host name to IPv4 and/or IPv6 addresses using dnsjava lookups, and records timing,
 * the resolver used, alias presence, error text and a timeline of events on the instance. The
 * system name servers are loaded once into a static array when the class initialises; public
 * resolvers exist only after loadPublicResolvers runs. A caller builds an instance for a host,
 * optionally sets the cache, IP preference or public-resolver switch, then calls one resolve
 * method and reads the getters. Results are never cleared between calls, so reusing an instance
 * can leave addresses from an earlier call in place.
 */
package com.calvodex.eum.dns.util;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EventTimeline;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DomainResolver 
  {
	private Logger logger = Logger.getLogger("URL");
	/**
	 * Stays null until some resolve call finds at least one address; a later call that finds none
	 * leaves the previous array untouched.
	 */
	private InetAddress[] inetAddresses = null;
	private String nameServer = null;
	private String host = null;
	private long dnsStartTime = 0;
	private long dnsEndTime = 0;
	private long dnsTime = 0;
	private String resolverHostOrIp = null;
	/**
	 * Timeout in seconds, applied as a Duration to any resolver built from nameServer.
	 */
	private int dnsTimeOut = 3;
	/**
	 * Record type used by the deprecated resolve(); resolve(int) overwrites it with its argument.
	 */
	private int recordType = Type.A;
	/**
	 * Shared by every instance and filled by the static initialiser from the system DNS
	 * configuration.
	 */
	public static SimpleResolver[] resolvers = null;
	public static SimpleResolver[] publicResolvers = null;
	private boolean useCache = Boolean.FALSE;
	private EventTimeline events =  new EventTimeline();
	/**
	 * Read only by resolveIteratively: 1 asks for AAAA only, 2 for AAAA then A, and any other
	 * value for A only.
	 */
	private int ip_type = 0;
	private String errorMsg = null;
	private boolean isAliasFound = false;

	public static final int[] Q_TYPE_IP_V6 = {Type.AAAA};
	public static final int[] Q_TYPE_IP_V6_V4 = {Type.AAAA,Type.A};
	public static final int[] Q_TYPE_IP_V4 = {Type.A};

	private boolean usePublicResolvers = false;
	/**
	 * Set only by loadPublicResolvers, so it stays false until that method has run.
	 */
	private static boolean isPublicResolverSupported = false;
	
	static 
	  {
		resolvers = loadInternalNameServers();
	  }

	public DomainResolver(String host)
	  {
		this.host = host;
	  }

	public DomainResolver(String nameServer, String host)
	  {
		this(host);
		this.nameServer = nameServer;
	  }

	public DomainResolver(String nameServer, String host, int dnsTimeOut)
	  {
		this(nameServer,host);
		this.dnsTimeOut = dnsTimeOut;
	  }
	
	public void preferIPv6(int ip_type){
		this.ip_type = ip_type;
	}

	@Deprecated
	public void resolve() throws UnknownHostException
	  {
		// Uses the single resolver built from nameServer and the recordType field, and keeps each
		// answer record whose own type is A or AAAA.
		List resolvedips = new ArrayList();
		int portNumber = SimpleResolver.DEFAULT_PORT;
		try 
		  {
			SimpleResolver resolver = new SimpleResolver(nameServer);
			resolverHostOrIp = resolver.getAddress().getHostString();
			resolver.setPort(portNumber);
    			resolver.setTimeout(Duration.ofSeconds(dnsTimeOut));
    			Lookup lookup = new Lookup(host, recordType);
    			lookup.setResolver(resolver);
    			
			if (useCache) 
			  {
				lookup.setCache(DnsResolver.cache);
			  } 
			else 
			  {
				lookup.setCache(null);
			  }

			// In probe mode a name without a dot gets a search path from Util.setSearchPath;
			// otherwise the search path is cleared so the name is queried exactly as given.
			if(ObjectHolder.isProbe() && !host.contains(".")) {
				Util.setSearchPath(lookup,host,nameServer,logger);
			}else{
				String[] searchPath=null;
				lookup.setSearchPath(searchPath);
			}

			dnsStartTime = System.currentTimeMillis();
			Record[] records = lookup.run();
			dnsEndTime = System.currentTimeMillis();
			int resultcode = lookup.getResult();
			isAliasFound = lookup.getAliases() != null && lookup.getAliases().length > 0;
			if (resultcode == Lookup.SUCCESSFUL) 
			  {
				int count = records.length;
				for (int i = 0; i < count; i++) 
				  {
					if (records[i].getType() == Type.A) 
					  {
						ARecord ar = (ARecord) records[i];
						InetAddress address = ar.getAddress();
						resolvedips.add(address);
					  }
					else if (records[i].getType() == Type.AAAA) 
					  {
						AAAARecord ar = (AAAARecord) records[i];
						InetAddress address = ar.getAddress();
						resolvedips.add(address);
					  }
				  }
			  }
			else
			{
				logger.log(Level.INFO,"Result is unsuccessfull using Resolver : " + resolver.getAddress().getHostString()+", Query Domain : " + host + ", Query Record Type : " + recordType +", Result code : " + resultcode +", Error Msg : " + lookup.getErrorString());
			}
		  }
		catch (TextParseException e) 
		  {
			logger.log(Level.INFO,Util.getStackTrace(e));
		  }
		int count = resolvedips.size();
		if (count > 0) 
		  {
			inetAddresses = new InetAddress[count];
			for (int i = 0; i < count; i++) 
			  {
				inetAddresses[i] = (InetAddress)resolvedips.get(i);
			  }
		  }

		// dnsEndTime stays 0 if the lookup throws before it is set, so the difference can be
		// negative and is floored at 0.
		long dnsTime = (dnsEndTime - dnsStartTime);
		setDnsTime(dnsTime < 0 ? 0 : dnsTime);
	  }
	
	/**
	 * Picks the resolver list in this order: public resolvers when enabled and loaded, else a
	 * single resolver for nameServer, else the system resolvers.
	 */
	public void resolve(int recordType) throws UnknownHostException
	  {
		this.recordType = recordType;
		List resolvedips = new ArrayList();
		SimpleResolver[] tempResolver = resolvers;
		if(usePublicResolvers && publicResolvers != null && publicResolvers.length > 0) {
			tempResolver = publicResolvers;
		}else if (nameServer != null) {
			tempResolver = new SimpleResolver[1];
			tempResolver[0] = new SimpleResolver(nameServer);
			tempResolver[0].setTimeout(Duration.ofSeconds(dnsTimeOut));
			tempResolver[0].setPort(SimpleResolver.DEFAULT_PORT);
		}
		// Tries resolvers in order and stops at the first one that yields any address. With three
		// resolvers where the first fails and the second answers, only the second is used for the
		// result, and dnsTime covers only that second attempt.
		for (int i=0; i < tempResolver.length; i++) {
			try {
				Lookup lookup = new Lookup(host, recordType);
				SimpleResolver resolver=tempResolver[i];
				lookup.setResolver(resolver);

				if (useCache) {
					lookup.setCache(DnsResolver.cache);
				} else {
					lookup.setCache(null);
				}
				
				resolverHostOrIp = resolver.getAddress().getHostString();
				
				if(ObjectHolder.isProbe() && !host.contains(".")) {
					Util.setSearchPath(lookup,host,nameServer,logger);
				}else{
					String[] searchPath=null;
					lookup.setSearchPath(searchPath);
				}

				dnsStartTime = System.currentTimeMillis();
				Record[] records = lookup.run();
				dnsEndTime = System.currentTimeMillis();
				int resultcode = lookup.getResult();
				isAliasFound = lookup.getAliases() != null && lookup.getAliases().length > 0;
				if (resultcode == Lookup.SUCCESSFUL) {
					int count = records.length;
					for (int j = 0; j < count; j++) {
						// Records are cast by the requested type rather than by each record's own
						// type, so every returned record is treated as an A record when Type.A was
						// requested.
						if ( this.recordType == Type.A) {
							ARecord ar = (ARecord) records[j];
							InetAddress address = ar.getAddress();
							resolvedips.add(address);
						}else if (this.recordType == Type.AAAA) {
							AAAARecord ar = (AAAARecord) records[j];
							InetAddress address = ar.getAddress();
							resolvedips.add(address);
						}
					}
				}
				else{
					// Holds the error of the last failing resolver; it is not reset when a later
					// resolver succeeds.
					errorMsg = lookup.getErrorString();
					logger.log(Level.INFO,"Result is unsuccessfull using Resolver("+(i+1)+"/"+tempResolver.length+") : " + resolver.getAddress().getHostString()+", Query Domain : " + host + ", Query Record Type : " + recordType +", Result code : " + resultcode +", Error Msg : " + lookup.getErrorString());
				}
			}
			catch (TextParseException e) {
				logger.log(Level.INFO,Util.getStackTrace(e));
			}
			
			if(resolvedips.size() > 0 ){
				break;
			}
	
		}
		int count = resolvedips.size();
		if (count > 0) {
			inetAddresses = new InetAddress[count];
			for (int i = 0; i < count; i++) {
				inetAddresses[i] = (InetAddress) resolvedips.get(i);
			}
		}

		long dnsTime = (dnsEndTime - dnsStartTime);
		setDnsTime(dnsTime < 0 ? 0 : dnsTime);
	  }
	  
	  /**
	   * Queries AAAA first and then A, so IPv6 addresses come before IPv4 ones in inetAddresses; a
	   * null logger falls back to the instance logger.
	   */
	  public void resolveBothIPTypes(Logger logger) throws UnknownHostException
	  {
		  if(logger == null) {
			  logger = this.logger;
		  }
		  
		  long dnsTime = 0;
			try 
			{
				// Slot 0 holds the AAAA answers and slot 1 the A answers; a slot stays null when
				// no resolver succeeded for that type.
				Record[][] recordsArr = new Record[2][];
				SimpleResolver[] tempResolver = resolvers;
				if(usePublicResolvers && publicResolvers != null && publicResolvers.length > 0) {
					tempResolver = publicResolvers;
				}else if(nameServer != null) {
					tempResolver = new SimpleResolver[1];
					tempResolver[0] = new SimpleResolver(nameServer);
					tempResolver[0].setTimeout(Duration.ofSeconds(dnsTimeOut));
					tempResolver[0].setPort(SimpleResolver.DEFAULT_PORT);
				}
				dnsStartTime = System.currentTimeMillis();
				for (int i = 0; i < Q_TYPE_IP_V6_V4.length ; i++) 
				{
					// One Lookup per record type is reused for every resolver tried for that type,
					// with only the resolver swapped between attempts.
					Lookup lookup = new  Lookup(host, Q_TYPE_IP_V6_V4[i]);
					
					if (useCache) {
						lookup.setCache(DnsResolver.cache);
					} else {
						lookup.setCache(null);
					}
					
					if(ObjectHolder.isProbe() && !host.contains(".")) {
						Util.setSearchPath(lookup,host,nameServer,logger);
					}else{
						String[] searchPath=null;
						lookup.setSearchPath(searchPath);
					}
					
					// try the dns servers one by one for this record type
					for(int j=0;j<tempResolver.length;j++) {            
						SimpleResolver resolver = tempResolver[j];
						resolverHostOrIp = resolver.getAddress().getHostString();
						lookup.setResolver(resolver);
						long start = System.currentTimeMillis();
						events.addEvent(start, "dns.lookup", new String[]{host, Type.string(Q_TYPE_IP_V6_V4[i]), resolverHostOrIp});
						Record[] records = lookup.run();
						long end = System.currentTimeMillis();
						// Adds up the duration of each individual query, so dnsTime excludes the
						// work between queries, unlike the dnsStartTime to dnsEndTime span.
						dnsTime += (end - start);
						int resultcode = lookup.getResult();
						isAliasFound = lookup.getAliases() != null && lookup.getAliases().length > 0;
						if(resultcode == Lookup.SUCCESSFUL)
						{
							recordsArr[i] = records;
							events.addEvent("dns.lookup.end", new String[]{Arrays.deepToString(recordsArr)});
						}
						else
						{
							events.addEvent("dns.lookup.failed", new String[]{String.valueOf(resultcode)});
							logger.log(Level.INFO,"Result is unsuccessfull using Resolver("+(j+1)+"/"+tempResolver.length+") : " + resolver.getAddress().getHostString()+", Query Domain : " + host + ", Result code : " + resultcode +", Error Msg : " + lookup.getErrorString());
						}
						// move on to the next server only for result code 2 without records
						if(resultcode != Lookup.TRY_AGAIN || (records !=null && records.length != 0)) {
							break;
						}
					}
				}
				dnsEndTime = System.currentTimeMillis();
				// Sums the sizes of both slots; for example 2 AAAA records and 1 A record give an
				// array of 3 with the IPv6 addresses at indexes 0 and 1.
				int addrLen = (recordsArr[0] != null ? recordsArr[0].length : 0 ) + (recordsArr[1] != null ? recordsArr[1].length : 0);
				if(addrLen > 0) {
					inetAddresses = new InetAddress[addrLen];
					int ind=0;
					for(int i=0;i<recordsArr.length;i++) {
						for(int j=0;recordsArr[i] != null && j<recordsArr[i].length;j++) {
							if(recordsArr[i][j].getType() == Type.A)
							{
								ARecord ar = (ARecord) recordsArr[i][j];
								inetAddresses[ind] =  ar.getAddress();
							}
							else if(recordsArr[i][j].getType() == Type.AAAA)
							{
								AAAARecord ar = (AAAARecord) recordsArr[i][j];
								inetAddresses[ind] =  ar.getAddress();
							}
							ind++;
						}
					}
				}
			}
			catch (Exception e) 
			{
				// Any exception is only logged, so dnsTime still records the queries that finished
				// before it.
				logger.log(Level.INFO,"Exception in DomainResolver.resolveBothIPTypes : " + Util.getStackTrace(e));
			}
			setDnsTime(dnsTime < 0 ? 0 : dnsTime);
		  
	  }
	  
	  /**
	   * Works with an IterativeResolver built from nameServer and returns the addresses it finds,
	   * or null when a lookup type yields no records.
	   */
	  public InetAddress[] resolveIteratively(){
		  try {
			  
			  LinkedList<InetAddress> recordLinkedList = new LinkedList<>();
			  
			  IterativeResolver iterativeResolver = new IterativeResolver(nameServer);
			  resolverHostOrIp = iterativeResolver.getAddress().getHostString();
			  iterativeResolver.setTimeout(Duration.ofSeconds(dnsTimeOut));
			  iterativeResolver.setQuestionDomainName(host);
			  
			  int[] lookupTypes = Q_TYPE_IP_V4;
			  if(ip_type == 2){
				  lookupTypes = Q_TYPE_IP_V6_V4;
			  }else if(ip_type == 1){
				  lookupTypes = Q_TYPE_IP_V6;
			  }
			  dnsStartTime = System.currentTimeMillis();
			  for (int lookupType : lookupTypes) {
				  Lookup lookup =  new Lookup(host, lookupType);
				  if (useCache) {
					  lookup.setCache(DnsResolver.cache);
				  } else {
					  lookup.setCache(null);
				  }
				  lookup.setResolver(iterativeResolver);
				  
				  List<Name> searchPath =  null;
				  // The system search path is applied only in probe mode; otherwise the search
				  // path is cleared.
				  if(ObjectHolder.isProbe()) {
					  searchPath =  ResolverConfig.getCurrentConfig().searchPath();
				  }
				  lookup.setSearchPath(searchPath);
				  
				  events.addEvent("dns.lookup.iterative", new String[]{host, String.valueOf(lookupType), resolverHostOrIp});
				  
				  Record[] tmpRec = lookup.run();
				  dnsEndTime = System.currentTimeMillis();
				  // A null answer for any lookup type ends the call at once and discards addresses
				  // already collected, so with ip_type 2 an empty AAAA answer returns null without
				  // the A query being sent.
				  if (tmpRec == null){ 
					  events.addEvent(dnsEndTime, "dns.lookup.iterative.failed", new String[0]);
					  inetAddresses = null;
					  return inetAddresses;
				  }
				  for (Record record : tmpRec) {
					  switch (lookupType) {
					  case Type.A: {
						  ARecord ipV4 = (ARecord) record;
						  recordLinkedList.add(ipV4.getAddress());
						  break;
					  }
					  case Type.AAAA: {
						  AAAARecord ipV6 = (AAAARecord) record;
						  recordLinkedList.add(ipV6.getAddress());
						  break;
					  }
					  default:
						  break;
					  }
				  }
			  }
			  // Assigned directly rather than through setDnsTime, and it covers the whole span
			  // from the first query to the end of the last one.
			  this.dnsTime = (dnsEndTime-dnsStartTime);
			  this.inetAddresses = recordLinkedList.toArray(new InetAddress[0]);
			  events.addEvent(dnsEndTime, "dns.lookup.iterative.end", new String[]{Arrays.toString(recordLinkedList.toArray(new InetAddress[0]))});
		  } catch(Exception e) {
			  logger.log(Level.INFO,"Exception occured : " + e.getMessage());
			  events.addEvent(dnsEndTime, "dns.lookup.iterative.failed", new String[0]);
		  }
		  return inetAddresses;
	  }
	
  public long getDnsTime()
    {
	  	return dnsTime;
    }
  
  public void setDnsTime(long dnsTime)
  {
    this.dnsTime = dnsTime;
  }

	public List<String> getEvents() {
		return events.getEvents();
	}

	public void setEvents(EventTimeline event) {
		this.events = event;
	}

  public InetAddress[] getInetAddresses()
    {
	  return inetAddresses;
    }
  
  public long getDNSStartTime()
    {
	  return dnsStartTime;
    }
  
  public long getDNSEndTime()
    {
	  return dnsEndTime;
    }
  
  public String getResolverHostOrIp()
    {
	  return resolverHostOrIp;
    }
  
  public void useDNSCache()
	{
	  useCache = Boolean.TRUE;
	}

  public String getErrMsg(){
	return errorMsg;
  }

  public boolean isAliasFound() {
	  return isAliasFound;
  }

  /**
   * Builds one SimpleResolver per server listed in the system DNS configuration, keeping its
   * order. A server that cannot be constructed is logged and leaves a null slot at its index.
   */
  public static SimpleResolver[] loadInternalNameServers() {
	  List<InetSocketAddress> addresses = ResolverConfig.getCurrentConfig().servers();
	  SimpleResolver resolvers[] = new SimpleResolver[addresses.size()];
	  String[] servers = new String[addresses.size()];
	  for (int i=0; i< addresses.size(); i++) {
		  servers[i] = addresses.get(i).getAddress().getHostAddress();
	  }
	  // The timeout in seconds comes from the xbill.internal.dns.timeout system property, with 3
	  // passed to Util.parseInt as the fallback.
	  int timeout = Util.parseInt(System.getProperty("xbill.internal.dns.timeout"), 3);
	  SimpleResolver tempResolver = null;
	  for (int i=0; i<servers.length; i++) {
		  try {
			  tempResolver = new SimpleResolver(servers[i]);
			  tempResolver.setTimeout(timeout);
			  resolvers[i] = tempResolver;
		  } catch (UnknownHostException e) {
			  EUMLog.log("[ DomainResolver ] Internal DNS UnknownHostException : " + servers[i]);
		  }
	  }
	  servers = null;
	  tempResolver = null;
	  return resolvers;
  }

  /**
   * Builds resolvers from Constants.publicDnsResolversSet, dropping any that cannot be
   * constructed, and stores them in the static publicResolvers field as well as returning them.
   */
  public static SimpleResolver[] loadPublicResolvers() {
	  int timeout = Util.parseInt(System.getProperty("xbill.internal.dns.timeout"), 3);  
	  publicResolvers = Constants.publicDnsResolversSet.stream()
	  	.map(server -> {
			SimpleResolver simpleResolver = null;
			try {
				simpleResolver = new SimpleResolver(server);
				simpleResolver.setTimeout(Duration.ofSeconds(timeout));
			} catch(UnknownHostException e) {
				EUMLog.log("[ DomainResolver ] Public DNS UnknownHostException : " + server + " , Ex=" + e);
			}
			return simpleResolver;
  		})
		.filter(simpleResolver -> simpleResolver!=null)	 //filtering out the null ones
		.toArray(SimpleResolver[]::new);
	
	if(publicResolvers == null || publicResolvers.length == 0) {
		isPublicResolverSupported = false;
	} else {
		Set<String> systemResolvers = Arrays.stream(resolvers)
										.map(resolver -> resolver.getAddress().getHostString())
										.collect(Collectors.toSet());
		Set<String> tempPublicResolvers = Arrays.stream(publicResolvers)
											.map(resolver -> resolver.getAddress().getHostString())
											.collect(Collectors.toSet());
		tempPublicResolvers.removeAll(systemResolvers);
		isPublicResolverSupported = !tempPublicResolvers.isEmpty();
	}
	return publicResolvers;
}

  public void setLogger(Logger logger){
	this.logger = logger;
  }

  /**
   * Only turns public resolvers on; passing false returns without clearing a flag that was set
   * earlier.
   */
  public void usePublicResolvers(boolean usePublicResolvers){
	if(!usePublicResolvers) {
		return;
	}
   
	// When support is missing, a debug event is recorded and the system or nameServer resolvers
	// stay in use.
	if(!isPublicResolverSupported) {
		events.addEvent("debug.dns.public.not.support", new String[0]);
		return;
	}
	this.usePublicResolvers = usePublicResolvers;
  }

  public static final boolean isPublicResolverSupported() {
	  return isPublicResolverSupported;
  }

}
