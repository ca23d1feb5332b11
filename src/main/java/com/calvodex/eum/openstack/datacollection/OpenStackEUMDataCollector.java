/*
 * Collects health and inventory data from an OpenStack cloud and returns it as one XML document: a
 * DC root carrying availability attributes, plus one TABULAR table per resource kind.
 * startDatacollection first tries a login cached per resourceid in the static map, verifying it
 * with a GET on the stored validity URL. Otherwise it logs in afresh: checkAuthVersion finds the
 * stable Identity version and URL, setIdentityDetails builds the v2 or v3 token request, and
 * checkAuthentication posts it and stores one URL list per catalog service type. Every HTTP call
 * goes through getURLResponse, which builds a new URLDataCollector from the shared props. So the
 * URL, method and headers written into props just before a call are what that call sends. The
 * isAuthenticationPassed flag gates each later step, and the collectors report failed fetches
 * through dcErrMsg rather than through availability.
 */
package com.calvodex.eum.openstack.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The DOM document is created once in the constructor and never reset, so each further call to
 * startDatacollection on the same object appends more tables to the same output.
 */
public class OpenStackEUMDataCollector implements DataCollectorInterface
{
	/**
	 * Root DC element: setResult and the checks write their status attributes on it, and each
	 * collector appends its TABULAR child here.
	 */
	private Element rootNode;

	/**
	 * Every Element in the class is created from this document, and getResponseInXml serializes
	 * the whole of it as the result.
	 */
	private Document doc;
	
	/**
	 * Static, so it is shared by every instance: maps a resourceid to the properties saved after a
	 * successful login. Entries leave when the cached token fails its check, or through
	 * clearTokenFromCache.
	 */
	public static HashMap<String, Properties> openStackEUMDataCollectorCache = new HashMap<>();
	
	/**
	 * Values meant to outlive this run: authVersion, authURL, tokenValidityCheckURL, the service
	 * URL lists by type, tokenID and tenantID. This same object becomes the cache entry, and it is
	 * merged into props after login.
	 */
	Properties opnStkCacheProps = new Properties();
		
	/**
	 * The single gate between steps. It is set through setResult, except in checkAuthTokenValidity.
	 */
	private boolean isAuthenticationPassed = false;
	
	/**
	 * Building the document here means rootNode exists before setResult or any collector writes to
	 * it.
	 */
	public OpenStackEUMDataCollector()
	{
		createDocument(); 
	}

	/**
	 * Always returns the serialized document, even after a failed login or an escaped exception,
	 * so callers read the outcome from the DC attributes. The Hashtable must really be a
	 * Properties, because it is cast and used as the shared property bag for every later step.
	 */
	@Override
	public HashMap startDatacollection(@SuppressWarnings("rawtypes") Hashtable configuration)
	{
		try
		{
			// No copy is made: every working value written later (URL, headers, error, dcErrMsg)
			// lands in the caller's configuration object.
			Properties props = (Properties) configuration;

			// Cache hit: the saved tokenID, validity URL, authVersion and catalog URLs are merged
			// into props, so the token can be tried before logging in again.
			if(openStackEUMDataCollectorCache.containsKey(props.getProperty("resourceid"))) 
			{  
				props.putAll(openStackEUMDataCollectorCache.get(props.getProperty("resourceid")));
				
				// Sends a GET with the cached token as X-Auth-Token. A response code from 1 to 399
				// passes; anything else clears the flag.
				checkAuthTokenValidity(props);
	
				// The entry is dropped so a rejected token is not offered again, and the login
				// below then stores a new one.
				if(!isAuthenticationPassed) {
					openStackEUMDataCollectorCache.remove(props.getProperty("resourceid"));
					EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ " | Auth token expired. Removed token from cache.");
				}
			}
			
			// Reached on a cache miss or after a rejected token. On success, the opnStkCacheProps
			// object filled during this login becomes the cache entry for the resourceid.
			if(!isAuthenticationPassed) {
				checkAuthentication(props);
				if(isAuthenticationPassed) {
					openStackEUMDataCollectorCache.put(props.getProperty("resourceid"), opnStkCacheProps);
					EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ " | Updated cache with token.");
				}
			}
			
			if(isAuthenticationPassed)
			{
				EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ " | Authentication Passed.");

				// authVersion holds the stable version id with its leading letter removed. So
				// "3.14" parses to 3.14 and builds the Service table, while "2.0" skips it; for v3
				// the validity URL ends in /services, which is the listing that table reads.
				if (Float.valueOf(props.getProperty("authVersion")) >= 3)
				{
					collectServiceData(props);
				}
				
				// The service-type keys such as "compute", "image", "network" and "volumev3" exist
				// only because the catalog URLs were merged into props, by checkAuthentication or from
				// the cache.
				if(props.getProperty("compute") != null)
				{
					// All three Nova collectors read the same compute URL list, each with its own
					// requests. A failure in one returns from that collector only, and the next
					// one still runs.
					collectInstanceData(props);
					collectHypervisorData(props);
					collectComputeServicesData(props);
				}
				else
					EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ " | Seems, COMPUTE service is not running.");
				
				if(props.getProperty("image") != null)
				{
					collectImageData(props);
				}
				else
					EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ " | Seems, IMAGE service is not running.");

				if(props.getProperty("network") != null)
				{
					collectNetworkAgentsData(props);
				}
				else
				{
					EUMLog.log("Openstack | " +props.getProperty("resourceid")+ " | Seems, NETWORK service is not running.");
				}
				
				// Any of the three block-storage types enables Cinder collection;
				// collectCinderServicesData then chooses which list to use.
				if(props.getProperty("volumev3") != null || props.getProperty("volumev2") != null || props.getProperty("volume") != null)
				{
					collectCinderServicesData(props);
				}
				else
				{
					EUMLog.log("Openstack | " +props.getProperty("resourceid")+ " | Seems, CINDER service (Block storage) is not running.");
				}

				// checkDCResponseAndSetError writes dcErrMsg on any collector's failed response,
				// and nothing here clears it. So the last failure's key reaches the root, while
				// script_availability keeps the value login set.
				if(props != null && props.getProperty("dcErrMsg") != null && !props.getProperty("dcErrMsg").isEmpty()) {
					rootNode.setAttribute("custom_dc_error_code", "error");  
					rootNode.setAttribute("custom_dc_error_message", props.getProperty("dcErrMsg"));
					EUMLog.log("OpenStack | DEBUG | DC Error message::"+props.getProperty("dcErrMsg"));
				} 
			} 
			EUMLog.log("OpenStack | DEBUG | Finished data collection :: RESOURCEID::"+props.getProperty("resourceid"));
		} 
		catch (Exception e)
		{
			// configuration is used because props is scoped to the try block, so the resourceid is
			// still logged even when the cast itself fails.
			EUMLog.log("OpenStack | " + configuration.get("resourceid") + "::startDatacollection()::Exception occured while collecting data::Message::" + e.getMessage());
			e.printStackTrace();
		}
		// Reached on every path, so even a run that never authenticated returns the document with
		// its error attributes.
		return getResponseInMap();
	}
	
	/**
	 * The steps run in a fixed order: URL check, then version discovery and request building in
	 * setIdentityDetails, then the POST and parsing. Every failing step returns with the flag
	 * already cleared by setResult, and only a full pass merges opnStkCacheProps into props.
	 */
	public void checkAuthentication(Properties props) 
	{
		try
		{
			try{
				// Only checks that baseAuthURL parses; the URL object is discarded. A malformed
				// value ends the login with the MalformedURLException error key.
				new URL(props.getProperty("baseAuthURL"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
				props.setProperty("error", "am.webclient.openstack.error.MalformedURLException");
				setResult(props, false);
				return;
			}
			// Sets URL, httpMethod, requestBodyContent and the validity URL for the POST. It
			// clears the flag when version discovery fails.
			setIdentityDetails(props);
			if(!isAuthenticationPassed) {
				return;	
			}
			// Goes out as a POST with the JSON body. setIdentityDetails set httpMethod to a value
			// other than "G", and setProperties attaches the body for any such method.
			HashMap hm =  getURLResponse(props);
			String xmlResponse = (String) hm.get("xmlResponse");
			String webContent = (String) hm.get("htmlresponse");

			// A failing status ends the login. In credential-check mode a passing status also ends
			// it, with no token or catalog parsed or merged into props.
			if(!checkResponse(xmlResponse, props)) 
			{
				setResult(props, false);
				return;
			}
			else if("true".equalsIgnoreCase(props.getProperty("credentialCheck"))) 
			{
				setResult(props, true);
				return;
			}
			
			String authVersion = props.getProperty("authVersion");
			// Both IDs stay empty strings when authVersion is null, because neither branch below
			// runs; they are stored that way.
			String tokenID = "";
			String tenantID = "";// Tenant ID for which the Data is collected
			JSONObject jsonObject = new JSONObject(webContent);
			// Identity v2 returns the token and tenant in the body under access. For each service,
			// the publicURL of every endpoint is joined with "<br>" under that service's type, so
			// two endpoints give "u1<br>u2". Any parse error here fails the whole login.
			if(authVersion != null && Float.valueOf(authVersion) < 3)
			{
				tokenID = jsonObject.getJSONObject("access").getJSONObject("token").getString("id");
				tenantID = jsonObject.getJSONObject("access").getJSONObject("token").getJSONObject("tenant").getString("id");
				JSONArray serviceCatalog = jsonObject.getJSONObject("access").getJSONArray("serviceCatalog");
				for(int i=0; i<serviceCatalog.length(); i++)
				{
					StringJoiner serviceURLs = new StringJoiner("<br>");
					JSONObject service = serviceCatalog.getJSONObject(i);
					String serviceType = service.getString("type");
					JSONArray endpointsArray = service.getJSONArray("endpoints");
					for(int index=0; index<endpointsArray.length(); index++)
					{
						JSONObject endpointsObject = endpointsArray.getJSONObject(index);
						serviceURLs.add(endpointsObject.getString("publicURL"));
					}
					opnStkCacheProps.setProperty(serviceType, serviceURLs.toString());
				}
			}
			else if(authVersion != null)
			{
				// v3 gives the project ID in the body but the token only in the X-Subject-Token
				// response header. If the body has no token.project, this lookup throws and the
				// outer catch reports an auth error.
				tenantID = jsonObject.getJSONObject("token").getJSONObject("project").getString("id");
				// The headers were copied into responseHeaders by checkResponse. A missing
				// responseHeaders makes the split throw, which also ends in the outer catch.
				String[] strings = getStringTokens(props.getProperty("responseHeaders"), "<br/>");// Splitting the response header from the processed response 
				for(String s : strings){// Extracting X-SUBJECT-TOKEN from the response headers.
					if(s.toLowerCase().startsWith("x-subject-token")){
						// Header names match case-insensitively. " : " has no regex
						// metacharacters, so "X-Subject-Token : abc" splits into
						// ["X-Subject-Token", "abc"] and index 1 is the token. With no such
						// header, tokenID stays empty.
						String[] strArr = getStringTokens(s, " : ");
						tokenID = strArr[1];
						break;
					}
				}
				JSONArray serviceCatalog = jsonObject.getJSONObject("token").getJSONArray("catalog");
				String customURLInterface = props.getProperty("customURLInterface");
				// Each catalog entry is parsed in its own try, so a malformed service loses only
				// its own URL list instead of failing the login.
				for(int i=0; i<serviceCatalog.length(); i++)
				{
					try
					{
						
						StringJoiner serviceURLs = new StringJoiner("<br>");
						JSONObject service = serviceCatalog.getJSONObject(i);
						String serviceType = service.getString("type");
						JSONArray endPoints = service.getJSONArray("endpoints");
						// Groups the endpoints by region_id into interface-to-url maps. A repeated
						// interface within one region keeps its last url.
						HashMap<String, HashMap<String, String>> endpointsMap = new HashMap<>();
						for(int j=0; j<endPoints.length(); j++){
							JSONObject endPoint = endPoints.getJSONObject(j);
							if(endpointsMap.containsKey(endPoint.getString("region_id"))){
								HashMap<String, String> urlMap = endpointsMap.get(endPoint.getString("region_id"));
								urlMap.put(endPoint.getString("interface"), endPoint.getString("url"));
							}else{
								HashMap<String, String> urlMap = new HashMap<>();
								urlMap.put(endPoint.getString("interface"), endPoint.getString("url"));
								endpointsMap.put(endPoint.getString("region_id"), urlMap);
							}
						}
						// One URL per region: the configured customURLInterface if that region has
						// it, else admin, then public, then internal; a region with none adds
						// nothing. Regions R1{admin,public} and R2{public} give R1's admin URL and
						// R2's public URL, joined in the map's iteration order.
						for(HashMap<String, String> endpoint : endpointsMap.values()){
							Set<String> keys = endpoint.keySet();
							if(StringUtils.isNotBlank(customURLInterface) && keys.contains(customURLInterface)) {
								serviceURLs.add(endpoint.get(customURLInterface));
								EUMLog.log("OpenStack | DEBUG | Endpoints Map for serviceType::"+serviceType + "::Interface::"+customURLInterface+"::Interface endpoint::"+endpoint.get(customURLInterface));
							} else if(keys.contains("admin")){
								serviceURLs.add(endpoint.get("admin"));
							} else if(keys.contains("public")){
								serviceURLs.add(endpoint.get("public"));
							} else if(keys.contains("internal")){
								serviceURLs.add(endpoint.get("internal"));
							}
						}
						// A service whose regions offer none of these interfaces is stored as an
						// empty string.
						opnStkCacheProps.setProperty(serviceType, serviceURLs.toString());
					}
					catch(Exception e)
					{
						e.printStackTrace();
						EUMLog.log("OpenStack | DEBUG | Exception occurred while parsing endpoints::Message::"+e.getMessage());
					}
				}
			}
			
			// Stored in opnStkCacheProps, so a later cache hit can send the token as X-Auth-Token
			// and collectCinderServicesData can build its tenant path.
			opnStkCacheProps.setProperty("tokenID", tokenID);
			opnStkCacheProps.setProperty("tenantID", tenantID);
		}
		catch (Exception e)
		{
			// Any parse failure here, such as a missing JSON key, fails availability. It also sets
			// script_health to 1 with the same auth error key.
			e.printStackTrace();
			props.setProperty("error", "am.webclient.openstack.auth.error");
			setResult(props, false);
			rootNode.setAttribute("script_health", "1");
			rootNode.setAttribute("script_health_message", "am.webclient.openstack.auth.error");
			EUMLog.log("OpenStack | DEBUG | Exception occured in check auth::Message="+e.getMessage());
			return;
		}
		// Merging gives the collectors the token, tenant and catalog URLs through props.
		props.putAll(opnStkCacheProps);
		setResult(props, true);
	} 
	
	/**
	 * Discovers the version, then writes the token request for it into props. v2 posts tenantName
	 * with passwordCredentials to authURL/tokens. v3 posts a password identity whose user domain
	 * id is "default" to authURL/auth/tokens, and adds a project scope with that same domain when
	 * isProjectScopedToken is true.
	 */
	private void setIdentityDetails(Properties props) 
	{
		 try
		 {
			 String projectName = props.getProperty("tenantName");
			 
			 // Must run first: it may replace authVersion and authURL with the discovered stable
			 // entry, and both are read right below.
			 checkAuthVersion(props);
			 
			 if(!isAuthenticationPassed) {
				 return;	
			 }
			 
			 String authVersion = props.getProperty("authVersion");
			 String authURL = "";
			 
			 opnStkCacheProps.setProperty("authVersion", authVersion);
			 // httpMethod becomes "J" rather than "G", which makes setProperties attach
			 // requestBodyContent as the request body.
			 props.setProperty("httpMethod", "J");
			 
			 if(authVersion != null && Float.valueOf(authVersion) < 3) 
			 {
				// An authURL ending in /v2.0 gives the request URL /v2.0/tokens and the validity
				// URL /v2.0/tenants. That validity URL is later probed with the cached token.
				authURL = props.getProperty("authURL") + "/tokens";
				JSONObject jsonBodyContent = new JSONObject();
				JSONObject auth = new JSONObject();
				JSONObject userPass = new JSONObject();
				userPass.put("username", props.getProperty("username"));
				userPass.put("password", props.getProperty("password"));
				auth.put("tenantName", projectName);
				auth.put("passwordCredentials", userPass);
				jsonBodyContent.put("auth", auth);
				props.setProperty("requestBodyContent", jsonBodyContent.toString());
				opnStkCacheProps.setProperty("tokenValidityCheckURL", props.getProperty("authURL") + "/tenants" );
			 } 
			else if(authVersion != null) 
			{
				authURL = props.getProperty("authURL") + "/auth/tokens";
				JSONObject jsonBodyContent = new JSONObject();
				JSONObject auth = new JSONObject();
				JSONObject identity = new JSONObject();

				JSONArray methods = new JSONArray();
				JSONObject password = new JSONObject();
				JSONObject user = new JSONObject();
				JSONObject domain = new JSONObject();
				domain.put("id", "default");
				user.put("name", props.getProperty("username"));
				user.put("domain", domain);
				user.put("password", props.getProperty("password"));
				password.put("user", user);
				methods.put("password");

				identity.put("methods", methods);
				identity.put("password", password);
				auth.put("identity", identity);
				// Without this scope the request carries only the user identity and its domain.
				if("true".equalsIgnoreCase(props.getProperty("isProjectScopedToken"))) {
					JSONObject scope = new JSONObject();
					JSONObject project = new JSONObject();
					project.put("name", projectName);
					project.put("domain", domain);
					scope.put("project", project);
					auth.put("scope", scope);
					EUMLog.log("OpenStack | " + props.getProperty("resourceid") + "::setIdentityDetails()::Authorization Scope is set to Project/Tenant name. ProjectName=" + projectName + "::Scope Json=" + scope);
				}
				EUMLog.log("OpenStack | " + props.getProperty("resourceid") + "::setIdentityDetails()::ProjectName=" + projectName + "::domain Json=" + domain);
				jsonBodyContent.put("auth", auth);
				props.setProperty("requestBodyContent", jsonBodyContent.toString());
				// Asks for response headers to come back, which checkAuthentication needs to read
				// X-Subject-Token.
				props.setProperty("sendHeaders", "true");
				opnStkCacheProps.setProperty("tokenValidityCheckURL", props.getProperty("authURL") + "/services");
		    } 
			
			// Empties the header value so the POST does not send a token taken from a cache merge
			// or the version probe; headerNames is left as it was.
			props.setProperty("headerValues", "");
			props.setProperty("URL",authURL); 
			// authURL in opnStkCacheProps becomes the full token request URL. The putAll below
			// also copies that into props, replacing the base URL.
			opnStkCacheProps.setProperty("authURL", authURL);
		 } catch(JSONException e) {
			e.printStackTrace();
			props.setProperty("error", e.getMessage());
			setResult(props, false);
			return;
		 } 
		 // Runs on every path that did not return, including when authVersion is null and no body
		 // was built.
		 props.putAll(opnStkCacheProps);
	}
	
	/**
	 * Reads the version document at baseAuthURL and takes the first entry whose status is stable,
	 * in any case. Its id minus the first character becomes authVersion ("v3.14" becomes "3.14"),
	 * and its self link becomes authURL. Without a stable entry, both keep the values props
	 * already had.
	 */
	private void checkAuthVersion(Properties props)
	{
			try
			{
				// The GET carries X-Auth-Token with any tokenID already in props, which is present
				// only after a cache merge.
				setCommonPropertiesSetForGetMethod(props,props.getProperty("baseAuthURL"));
				HashMap hm = getURLResponse(props);
				String xmlResponse = (String) hm.get("xmlResponse");
				String webContent = (String) hm.get("htmlresponse");
				
				// On top of setResult's error attributes, a failing status marks
				// script_availability as 1.
				if(!checkResponse(xmlResponse, props)) 
				{
					EUMLog.log("OpenStack | DEBUG | Check response failed for Auth version.");
					setResult(props, false);
					rootNode.setAttribute("script_availability","1");
					return;
				}
				JSONObject jsonObject = new JSONObject(webContent);
				
				try
				{
					JSONArray versionsList = jsonObject.getJSONObject("versions").getJSONArray("values");
					for(int i=0; i < versionsList.length(); i++) 
					{
						JSONObject versionDetails = versionsList.getJSONObject(i);
						String versionStatus = versionDetails.getString("status");
						if("stable".equalsIgnoreCase(versionStatus))
						{
							String versionNumber = versionDetails.getString("id");
							props.setProperty("authVersion", versionNumber.substring(1));
							JSONArray links = versionDetails.getJSONArray("links");
							for(int j=0; j < links.length(); j++) 
							{
								JSONObject link = links.getJSONObject(j);
								if("self".equalsIgnoreCase(link.getString("rel"))) {
									// The regex strips every trailing slash, so ".../v3/" becomes
									// ".../v3" and the suffixes appended later never produce a
									// double slash.
									props.setProperty("authURL", link.getString("href").replaceAll("/+$", ""));
								}
							}
							// Only the first stable entry counts; later ones are not read.
							break;
						}
					}
					EUMLog.log("OpenStack | DEBUG | Finished response check::Version="+props.getProperty("authVersion") + "::Auth URL::"+props.getProperty("authURL"));
				}
				catch(JSONException e)
				{
					EUMLog.log("OpenStack | " +props.get("resourceid")+ "::checkAuthVersion()::Exception occured while getting versions list from web response.");
					e.printStackTrace();
				}
			}
			catch(JSONException e)
			{
				EUMLog.log("OpenStack | " +props.get("resourceid")+ "::checkAuthVersion()::Exception occured while getting response for versions.");
				e.printStackTrace();
			}
			// Reached after a passing response whether or not a stable version was found, so
			// setIdentityDetails proceeds with whatever authVersion props holds.
			setResult(props,true);
	}
	
	/**
	 * A pass goes through setResult, which also records availability and responseTime. A failure
	 * only clears the flag and leaves the root attributes untouched, so startDatacollection can
	 * log in again before anything is reported.
	 */
	private void checkAuthTokenValidity(Properties props) 
	{
			setCommonPropertiesSetForGetMethod(props, props.getProperty("tokenValidityCheckURL"));
			HashMap hm =  getURLResponse(props);
			String xmlResponse = (String) hm.get("xmlResponse");
			if(!checkResponse(xmlResponse, props)) 
			{
				EUMLog.log("OpenStack | DEBUG | Token validation failed. XML Response::"+xmlResponse);
				isAuthenticationPassed = false;
				return;
			}
			setResult(props, true);
	}
	
	/**
	 * Fills the Instance table from each compute URL's /servers/detail listing with all_tenants=1.
	 * A failing status for one URL returns from the method, so later compute URLs are skipped;
	 * rows already added stay. Both the ID and Display Name columns receive the server id.
	 */
	private void collectInstanceData(Properties props) 
	{
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "Instance");
		Element row = doc.createElement("Row");
		String[] instanceTableHeaders = {"ID", "Display Name", "Name", "Status", "Image"};
		Util.addRowElement(doc, row, instanceTableHeaders);
		tabularNodeWeb.appendChild(row);
		// The table and header row are attached before any request, so a failed fetch still leaves
		// an empty Instance table in the output.
		rootNode.appendChild(tabularNodeWeb);
				
		String instanceURLs = props.getProperty("compute");
		for(String instanceURL: instanceURLs.split("<br>"))
		{
			setCommonPropertiesSetForGetMethod(props,instanceURL+"/servers/detail?all_tenants=1");
			
			HashMap instanceResponse = getURLResponse(props);
			String xmlResponse = (String) instanceResponse.get("xmlResponse");
			String webContent = (String) instanceResponse.get("htmlresponse");
			if(!checkDCResponseAndSetError(xmlResponse, props))
			{
				EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectInstanceData()::Error in response::" + webContent);
				return;
			}
			// Unlike a bad status code, unparsable listing JSON is only logged, and the loop moves
			// on to the next compute URL.
			try
			{
				JSONObject responseJSON = new JSONObject(webContent);
				JSONArray instances = responseJSON.getJSONArray("servers");
				for(int i=0; i<instances.length(); i++)
				{
					try
					{
						JSONObject instance = instances.getJSONObject(i);
						String instanceID = instance.getString("id");// Instance ID
						String instanceName = instance.getString("name");// Instance Name
						String instanceStatus = instance.getString("status");// Instance Status
						String instanceImageName = "-";
						
						
						// The image is resolved only when it is a JSON object; any other value
						// keeps "-". The lookup reuses the GET method and token header set for the
						// listing and swaps only the URL. Its status is not checked, so an
						// unusable reply reaches the catch and the row still gets "-".
						try {
							// Instance Image Name
							if(!instance.isNull("image")) 
							{
								Object jsonCheck = instance.get("image");
								if (jsonCheck instanceof JSONObject) 
								{
									JSONObject instanceImage = instance.getJSONObject("image");
									String imageID = instanceImage.getString("id");
									props.setProperty("URL",instanceURL+ "/images/" + imageID);
									HashMap imageResponse = getURLResponse(props);
									String imageWebContent = (String) imageResponse.get("htmlresponse");
									JSONObject image = new JSONObject(imageWebContent);
									instanceImageName = image.getJSONObject("image").getString("name");
								}
							}
						}
						catch(Exception e) {
							EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ "::collectInstanceData()::Exception while fetching the image info of the instances. InstanceName="+instanceName+ "::instanceImageName="+instanceImageName);
							e.printStackTrace();
						}
						
						EUMLog.log("OpenStack | " +props.getProperty("resourceid") + " | Instance ID : "+ instanceID + "||Name : "+ instanceName+ "||Status : "+ instanceStatus+ "||Image : "+ instanceImageName);
						
						Element instanceRow = doc.createElement("Row");
						Util.addRowElement(doc, instanceRow, new String[]{instanceID,instanceID, instanceName, instanceStatus, instanceImageName});
						tabularNodeWeb.appendChild(instanceRow);
					}
					catch (Exception e) 
					{
						EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ "::collectInstanceData()::Exception while Parsing instance.");
						e.printStackTrace();
					}
				}
			}
			catch(JSONException e)
			{
				EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ "::collectInstanceData()::Exception while getting list of instances from web response.");
				e.printStackTrace();
			}						
		}
	}
	
	/**
	 * Fills the Image table from each image URL plus /v2/images, with the same rule as the other
	 * collectors: a failing status returns from the method, and a bad entry drops only its own
	 * row.
	 */
	private void collectImageData(Properties props)
	{
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "Image");
		Element row = doc.createElement("Row");
		String[] imageTableHeaders = {"ID","Name","Status","Visibility","DiskFormat","Size"};
		Util.addRowElement(doc, row, imageTableHeaders);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);
		
		String imageURLs = props.getProperty("image");
		// Each listing is fetched with the token header from props, so on a cache hit it is the
		// cached token.
		for(String imageURL: imageURLs.split("<br>"))
		{
			setCommonPropertiesSetForGetMethod(props,imageURL+"/v2/images");
			
			HashMap imageResponse = getURLResponse(props);
			String xmlResponse = (String) imageResponse.get("xmlResponse");
			String webContent = (String) imageResponse.get("htmlresponse");
			if(!checkDCResponseAndSetError(xmlResponse, props))
			{
				EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectImageData()::Error in response::" + webContent);
				return;
			}
			try
			{
				JSONObject responseJSON = new JSONObject(webContent);
				JSONArray images = responseJSON.getJSONArray("images");
				for(int i=0; i<images.length(); i++)
				{
					try
					{
						JSONObject image = images.getJSONObject(i);
						String imageID = image.getString("id");// Image ID
						String imageName = image.getString("name");// Image Name
						String imageStatus = image.getString("status");// Image Status
						String imageVisibility = image.getString("visibility");// Image Visibility
						String imageDiskFormat = image.getString("disk_format");// Image Disk Format
						// Read with getLong, so a missing or non-numeric size raises an exception
						// and drops that image's row.
						long imageSize = image.getLong("size");// Image Size
						
						EUMLog.log("OpenStack | Image ID : "+ imageID + "||Name : "+ imageName+ "||Status : "+ imageStatus+ "||Visibility : "+ imageVisibility+ "||DiskFormat : "+ imageDiskFormat+ "||Size : "+ imageSize + "MB");
						
						Element imageRow = doc.createElement("Row");
						Util.addRowElement(doc, imageRow, new String[]{imageID, imageName, imageStatus, imageVisibility, imageDiskFormat, imageSize+""});
						tabularNodeWeb.appendChild(imageRow);
					}
					catch(Exception e)
					{
						EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ "::collectInstanceData()::Exception while parsing image info.");
						e.printStackTrace();
					}
					
				}
			}
			catch(JSONException e)
			{
				EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ "::collectInstanceData()::Exception while getting list of images from web response.");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the Service table from the listing at tokenValidityCheckURL, the v3 /services URL. A
	 * service gets a row only if the catalog stored a non-blank URL under its type. That URL is
	 * then probed with a GET, and its response code is shown, with -1 or 0 shown as empty.
	 */
	private void collectServiceData(Properties props)
	{
		EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ " | Service");

		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "Service");
		Element row = doc.createElement("Row");
		String[] serviceTableHeaders = {"ID","Display Name", "Name","Type","EndPoint","ResponseCode"};
		Util.addRowElement(doc, row, serviceTableHeaders);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);
		setCommonPropertiesSetForGetMethod(props, props.getProperty("tokenValidityCheckURL"));
		HashMap serviceResponse = getURLResponse(props);
		String xmlResponse = (String) serviceResponse.get("xmlResponse");
		String webContent = (String) serviceResponse.get("htmlresponse");
		if(!checkDCResponseAndSetError(xmlResponse, props))
		{
			EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectServiceData()::Error in response::" + webContent);
			return;
		}
		try
		{
			JSONObject responseJSON = new JSONObject(webContent);
			JSONArray services = responseJSON.getJSONArray("services");
			for(int i=0; i<services.length(); i++)
			{
				try
				{
					JSONObject service = services.getJSONObject(i);
					String serviceID = service.getString("id");// Service ID
					String serviceType = service.getString("type");// Service Type
					String serviceName = service.getString("name");// Service Name
					String serviceEndPoint = props.getProperty(serviceType); 
					if(StringUtils.isNotBlank(serviceEndPoint)) {
						// Only the first URL of a joined list is probed, so "a<br>b" gives "a".
						serviceEndPoint = serviceEndPoint.contains("<br>") ? serviceEndPoint.split("<br>")[0] : serviceEndPoint;  // Service End Point
						int responseCode = getServiceEndpointResponseCode(props, serviceEndPoint);
						String endpointResponseCode = (responseCode != -1 && responseCode != 0) ? String.valueOf(responseCode) : "";
						EUMLog.log("OpenStack || collectServiceData || " +props.getProperty("resourceid")+ " | Service ID : "+ serviceID + "||Name : "+ serviceName+ "||Type : "+ serviceType+ "||EndPoint : "+ serviceEndPoint+ "||endpointResponseCode : "+ endpointResponseCode);
						
						Element serviceRow = doc.createElement("Row");
						Util.addRowElement(doc, serviceRow, new String[]{serviceID, serviceID, serviceName, serviceType, serviceEndPoint, endpointResponseCode});
						tabularNodeWeb.appendChild(serviceRow);
					}
				}
				catch(Exception e)
				{
					EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ "::collectInstanceData()::Exception while Parsing service data.");
					e.printStackTrace();
				}
			}
		}
		catch(JSONException e)
		{
			EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ "::collectInstanceData()::Exception while getting list of services from web response.");
			e.printStackTrace();
		}
	}

	/**
	 * Probes one endpoint with a GET and reads responseCode from the returned XML summary. Any
	 * failure, including an unparsable code, returns the initial -1.
	 */
	private int getServiceEndpointResponseCode(Properties props, String serviceEndPoint) {
		int responseCode = -1;
		try {
			setCommonPropertiesSetForGetMethod(props,serviceEndPoint);
				HashMap endpointResponse = getURLResponse(props);
				String xmlResponse = (String) endpointResponse.get("xmlResponse");
				DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
				InputSource is = new InputSource(new StringReader(xmlResponse));
				Document responseDoc = builder.parse(is);
				responseCode = Integer.parseInt(responseDoc.getDocumentElement().getAttribute("responseCode"));
		} catch(Exception e) {
			e.printStackTrace();
			EUMLog.log("OpenStack | " + props.getProperty("resourceid") + " | Service Endpoint: "+serviceEndPoint + " | endpointResponseCode : "+ responseCode + " | exception:"+e.getMessage());
		}
		return responseCode;
	}
	
	/**
	 * Maps the responseCode in URLDataCollector's XML summary. 1 to 399 passes, while 0, 400 or
	 * 500, 401, 403 and 404 each set their own error key. Any other code, such as 402 or 503, sets
	 * the generic key. A parse failure stores the exception message as error and fails.
	 */
	private boolean checkResponse(String xmlResponse, Properties props)
	{
		boolean result = false;
		try 
		{
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xmlResponse));
			Document responseDoc = builder.parse(is);
			props.setProperty("responseTime",(responseDoc.getDocumentElement().getAttribute("responseTime")!=null)?responseDoc.getDocumentElement().getAttribute("responseTime"):"-1");
			// Only a non-empty header attribute overwrites responseHeaders, so the POST's headers
			// read in checkAuthentication are not lost to a later empty value.
			if(!"".equalsIgnoreCase(responseDoc.getDocumentElement().getAttribute("responseHeaders"))) {
				props.setProperty("responseHeaders",responseDoc.getDocumentElement().getAttribute("responseHeaders"));
			}
			int responseCode = Integer.parseInt(responseDoc.getDocumentElement().getAttribute("responseCode"));
			if (responseCode == 0)
			{
				props.setProperty("error", "eum.dc.openstack.errorcode.0");
			}
			else if(responseCode > 0 && responseCode < 400)
			{
				result = true;
			}
			else if(responseCode == 400 || responseCode == 500)
			{
				props.setProperty("error", "eum.dc.openstack.errorcode.400");
			}
			else if(responseCode == 401)
			{
				props.setProperty("error", "eum.dc.openstack.errorcode.401");
			}
			else if(responseCode == 403)
			{
				props.setProperty("error", "eum.dc.openstack.errorcode.403");
			}
			else if(responseCode == 404)
			{
				props.setProperty("error", "eum.dc.openstack.errorcode.404");
			}
			else
			{
				props.setProperty("error", "am.webclient.discovery.host.authentication.text2");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			props.setProperty("error", e.getMessage());
		}
		EUMLog.log("OpenStack | DEBUG | Check response error::"+props.getProperty("error"));
		return result;
	}
	
	/**
	 * Each call builds a fresh URLDataCollector from the current props, so URL, method and headers
	 * must be set first. Callers read the result under xmlResponse (the status summary) and
	 * htmlresponse (the body).
	 */
	private HashMap getURLResponse(Properties props)
	{
		URLDataCollector urlDC = new URLDataCollector();
		return urlDC.startDatacollection(setProperties(props));
	}
	
	/**
	 * Prepares a GET carrying X-Auth-Token with the tokenID in props, or an empty value when none
	 * has been merged yet. Setting "G" also stops setProperties from attaching the login body.
	 */
	private void setCommonPropertiesSetForGetMethod(Properties props,String url) 
	{
		props.setProperty("URL", url);
		props.setProperty("httpMethod", "G");// Setting HTTPMethod as GET
		props.setProperty("headerNames", "X-Auth-Token");
		props.setProperty("headerValues", ((props.getProperty("tokenID"))!=null?props.getProperty("tokenID"):""));
	}	
	
	/**
	 * Always fills mt, a, m, hn, hv and webContent. Proxy settings are copied only when
	 * isProxyRequired is "true" in any case, and PD is added only for methods other than "G".
	 */
	public Hashtable<String, String> setProperties(Properties props)
	{
		Hashtable<String, String> config = new Hashtable<>();
		config.put("mt", "URL");
		config.put("a", props.getProperty("URL"));
		config.put("m", props.getProperty("httpMethod"));
		config.put("hn", ((props.getProperty("headerNames"))!=null?props.getProperty("headerNames"):""));
		config.put("hv", ((props.getProperty("headerValues"))!=null?props.getProperty("headerValues"):""));
		boolean isProxyRequired = "true".equalsIgnoreCase(props.getProperty("isProxyRequired"));
		if(isProxyRequired)
		{
			config.put("isProxyRequired", "true");
			config.put("proxyHost", props.getProperty("proxyHost"));
			config.put("proxyPort", props.getProperty("proxyPort"));
			config.put("proxyUsername", props.getProperty("proxyUsername"));
			config.put("proxyPassword", props.getProperty("proxyPassword"));
		} else {
			config.put("isProxyRequired", "false");
		}
		if(!"G".equalsIgnoreCase(props.getProperty("httpMethod"))) {
			config.put("PD", props.getProperty("requestBodyContent"));
		}

		// Once the v3 login sets sendHeaders, it stays true in props, so every later request of
		// the run also asks for headers.
		if("true".equalsIgnoreCase(props.getProperty("sendHeaders"))) {
			config.put("sendHeaders", "true");
		}
		config.put("webContent", "yes");
		
		EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ " | URL : "+ props.getProperty("URL")+ "||HTTPMethod : "+ props.getProperty("httpMethod"));
		
		return config;
	}
	
	/**
	 * Every step reports through here, and this is the only place besides checkAuthTokenValidity that sets
	 * isAuthenticationPassed. A pass does not remove error attributes written by an earlier
	 * failure.
	 */
	private void setResult(Properties props, boolean isPassed)
	{
		if (isPassed)
		{
			EUMLog.log("OpenStack | " + props.getProperty("resourceid") + " | Availability Passed!");
			props.setProperty("authentication", "passed");
			isAuthenticationPassed = true;
			rootNode.setAttribute("script_availability", "0");
			// responseTime comes from the last checkResponse: on a cache hit it is the token
			// check's time, and after a login it is the POST's time.
			rootNode.setAttribute("script_responsetime", props.getProperty("responseTime"));
		}
		else
		{
			EUMLog.log("OpenStack | " +props.getProperty("resourceid")+ " | Availability failed! | Error : "+props.getProperty("error"));
			props.setProperty("authentication", "failed");
			isAuthenticationPassed = false;
			// The same error key goes to both script_message and custom_dc_error_message.
			rootNode.setAttribute("script_message", props.getProperty("error"));
			rootNode.setAttribute("custom_dc_error_code", "error"); 
			rootNode.setAttribute("custom_dc_error_message",props.getProperty("error")); 
		}
	}
	
	/**
	 * Returns the message field of the object under the first key the iterator yields:
	 * {"badRequest":{"message":"m"}} gives "m". An empty object, a non-object value, a missing
	 * message or unparsable JSON gives null.
	 */
	public String getErrMsg(String webContent)
	{
		try
		{
			JSONObject responseJSON = new JSONObject(webContent);
			Iterator<?> keys = responseJSON.keys();
			if(keys.hasNext()) {
				String key = (String)keys.next();
				JSONObject resJSON = responseJSON.getJSONObject(key);
				EUMLog.log("OpenStack | Error Message : "+ resJSON.getString("message"));
				return resJSON.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * String.split treats token as a regular expression and drops trailing empty strings. Both
	 * callers pass literals with no metacharacters.
	 */
	private static String[] getStringTokens(String s, String token)
	{
		return s.split(token);
	}
	
	/**
	 * With the entry gone, the next startDatacollection for this resourceid logs in afresh instead
	 * of reusing the saved token and URLs.
	 */
	public static void clearTokenFromCache(String resourceID)
	{
		if(openStackEUMDataCollectorCache.containsKey(resourceID))
		{
			openStackEUMDataCollectorCache.remove(resourceID);
			EUMLog.log("OpenStack | " +resourceID+ " | Monitor edit & update :: Removed Cache.");
		}
	}
	
	/***********************************
	 * XML Response Methods  
	 ***********************************/
	
	private String getResponseInXml()
	{
		// Serializes the whole document with indentation. On a transform failure, the writer's
		// partial or empty content is returned instead of throwing.
		StringWriter sw = new StringWriter();
		try
		{
			TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			return sw.toString();
		}
		catch (Exception e)
		{
			EUMLog.log("OpenStack::::getResponseInXml()::Exception while Parsing XML response.");
			e.printStackTrace();
		}
		return sw.toString();
	}
	
	/**
	 * The result holds a single key, xmlResponse, with the serialized document.
	 */
	private HashMap<String, String> getResponseInMap()
	{
		HashMap<String, String> collectedData = new HashMap<>();
		collectedData.put("xmlResponse", getResponseInXml());
		return collectedData;
	}
	 
	/**
	 * If creation fails, doc and rootNode stay null.
	 */
	private void createDocument()
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects hypervisor host details via Nova
	 * @param props
	 */
	public void collectHypervisorData(Properties props)
	{
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "Hypervisors");
		Element row = doc.createElement("Row");
		String[] hypervisorTableHeaders = { "HypervisorID", "HypervisorHostname", "HypervisorState", "HypervisorStatus" };
		Util.addRowElement(doc, row, hypervisorTableHeaders);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);

		String computeURLs = props.getProperty("compute");
		// Each compute URL is queried at /os-hypervisors, and the first failing status returns
		// from the method. The id is read with toString so numeric and string ids both work, and
		// the first column joins id and hostname: 7 and cmp01 give "7_cmp01".
		for (String computeURL : computeURLs.split("<br>")) {
			setCommonPropertiesSetForGetMethod(props, computeURL + "/os-hypervisors");
			HashMap hypervisorResponse = getURLResponse(props);
			String xmlResponse = (String) hypervisorResponse.get("xmlResponse");
			String webContent = (String) hypervisorResponse.get("htmlresponse");
			if(!checkDCResponseAndSetError(xmlResponse, props))
			{
				EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectHypervisorData()::Error in response::" + webContent);
				return;
			}
			try
			{
				JSONObject responseJSON = new JSONObject(webContent);
				JSONArray hypervisorList = responseJSON.getJSONArray("hypervisors");

				for (int i = 0; i < hypervisorList.length(); i++) {
					try {
						JSONObject hypervisor = hypervisorList.getJSONObject(i);
						String hypervisorID = hypervisor.get("id").toString();
						String hypervisorHostName = hypervisor.getString("hypervisor_hostname");
						String hypervisorState = hypervisor.getString("state");
						String hypervisorStatus = hypervisor.getString("status");
						String primaryColumn = hypervisorID + "_" + hypervisorHostName;

						EUMLog.log("OpenStack | " +props.getProperty("resourceid") + " | Hypervisor ID : " + hypervisorID + "||Host : " + hypervisorHostName + "||Status : " + hypervisorStatus + "||State : " + hypervisorState);

						Element hypervisorRow = doc.createElement("Row");
						Util.addRowElement(doc, hypervisorRow, new String[] { primaryColumn, hypervisorHostName, hypervisorState, hypervisorStatus });
						tabularNodeWeb.appendChild(hypervisorRow);
					} catch (Exception e) {
						EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectHypervisorData()::Exception occured while parsing Hypervisor Info.");
						e.printStackTrace();
					}
				}
			}
			catch (JSONException e)
			{
				EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectHypervisorData()::Exception occured while geting list of Hypervisors from web response.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects Compute Services data via Nova
	 * @param props
	 */
	private void collectComputeServicesData(Properties props)
	{
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "Compute Services");
		Element row = doc.createElement("Row");
		String[] serviceTableHeaders = { "ComputeServiceID", "ComputeServiceBinary", "ComputeServiceHost", "ComputeServiceStatus", "ComputeServiceState", "ComputeServiceZone" };
		Util.addRowElement(doc, row, serviceTableHeaders);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);

		String computeURLs = props.getProperty("compute");
		// Same loop over compute URLs, against /os-services. The first column joins id, binary and
		// host: 5, nova-compute and cmp01 give "5_nova-compute_cmp01".
		for (String computeURL : computeURLs.split("<br>")) {
			setCommonPropertiesSetForGetMethod(props, computeURL + "/os-services");
			HashMap serviceResponse = getURLResponse(props);
			String xmlResponse = (String) serviceResponse.get("xmlResponse");
			String webContent = (String) serviceResponse.get("htmlresponse");
			if(!checkDCResponseAndSetError(xmlResponse, props))
			{
				EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectComputeServicesData()::Error in response::" + webContent);
				return;
			}
			try
			{
				JSONObject responseJSON = new JSONObject(webContent);
				JSONArray servicesList = responseJSON.getJSONArray("services");

				for (int i = 0; i < servicesList.length(); i++) {
					try {
						JSONObject service = servicesList.getJSONObject(i);
						String serviceID = service.get("id").toString();
						String serviceBinary = service.getString("binary");
						String serviceHostName = service.getString("host");
						String serviceStatus = service.getString("status");
						String serviceState = service.getString("state");
						String serviceZone = service.getString("zone");
						String primaryColumn = serviceID + "_" + serviceBinary + "_" + serviceHostName;

						EUMLog.log("OpenStack | " +props.getProperty("resourceid") + " | Service ID : " + serviceID + "||Host : " + serviceHostName + "||Binary : " + serviceBinary + "||Status : " + serviceStatus + "||State : " + serviceState);

						Element serviceRow = doc.createElement("Row");
						Util.addRowElement(doc, serviceRow, new String[] { primaryColumn, serviceBinary, serviceHostName, serviceStatus, serviceState, serviceZone });
						tabularNodeWeb.appendChild(serviceRow);

					} catch (Exception e) {
						EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectHypervisorServicesData()::Exception occured while parsing Hypervisor Services Info.");
						e.printStackTrace();
					}
				}
			}
			catch (JSONException e)
			{
				EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectHypervisorServicesData()::Exception occured while getting list of Hypervisor Services.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects network agents data via Neutron
	 * @param props
	 */
	public void collectNetworkAgentsData(Properties props)
	{
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "Network Agents");
		Element row = doc.createElement("Row");
		String[] agentTableHeaders = { "NetworkAgentID", "NetworkAgentType", "NetworkAgentHost", "NetworkAgentAlive", "NetworkAgentAdminState" };
		Util.addRowElement(doc, row, agentTableHeaders);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);

		String networkURLs = props.getProperty("network");
		// Queries /v2.0/agents under each network URL. alive and admin_state_up are read with
		// toString, so JSON booleans appear as "true" or "false".
		for (String networkURL : networkURLs.split("<br>")) {
			setCommonPropertiesSetForGetMethod(props, networkURL + "/v2.0/agents");
			HashMap agentResponse = getURLResponse(props);
			String xmlResponse = (String) agentResponse.get("xmlResponse");
			String webContent = (String) agentResponse.get("htmlresponse");
			if(!checkDCResponseAndSetError(xmlResponse, props))
			{
				EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectNetworkAgentsData()::Error in response::" + webContent);
				return;
			}
			try
			{
				JSONObject responseJSON = new JSONObject(webContent);
				JSONArray agentsList = responseJSON.getJSONArray("agents");

				for (int i = 0; i < agentsList.length(); i++) {
					try {
						JSONObject agent = agentsList.getJSONObject(i);

						String agentID = agent.getString("id");
						String agentType = agent.getString("agent_type");
						String agentHost = agent.getString("host");
						String agentAlive = agent.get("alive").toString();
						String agentAdminState = agent.get("admin_state_up").toString();

						EUMLog.log("OpenStack | " +props.getProperty("resourceid") + " | Agent ID : " + agentID + "||Host : " + agentHost + "||Agent Type : " + agentType + "||Alive : " + agentAlive + "||Admin state : " + agentAdminState);

						Element agentRow = doc.createElement("Row");
						Util.addRowElement(doc, agentRow, new String[] { agentID, agentType, agentHost, agentAlive, agentAdminState });
						tabularNodeWeb.appendChild(agentRow);
					} catch (Exception e) {
						EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectNetworkAgentsData()::Exception occured while parsing Neutron Agents Info.");
						e.printStackTrace();
					}
				}
			}
			catch (JSONException e)
			{
				EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectNetworkAgentsData()::Exception occured while getting list of Neutron Agents.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects Cinder services data via Cinder
	 * @param props
	 */
	public void collectCinderServicesData(Properties props)
	{
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "Cinder Services");
		Element row = doc.createElement("Row");
		String[] serviceTableHeaders = { "CinderServiceID", "CinderServiceBinary", "CinderServiceHost", "CinderServiceZone", "CinderServiceState", "CinderServiceStatus" };
		Util.addRowElement(doc, row, serviceTableHeaders);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);

		// Takes the first non-empty list among volumev3, volumev2 and volume. When all three are
		// empty or missing, the method only logs.
		String blockStorageURLs = "";
		if (props.getProperty("volumev3") != null && !props.getProperty("volumev3").isEmpty()) {
			blockStorageURLs = props.getProperty("volumev3");
		} else if (props.getProperty("volumev2") != null && !props.getProperty("volumev2").isEmpty()) {
			blockStorageURLs = props.getProperty("volumev2");
		} else if (props.getProperty("volume") != null && !props.getProperty("volume").isEmpty()) {
			blockStorageURLs = props.getProperty("volume");
		} 

		if (!blockStorageURLs.isEmpty()) {
			for (String blockStorageURL : blockStorageURLs.split("<br>")) {

				// Tenant ID is appended to the URL for the v3 /os-services endpoint
				if(blockStorageURLs.equals(props.getProperty("volume"))) {
					// Only the plain volume list gets the version and tenant path, so "u" with
					// tenant t1 becomes "u/v3/t1/os-services". The tenant is read from
					// opnStkCacheProps, not props.
					blockStorageURL = blockStorageURL + "/v3/" + opnStkCacheProps.getProperty("tenantID") +"/os-services";
				} else {
					blockStorageURL = blockStorageURL + "/os-services";
				}
				setCommonPropertiesSetForGetMethod(props, blockStorageURL);
				HashMap serviceResponse = getURLResponse(props);
				String xmlResponse = (String) serviceResponse.get("xmlResponse");
				String webContent = (String) serviceResponse.get("htmlresponse");
				if(!checkDCResponseAndSetError(xmlResponse, props))
				{
					EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectCinderServicesData()::Error in response::" + webContent);
					return;
				}
				try
				{
					JSONObject responseJSON = new JSONObject(webContent);
					JSONArray servicesList = responseJSON.getJSONArray("services");

					for (int i = 0; i < servicesList.length(); i++) {
						try {
							JSONObject service = servicesList.getJSONObject(i);
							String serviceBinary = service.getString("binary");
							String serviceHost = service.getString("host");
							String serviceZone = service.getString("zone");
							String serviceState = service.getString("state");
							String serviceStatus = service.getString("status");
							// No id is read here; the first column joins binary and host, so
							// cinder-volume on stor01 gives "cinder-volume_stor01".
							String primaryColumn = serviceBinary + "_" + serviceHost;

							EUMLog.log("OpenStack | " +props.getProperty("resourceid") + " | Cinder Binary : " + serviceBinary + "||Host : " + serviceHost + "||Zone : " + serviceZone + "||State : " + serviceState + "||Status : " + serviceStatus);

							Element serviceRow = doc.createElement("Row");
							Util.addRowElement(doc, serviceRow, new String[] { primaryColumn, serviceBinary, serviceHost, serviceZone, serviceState, serviceStatus });
							tabularNodeWeb.appendChild(serviceRow);
						} catch (Exception e) {
							EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectCinderServicesData()::Exception occured while parsing Cinder services.");
							e.printStackTrace();
						}
					}
				}
				catch (JSONException e)
				{
					EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectCinderServicesData()::Exception occured while getting list of Cinder Services.");
					e.printStackTrace();
				}
			}
		} else {
			EUMLog.log("OpenStack | " +props.get("resourceid")+ "::collectCinderServicesData()::Unable to find the required Cinder Service URL to fetch Cinder Services.");
		}
	}
	/**
	 * Same response-code mapping as checkResponse, but it writes dcErrMsg, which startDatacollection reports
	 * without failing availability. A parse failure writes "error" instead of dcErrMsg.
	 */
	private boolean checkDCResponseAndSetError(String xmlResponse, Properties props) {
		boolean result = false;
		try
		{
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xmlResponse));
			Document responseDoc = builder.parse(is);
			// A pass leaves any earlier dcErrMsg in place, so one failed fetch still surfaces at
			// the end of the run.
			int responseCode = Integer.parseInt(responseDoc.getDocumentElement().getAttribute("responseCode"));
			if (responseCode == 0)
			{
				props.setProperty("dcErrMsg", "am.webclient.openstack.services.error.0");
			}
			else if(responseCode > 0 && responseCode < 400)
			{
				result = true;
			}
			else if(responseCode == 400 || responseCode == 500)
			{
				props.setProperty("dcErrMsg", "am.webclient.openstack.services.error.400");
			}
			else if(responseCode == 401)
			{
				props.setProperty("dcErrMsg", "am.webclient.openstack.services.error.401");
			}
			else if(responseCode == 403)
			{
				props.setProperty("dcErrMsg", "am.webclient.openstack.services.error.403");
			}
			else if(responseCode == 404)
			{
				props.setProperty("dcErrMsg", "am.webclient.openstack.services.error.404");
			}
			else
			{
				props.setProperty("dcErrMsg", "eum.dc.openstack.connetion.error");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			props.setProperty("error", e.getMessage());
		}
		EUMLog.log("OpenStack | DEBUG | DC Response Error::"+props.getProperty("error"));
		return result;
	}
}
