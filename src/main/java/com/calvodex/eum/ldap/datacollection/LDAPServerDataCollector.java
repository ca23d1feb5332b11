/*
 * Runs one LDAP monitor check and reports it as a single XML element, keyed by the monitor id.
 * discover only delegates to the port collector. startDatacollection stores the monitor id,
 * location id and start time, then calls callMain. callMain opens a JNDI directory context and
 * times the login, then times a subtree search. When an expected value is configured, it runs a
 * second search that compares the returned attribute values. Results pass between these steps
 * through instance fields, which getReponseHashMap serialises at the end.
 */
package com.calvodex.eum.ldap.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPServerDataCollector implements DiscoveryInterface {

	String mod = "LDAP";
	private DirContext ctx = null;
	private String initCTX = "com.sun.jndi.ldap.LdapCtxFactory";
	private String providerURL = "ldap://localhost:389";
	private String userCN = "root";
	private String userPW = "public";
	/**
	 * Connect timeout in milliseconds, held as text for the JNDI property. getInitialContext
	 * overrides it from the Timeout setting, which is given in seconds.
	 */
	private String ldapTimeOut = "1000";
	private String authType = "Simple";
	private int ldapPort = 389;
	private String logintime = "";
	/**
	 * Both flags start out as reachable. A failed login sets availability to 0 and
	 * script_availability to 1.
	 */
	private String script_availability = "0";
	private String availability = "1";
	private String script_message = "";
	private String searchtime = "";
	private String responsetime = "";
	private String script_responsetime = "";
	private String searchmatching = "";
	private String searchrowcount = "";
	/**
	 * Stays 0 unless a login or search failure sets one of the Constants error codes. The same
	 * code selects script_message.
	 */
	private int errorCode = 0;
	private String mid = "";
	private String locationId = "0";
	/**
	 * Start of the run in epoch milliseconds, reported as the ct attribute.
	 */
	private long collectionTime=0;

	public HashMap discover(Hashtable config) {
		return checkAvailability(config);
	}

	/**
	 * Delegates entirely to PortDataCollector; no LDAP operation runs here.
	 */
	private HashMap checkAvailability(Hashtable config) {

		PortDataCollector check = new PortDataCollector();
		return check.discover(config);
	}

	public HashMap startDatacollection(Hashtable config) {

		// Ids are stored as text. A missing key keeps the current value, which starts as an empty
		// mid and location 0.
		if (config.containsKey("mid")) {
			this.mid = "" + config.get("mid");
		}

		if (config.containsKey("location_id")) {
			this.locationId = "" + config.get("location_id");
		}
                collectionTime= System.currentTimeMillis();
		EUMLog.log(mod, "LDAP DC started for monitorid: "+  this.mid );
		return callMain(config);

	}

	/**
	 * Returns early with availability 0 when the context cannot be created. Otherwise it runs both
	 * search phases and closes the context, even when the first search failed.
	 */
	public HashMap callMain(Hashtable prop) {

		try {
			long searchtime = 0;
			long firstTime = System.currentTimeMillis();

			
			try {
				ctx = getInitialContext(prop);
			} catch (NamingException ex) {
				EUMLog.log("LDAP","Exception while getInitialContext : " + ex.getClass().toString() + " Reason : " + ex.getMessage());
				long afterLogin = System.currentTimeMillis();
				long loginMS = afterLogin - firstTime;
				this.logintime = "" + loginMS;
				this.script_availability = "1";
				this.availability = "0";
				// Naming failures report the naming error code. Anything else reports the generic
				// code below, including a non-numeric port from getInitialContext.
				this.errorCode = Constants.DC_NAMING_ERROR;
				this.script_message = Util.getApmErrKey(this.errorCode);
               
				return getReponseHashMap();
			}

			catch (Exception ex) {
				EUMLog.log("LDAP","Exception while getInitialContext : " + ex.getClass().toString() + " Reason : " + ex.getMessage());
				long afterLogin = System.currentTimeMillis();
				long loginMS = afterLogin - firstTime;
				this.logintime = "" + loginMS;
				this.script_availability = "1";
				this.availability = "0";
				this.errorCode = Constants.DC_GENERIC_EXCEPTION;
				this.script_message = Util.getApmErrKey(this.errorCode);
				return getReponseHashMap();
			}

			long afterLogin = System.currentTimeMillis();
			long loginMS = afterLogin - firstTime;
			this.logintime = "" + loginMS;

			
			try {
				// The plain search only checks that the base and filter are accepted. A failure is
				// logged, and the timing below still records how long the attempt took.
				searchAttributes(prop, false);
			} catch (Exception ex) {
				EUMLog.log("LDAP","Exception while searching the Attribute : " + ex.getClass().toString() + " Reason : " + ex.getMessage());

				long afterSearch = System.currentTimeMillis();
				long timeForSearch = afterSearch - afterLogin;
				this.searchtime = "" + timeForSearch;

			}

			long afterSearch = System.currentTimeMillis();
			long timeForSearch = afterSearch - afterLogin;
			searchtime = afterSearch - afterLogin;
			this.searchtime = "" + searchtime;

			// Example: a login of 120 ms and a search of 30 ms give totalresponsetime 150 and
			// script_responsetime 120.
			long totalResponseTime = loginMS + timeForSearch;
			this.responsetime = "" + totalResponseTime;
			this.script_responsetime = "" + loginMS;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// A missing key gives the text null, which is not blank. So only an explicitly empty
			// expected value skips matching and reports a dash.
			String searchResult = ""+ prop.get("Search_Result");
                        if(searchResult.trim().equals(""))
                        {
                            this.searchmatching="-";
                        }else
                        {
            			// searchAttributes returns false once some value satisfies the condition,
            			// so false maps to success.
            			boolean searchMatch = searchAttributes(prop, true);
			if (!searchMatch) {
                               
				this.searchmatching = "success";
			} else {
				this.searchmatching = "Failed : No matches found in LDAP Server for the given value.";
			}
                        }
			

		} catch (Exception ex) {
			// A rethrown search error lands here and marks the match as failed.
			EUMLog.log(mod, "Exception while searching the Server");
			this.searchmatching = "Failed : Exception occured while searching the LDAP Server.";
			
		}

		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException ex) {
				EUMLog.log(mod, "Exception while closing the context : " + ex.getMessage());
			}
			// Clearing the field lets a later run on this instance start without a closed context.
			ctx = null;
		}

		return getReponseHashMap();
	}

	/**
	 * Builds the JNDI properties from the monitor settings. Creating InitialDirContext connects
	 * and binds at once, so connection and authentication errors surface as exceptions from its
	 * constructor.
	 */
	public DirContext getInitialContext(Hashtable propValues) throws Exception {

		Properties props = new Properties();
		String hostName = "" + propValues.get("LDAP_Server");

		// A missing or non-numeric port throws NumberFormatException here, before any connection
		// is attempted.
		this.ldapPort = Integer.parseInt("" + propValues.get("LDAP_Server_Port"));
		
		 // A null user name becomes empty. Then no principal or credentials are set below, and the
		 // bind carries no identity.
		 this.userCN = propValues.get("UserName") == null ? "" : "" + propValues.get("UserName");
		this.userPW = "" + propValues.get("Password");
		
		String SSL = "" + propValues.get("Is_Secured");
		// Only the exact lowercase text yes enables LDAPS.
		boolean isSSL = SSL.equals("yes");

		if (propValues.get("Timeout") != null && !("" + propValues.get("Timeout")).equals("")) {
			
			int timeout = Integer.parseInt("" + propValues.get("Timeout"));

			// Example: Timeout 5 becomes "5000".
			this.ldapTimeOut = new Integer(1000 * timeout).toString();// setting timeout as milliseconds
		}

		if (isSSL) {// if ssl is yes, then set the property to connect to ldap server via ssl.
			this.providerURL = new StringBuffer("ldaps://").append(hostName).append(":").append(ldapPort).toString();
			props.put("java.naming.security.protocol", "ssl");
			props.put("java.naming.ldap.factory.socket", LDAPSSLSocketFactory.class.getName());//custom socket factory backed by the configured truststore
		} else {
			this.providerURL = new StringBuffer("ldap://").append(hostName).append(":").append(ldapPort).toString();
		}

		// values required for connecting the server.
		props.put("java.naming.factory.initial", initCTX);
		props.put("java.naming.provider.url", providerURL);
		props.put("java.naming.security.authentication", authType);// setting the authentication type
		props.put("com.sun.jndi.ldap.connect.timeout", ldapTimeOut);// setting the timeout.

		if (userCN != null && !userCN.equals("")) {// if the username is defined
			props.put("java.naming.security.principal", userCN);
			props.put("java.naming.security.credentials", (userPW == null ? "" : userPW));// empty password if none configured
		}

		
		return (new InitialDirContext(props));// return the initial context


	}

	/**
	 * With checkResult false it runs the search and returns true, without reading results or
	 * updating searchrowcount. With checkResult true it requests only Matching_Attribute and
	 * counts each entry in searchrowcount. It returns false once any value meets Filter_Condition:
	 * equals and notequals ignore case, contains is case-sensitive, and any other condition leaves
	 * the result true. Example: equals with the value Admin against the expected admin gives
	 * false.
	 */
	public boolean searchAttributes(Hashtable prop, boolean checkResult)
			throws NamingException {
		
		boolean toReturn = true;

		String mySearchBase = "" + prop.get("Search_Base");
		String myfilter =  prop.get("Search_Filter") == null ? "" : ""+prop.get("Search_Filter");
		String filterCondition = "" + prop.get("Filter_Condition");
		int numofrow = 0;
		
		// An empty filter matches every entry.
		if (myfilter == null || myfilter.equals("")) {
			myfilter = "objectclass=*";
		}
		
		SearchControls constraints = new SearchControls();
		javax.naming.NamingEnumeration results = null;
		// Subtree scope covers the base entry and everything below it.
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);//set the scope
		try {
			if (!checkResult) {//no need to check for matching attribute, just search
				results = ctx.search(mySearchBase, myfilter, constraints);
				// The finally block still closes the enumeration after this return.
				return true;
			} else {

				String matchingAttr = "" + prop.get("Matching_Attribute");
				String matchingValue = ""+prop.get("Search_Result");
				String[] attrIDs = {matchingAttr};//setting the attribute defined by user for search.
				
				constraints.setReturningAttributes(attrIDs);
				results = ctx.search(mySearchBase, myfilter, constraints);
				
				while (results != null && results.hasMoreElements()) {
					numofrow++;
					
					SearchResult sr = (SearchResult) results.nextElement();
					Attributes attr = sr.getAttributes();

					NamingEnumeration ne = attr.getAll();
					while (ne.hasMore()) {
						Attribute att = (Attribute) ne.next();
						
						Enumeration vals = att.getAll();
						while (vals.hasMoreElements()) {
							// Values are cast to String. A non-string value throws
							// ClassCastException, which the generic catch below handles.
							String attrValue = (String) vals.nextElement();
							
							// once a value satisfies the condition, the result stays false
							if(toReturn){
								if (filterCondition.equals("equals")) {
								toReturn = !attrValue.equalsIgnoreCase(matchingValue);
							} else if (filterCondition.equals("notequals")) {
								toReturn = attrValue.equalsIgnoreCase(matchingValue);
							} else if (filterCondition.equals("contains")) {
								toReturn = !attrValue.contains(matchingValue);
							}
								
								
							}

						}
					}
				}
				
			}
		} 
			catch (InvalidNameException ee) {
			     EUMLog.log(mod, "[LDAP DC ] Exception in SearchAttribute : " + ee.getMessage());
			    // Records the rows counted so far and the naming error code, then rethrows so that
			    // callMain reports the failure.
			    searchrowcount = "" + numofrow;
			    this.errorCode = Constants.DC_NAMING_ERROR;
				this.script_message = Util.getApmErrKey(this.errorCode);
			    throw ee;
		      }
		catch (NamingException ee) {
		       EUMLog.log(mod, "[LDAP DC ] Exception in SearchAttribute : " + ee.getMessage());
		       ee.printStackTrace();
		       searchrowcount = "" + numofrow;
		       this.errorCode = Constants.DC_NAMING_ERROR;
				this.script_message = Util.getApmErrKey(this.errorCode);
		     	throw ee;
		  
	} 
		catch (Exception ex) {
		       EUMLog.log(mod, "[LDAP DC] Exception in SearchAttribute : " + ex.getMessage());
			   ex.printStackTrace();
			   
				// Other failures are logged but not rethrown. The method then returns whatever
				// result and row count it had reached.
				this.errorCode = Constants.DC_GENERIC_EXCEPTION;
				this.script_message = Util.getApmErrKey(this.errorCode);
			} finally {
				if (results != null) {
					try {
						results.close();
					} catch (NamingException e) {
						EUMLog.log(mod, "[LDAP DC] Exception while closing the search results : " + e.getMessage());
					}
				}
			}


		this.searchrowcount = "" + numofrow;
		return toReturn;
	}

	/**
	 * Emits a single empty DC element whose attributes carry every collected field. Each value is
	 * appended exactly as stored.
	 */
	private String getReponseInXml() {
		StringBuilder response = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		response.append("\n<DC ");
		response.append(" mid=").append("\"").append(this.mid).append("\"");
		response.append(" availability=").append("\"").append(this.availability).append("\"");
		response.append(" logintime=").append("\"").append(this.logintime).append("\"");
		response.append(" script_availability=").append("\"").append(this.script_availability).append("\"");
		response.append(" script_responsetime=").append("\"").append(this.script_responsetime).append("\"");		
		response.append(" error_code=").append("\"").append(this.errorCode).append("\"");
		response.append(" script_message=").append("\"").append(this.script_message).append("\"");
		response.append(" searchtime=").append("\"").append(this.searchtime).append("\"");
		response.append(" totalresponsetime=").append("\"").append(this.responsetime).append("\"");
		response.append(" location_Id=").append("\"").append(this.locationId).append("\"");
		response.append(" searchmatching=").append("\"").append(this.searchmatching).append("\"");
		response.append(" searchrowcount=").append("\"").append(this.searchrowcount).append("\"");
		response.append(" ct=").append("\"").append(this.collectionTime).append("\"");
		response.append(">");
		response.append("\n</DC>");
		return response.toString();
	}

	/**
	 * The map always holds exactly two entries, the monitor id and the XML text, and it is logged
	 * before it is returned.
	 */
	private HashMap<String, String> getReponseHashMap() {
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("mid", this.mid);
		result.put("xmlResponse", getReponseInXml());
		EUMLog.log(mod, "Output : " + result);
		return result;
	}

	public static void main(String arr[]) {

	}

}
