/*
 * Resolves DNS queries without recursion by following referrals itself, as a dnsjava
 * SimpleResolver subclass that repoints its own server address between queries. send first asks
 * the current server with RD cleared. When the reply has no answers, it requeries one name server
 * from the reply's authority section. If no authority record matches, it walks down from cached
 * root NS records via findAuthoritativeNameServer and then follows deeper referrals.
 * queryNameServer does the per-hop NS queries, and fetchNameServerAddress turns additional-section
 * glue into an address map. The root NS set is shared statically across instances, while
 * questionDomainName, the server address and the CNAME counter belong to each instance and persist
 * between send calls.
 */
package com.calvodex.eum.dns.util;

import com.google.common.net.InternetDomainName;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InvalidNameException;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Each send may call setAddress, so a later send starts from the last name server used rather than
 * the one given to the constructor.
 */
public class IterativeResolver extends SimpleResolver {

	/**
	 * Name.root prints as ".", and getRootServers stores under the literal ".", so the cache lookups only
	 * match while both stay equal.
	 */
	public static final String ROOT_SERVER = Name.root.toString();

	/**
	 * Cache of NS records keyed by zone string. Only the root key "." is written, holding the
	 * ANSWER section of the root NS query, and it is shared by all instances and threads.
	 */
	private static final ConcurrentHashMap<String, Record[]> DNS_SERVERS = new ConcurrentHashMap<String, Record[]>();

	private static final String LOGGER_MODULE = "COMMONDC";

	/**
	 * Counts send replies whose answer holds a CNAME not followed by a record of the queried type.
	 * No shown code resets it.
	 */
	private int cnameLoopCount = 0;

	/**
	 * Caps failed attempts in the authority-section branch of send only. The root-walk branch
	 * tries every listed server.
	 */
	private int authoritativeNameServerRetryLimit = 6;

	/**
	 * Chooses which glue family (AAAA or A) is looked up. The getByName fallback may still return
	 * either family.
	 */
	private boolean use_ipv6 = false;

	/**
	 * Last question name sent through this instance, with its trailing dot. It gates whether send
	 * first asks the current server directly.
	 */
	private String questionDomainName = null;

	public IterativeResolver(String hostname) throws UnknownHostException {
		super(hostname);
	}

	/**
	 * Returns the root NS records, querying the system-configured resolvers on first use. A failed
	 * or empty reply stores nothing and yields an empty array, so the next call queries again. Two
	 * threads may both query before either stores.
	 */
	public static Record[] getRootServers() throws InvalidNameException, UnknownHostException, TextParseException {
		if (!DNS_SERVERS.containsKey(ROOT_SERVER)) {
			// Fetching root servers using agent DNS server

			Message tempRecords = queryNameServer(".", null);
			if (tempRecords != null && tempRecords.getHeader().getCount(Section.ANSWER) > 0) {
				DNS_SERVERS.put(".", tempRecords.getSectionArray(Section.ANSWER));
			}

		}

		return DNS_SERVERS.getOrDefault(ROOT_SERVER, new Record[0]);
	}

	public static Message findAuthoritativeNameServer(Name zone) {
		Record[] nsRecordsToQuery = null;
		try {
			nsRecordsToQuery = getRootServers();
		} catch (Exception e) {
			EUMLog.log(LOGGER_MODULE, "Exception while loading root servers : " + e.getMessage());
			return null;
		}

		Message authoritativeAnswer = null;

		// referral from ns to ns for zone's auth ns and last response referral is
		// considered as authoritative
		for (int labelIndex = zone.labels() - 2; labelIndex >= 0; --labelIndex) {
			try {

				// With an empty record array this stays empty, and queryNameServer falls back to
				// the system resolvers.
				String[] nameServerHosts = new String[nsRecordsToQuery.length];

				for (int i = 0; i < nsRecordsToQuery.length; i++) {
					// For NS records getAdditionalName is the name server's host name, which
					// SimpleResolver then resolves.
					nameServerHosts[i] = nsRecordsToQuery[i].getAdditionalName().toString();
				}

				Message tempAnswer = queryNameServer(zone.toString(), nameServerHosts);

				if (tempAnswer == null || labelIndex == 0) {
					break;
				}

				// A reply with neither answers nor authority records ends the walk, keeping the
				// previous referral.
				if (Math.max(tempAnswer.getHeader().getCount(Section.ANSWER),
						tempAnswer.getHeader().getCount(Section.AUTHORITY)) == 0) {
					break;
				}

				// Authoritative name server is returning answer. but Agent DNS servers answer
				// section is always non authoritative
				if (tempAnswer.getHeader().getFlag(Flags.AA)) {
					break;
				}

				authoritativeAnswer = tempAnswer;

				// Answer records take priority over authority records as the next hop's servers.
				if (authoritativeAnswer.getHeader().getCount(Section.ANSWER) > 0) {
					nsRecordsToQuery = authoritativeAnswer.getSectionArray(Section.ANSWER);
				} else if (authoritativeAnswer.getHeader().getCount(Section.AUTHORITY) > 0) {
					nsRecordsToQuery = authoritativeAnswer.getSectionArray(Section.AUTHORITY);
				}

			} catch (Exception e) {
				// An exception leaves nsRecordsToQuery unchanged, so the next iteration retries
				// the same servers.
				EUMLog.log(LOGGER_MODULE, "Exception while finding authoritative NS for " + zone + " : " + e.getMessage());
			}

		}

		return authoritativeAnswer;

	}

	/**
	 * Clears RD on the caller's own message, so every server is asked non-recursively.
	 */
	@Override
	public Message send(Message query) throws IOException {
		// Kept so that CNAME-only answers can be told apart at the end.
		int lookupType = query.getQuestion().getType();
		query.getHeader().unsetFlag(Flags.RD);
		
		Message dnsAnswer = null;
		
		String currentDomain = query.getQuestion().getName().toString();
		
		if (this.questionDomainName == null || ((currentDomain.length() == this.questionDomainName.length() || 
				currentDomain.length() == this.questionDomainName.length() + 1) 
				&& currentDomain.startsWith(this.questionDomainName)) || 
				(InternetDomainName.from(currentDomain).isUnderPublicSuffix() &&
				(this.questionDomainName.endsWith(String.valueOf(InternetDomainName.from(currentDomain).topPrivateDomain())) || 
				this.questionDomainName.endsWith(InternetDomainName.from(currentDomain).topPrivateDomain() + ".")))) {
			
			this.questionDomainName = currentDomain;
			dnsAnswer = super.send(query);		
		} else  {
			dnsAnswer = new Message();
		}
		

		Record[] answerRecords = dnsAnswer.getSectionArray(Section.ANSWER);
		if (answerRecords.length == 0) {
			boolean isAuthoritativeQueried = false;
			Record[] authoritativeRecords = new Record[0];

			if (dnsAnswer.getHeader().getCount(Section.AUTHORITY) > 0) {
				authoritativeRecords = dnsAnswer.getSectionArray(Section.AUTHORITY);

				// Glue keys look like "ns1.example.com._sep_1" for A (type 1) or "_sep_28" for
				// AAAA, matching fetchNameServerAddress.
				HashMap<String, InetAddress> nameServerAddressMap = dnsAnswer.getHeader().getCount(Section.ADDITIONAL) > 0
						? fetchNameServerAddress(dnsAnswer.getSectionArray(Section.ADDITIONAL))
						: new HashMap<>(0);

				// Counts failures only, since a successful requery ends the loop through break.
				byte index = 0;
				for (Record authoritativeRecord : authoritativeRecords) {

					if (index >= authoritativeNameServerRetryLimit) {
						break;
					}

					// Only NS owners at or above the question name are used. An authoritative
					// NXDOMAIN carrying an SOA is not chased.
					if (dnsAnswer.getQuestion().getName().subdomain(authoritativeRecord.getName()) &&
							!(authoritativeRecord.getType() == Type.SOA && dnsAnswer.getHeader().getRcode() == Rcode.NXDOMAIN 
							&& dnsAnswer.getHeader().getFlag(Flags.AA))) {
						
						try {
							// Set before the attempt, so even when every attempt fails the root
							// walk below is skipped.
							isAuthoritativeQueried = true;
		
							// Glue is used when present; otherwise the name server name is resolved.
							InetAddress glueAddress = nameServerAddressMap.get(authoritativeRecord.getAdditionalName() + "_sep_"
									+ (use_ipv6 ? Type.AAAA : Type.A));
							setAddress(glueAddress != null ? glueAddress
									: InetAddress.getByName(authoritativeRecord.getAdditionalName().toString()));
							
							this.questionDomainName = query.getQuestion().getName().toString();
							dnsAnswer = super.send(query);
	
							if (dnsAnswer.getHeader().getCount(Section.ANSWER) > 0) {
								answerRecords = dnsAnswer.getSectionArray(Section.ANSWER);
							}
		
							// One successful requery ends this branch whether or not it produced
							// answers.
							break;
						} catch (Exception e) {
							EUMLog.log(LOGGER_MODULE,
									"Exception while querying authoritative NS for " + query.getQuestion().getName() + " using "
											+ getAddress() + " : " + e.getMessage());
		
							++index;
						}
					}
									

				}
			}

			// Reached when no authority record matched, including the empty Message built when the
			// gate fails.
			if (!isAuthoritativeQueried) { // Query the next domain nameserver from the higher parent domain of the
											// current domain
				Message authoritativeAnswer = findAuthoritativeNameServer(query.getQuestion().getName());

				if (authoritativeAnswer != null) {
					if (authoritativeAnswer.getHeader().getCount(Section.ANSWER) > 0) {
						authoritativeRecords = authoritativeAnswer.getSectionArray(Section.ANSWER);
					} else if (authoritativeAnswer.getHeader().getCount(Section.AUTHORITY) > 0) {
						authoritativeRecords = authoritativeAnswer.getSectionArray(Section.AUTHORITY);
					}

					// Glue is read from authoritativeAnswer and then from each deeper referral.
					HashMap<String, InetAddress> nameServerAddressMap = authoritativeAnswer.getHeader().getCount(Section.ADDITIONAL) > 0
							? fetchNameServerAddress(authoritativeAnswer.getSectionArray(Section.ADDITIONAL))
							: new HashMap<String, InetAddress>(0);

					// Each server of the current referral is tried in turn, and the loop stops on
					// answers or NXDOMAIN. A NODATA reply, or a referral that does not go deeper,
					// moves on to the next server. When the list runs out, dnsAnswer is simply the
					// last reply.
					for (int index = 0; index < authoritativeRecords.length; ++index) {
						try {

							InetAddress inetAddress = nameServerAddressMap
									.get(authoritativeRecords[index].getAdditionalName() + "_sep_"
											+ (use_ipv6 ? Type.AAAA : Type.A));
							if (inetAddress == null) {
								inetAddress = InetAddress.getByName(authoritativeRecords[index].getAdditionalName().toString());
							}

							setAddress(inetAddress);

							this.questionDomainName = query.getQuestion().getName().toString();
							dnsAnswer = super.send(query);

							if (dnsAnswer != null) {
								if (dnsAnswer.getHeader().getCount(Section.ANSWER) > 0) {
									break;
								} else if (dnsAnswer.getRcode() == Rcode.NXDOMAIN) {
									break;
								} else if (dnsAnswer.getHeader().getCount(Section.AUTHORITY) > 0 && query.getQuestion().getName()
										.subdomain(dnsAnswer.getSectionArray(Section.AUTHORITY)[0].getName())
										&& dnsAnswer.getSectionArray(Section.AUTHORITY)[0].getType() == Type.NS
										&& !dnsAnswer.getSectionArray(Section.AUTHORITY)[0].getName().equals(authoritativeRecords[index].getName())
										&& dnsAnswer.getSectionArray(Section.AUTHORITY)[0].getName().subdomain(authoritativeRecords[index].getName())) {
									// Combined with ++index this restarts at 0 on the deeper
									// referral's NS list. The descent continues while each
									// authority owner is an NS owner below the current zone and an
									// ancestor of the question.
									index = -1;
									authoritativeRecords = dnsAnswer.getSectionArray(Section.AUTHORITY);
									// A referral without glue gives an empty array here, hence an
									// empty map, so host names fall back to getByName.
									nameServerAddressMap = fetchNameServerAddress(dnsAnswer.getSectionArray(Section.ADDITIONAL));
								}

							}

						} catch (Exception e) {

							// Only a failure on the final server is rethrown, so the caller sees
							// that failure. Earlier failures just move on to the next server.
							if (index == authoritativeRecords.length - 1) {
								EUMLog.log(LOGGER_MODULE,
										"Exception while querying last authoritative NS for " + query.getQuestion().getName()
												+ " using " + getAddress() + " : " + e.getMessage());
								throw e;
							}

							EUMLog.log(LOGGER_MODULE,
									"Exception while querying authoritative NS for " + query.getQuestion().getName()
											+ " using " + getAddress() + " : " + e.getMessage());

						}

					}
				}
			}

		}

		// Answers from either branch are counted.
		answerRecords = dnsAnswer.getSectionArray(Section.ANSWER);
		if (answerRecords.length > 0) {
			boolean incrementCnameCount = false;

			// Example for an A query: [CNAME, A] clears the flag and is not counted, and [CNAME]
			// alone is counted. [A, CNAME] is counted because the A comes before the CNAME.
			// getRRsetType also flags an RRSIG that covers a CNAME.
			for (Record record : answerRecords) {
				if (incrementCnameCount && record.getType() == lookupType) { // If the query type is one of entries in
																				// the answer then q is not a cname
					incrementCnameCount = false;
					break;
				} else if (record.getRRsetType() == Type.CNAME) {
					incrementCnameCount = true;
				}
			}

			if (incrementCnameCount) {
				this.cnameLoopCount++;
			}
		}

		return dnsAnswer;

	}

	public int getCnameLoopCount() {
		return cnameLoopCount;
	}

	public int getAuthoritativeNameServerRetryLimit() {
		return authoritativeNameServerRetryLimit;
	}

	public void setAuthoritativeNameServerRetryLimit(int authoritativeNameServerRetryLimit) {
		this.authoritativeNameServerRetryLimit = authoritativeNameServerRetryLimit;
	}

	public void useIPv6() {
		this.use_ipv6 = true;
	}

	/**
	 * Passing null lets the next send ask the current server directly whatever its name.
	 */
	public void setQuestionDomainName(String domainName) {
		this.questionDomainName = domainName;
	}
	
	/**
	 * Maps each A or AAAA glue record to its address under "owner_sep_type". putIfAbsent keeps the
	 * first address per owner and family, and other record types are skipped. Null or empty input
	 * yields an empty map.
	 */
	protected HashMap<String, InetAddress> fetchNameServerAddress(Record[] additionalRecords) {
		HashMap<String, InetAddress> nameServerAddressMap = new HashMap<String, InetAddress>();

		if (additionalRecords != null && additionalRecords.length != 0) {
			for (Record additionalRecord : additionalRecords) {
				if (additionalRecord.getType() == Type.A || additionalRecord.getType() == Type.AAAA) {
					nameServerAddressMap.putIfAbsent(
							additionalRecord.getName().toString() + "_sep_" + additionalRecord.getType(),
							additionalRecord.getType() == Type.A ? ((ARecord) additionalRecord).getAddress()
									: ((AAAARecord) additionalRecord).getAddress());
				}
			}
		}

		return nameServerAddressMap;

	}

	/**
	 * Sends an NS query for zone to each resolver in order and returns the first usable reply, or
	 * null. With no resolvers given it uses the system-configured servers. RD is cleared except
	 * for the root query, which thus asks for recursion. A reply with answers, or with an NS set
	 * owned by an ancestor of zone, is returned, and per-resolver exceptions are logged before the
	 * next resolver is tried.
	 */
	protected static Message queryNameServer(String zone, String[] resolvers) {
		if (resolvers == null || resolvers.length == 0) {
			List<InetSocketAddress> serverList = ResolverConfig.getCurrentConfig().servers();
			resolvers = new String[serverList.size()];

			for (int i = 0; i < serverList.size(); ++i) {
				resolvers[i] = serverList.get(i).getAddress().getHostAddress();
			}
		}

		try {
			// A missing trailing dot is added so the name is absolute.
			Name qName = Name.fromString(zone.endsWith(".") ? zone : (zone + "."));
			Record nsRecord = Record.newRecord(qName, Type.NS, DClass.IN);

			Message dnsQuery = Message.newQuery(nsRecord);
			if (!qName.equals(Name.root)) {
				dnsQuery.getHeader().unsetFlag(Flags.RD);
			}

			for (String resolver : resolvers) {
				try {

					SimpleResolver simpleResolver = new SimpleResolver(resolver);
					// dnsjava's setTimeout(int) takes seconds, so each server gets 5 seconds.
					simpleResolver.setTimeout(5);
					simpleResolver.setPort(SimpleResolver.DEFAULT_PORT);

					Message tempAnswer = simpleResolver.send(dnsQuery);
					if (tempAnswer.getHeader().getCount(Section.ANSWER) > 0) {
						return tempAnswer;
					}

					List<RRset> authorityRecords = tempAnswer.getSectionRRsets(Section.AUTHORITY);
					RRset soa = null, ns = null;

					for (RRset authorityRecord : authorityRecords) {
						// qName.subdomain(x) holds when qName equals x or lies below it, so only
						// ancestor-or-equal owners count. Of several, the last SOA and the last NS
						// seen are kept.
						if (!qName.subdomain(authorityRecord.getName())) {
							continue;
						}

						if (authorityRecord.getType() == Type.SOA) {
							soa = authorityRecord;
						} else if (authorityRecord.getType() == Type.NS) {
							ns = authorityRecord;
						}

					}

					// NXDOMAIN or an ancestor SOA returns null at once, without trying the
					// remaining resolvers. With no ancestor NS the next resolver is tried.
					if (tempAnswer.getRcode() == Rcode.NXDOMAIN || soa != null) {
						return null;
					} else if (ns != null && tempAnswer.getHeader().getCount(Section.AUTHORITY) > 0) {
						return tempAnswer;
					}

				} catch (Exception e) {
					EUMLog.log(LOGGER_MODULE, "Exception while finding authoritative NS for " + zone + " using " + resolver
							+ " : " + e.getMessage());
				}

			}

		} catch (Exception e) {
			EUMLog.log(LOGGER_MODULE, "Exception while creating DNS query for " + zone + " : " + e.getMessage());
		}

		return null;
	}

	/**
	 * Runs one A lookup for a host through a given name server. Both come from exactly two
	 * arguments, or else from placeholder defaults. Probe mode is the opposite of a boolean system
	 * property that defaults to true, and the system search path is applied only in probe mode.
	 * The records are fetched but not used, and any exception is printed.
	 */
	public static void main(String[] args) {
		try {
			String host = "testhost.internal.example";
			String ns = "nameserver.example";

			if (args.length == 2) {
				host = args[0];
				ns = args[1];
			}

			ObjectHolder.setSite24x7(Util.getBooleanValue(System.getProperty("site24x7"), true));
			ObjectHolder.setProbe(!ObjectHolder.isSite24x7());

			IterativeResolver iterativeResolver = new IterativeResolver(ns);
			Lookup lookup = new Lookup(host, Type.A);
			lookup.setResolver(iterativeResolver);

			Name[] searchPath = null;

			if (ObjectHolder.isProbe()) {
				List<Name> searchPathList = ResolverConfig.getCurrentConfig().searchPath();

				if (searchPathList != null && !searchPathList.isEmpty()) {
					searchPath = searchPathList.toArray(new Name[] {});
				}

			}

			lookup.setSearchPath(searchPath);

			Record[] records = lookup.run();

			if (records == null) {
				return;
			}
			
			if (records.length == 0) {
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
