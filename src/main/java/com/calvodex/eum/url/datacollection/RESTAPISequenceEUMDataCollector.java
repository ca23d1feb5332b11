/*
 * Runs a REST API monitor made of ordered steps and returns one result map per step plus a summary
 * entry. startDatacollection reads the config into instance fields, runs each step through its own
 * URLDataCollector, then adds the summary, so an instance holds the state of one run. Values
 * captured from a step's response are substituted as ${name} placeholders into the next step's
 * request properties. A timeout, a failed step marked stopOnError, or an auth error that needs a
 * token refresh changes how the remaining steps are handled.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public class RESTAPISequenceEUMDataCollector implements DiscoveryInterface {

	/**
	 * True when the config says a token refresh has already been done, which stops a second
	 * refresh request.
	 */
	private boolean tokenRefreshed = false;
	/**
	 * Output flag set when a step's auth failure asks the caller to refresh the token and run
	 * again.
	 */
	private boolean refreshToken = false;
	/**
	 * Set to 1 on timeout or when there are no steps; reported as script_availability.
	 */
	private int script_availability = 0;
	/**
	 * Number of steps actually executed, used as the divisor for the average response time.
	 */
	private int count = 0;
	/**
	 * Configured timeout plus 2000 ms; the unset default -1 becomes 1999, which the loop's ">
	 * 2000" test treats as no timeout.
	 */
	private long dcTimeout = -1;
	private long startTime = -1;

	private long totalResponseTime = 0;

	private String context = "";

	private String monitorid = "-1";
	private String collectionTime = "";
	private String monitortype = "RESTAPISequence";
	private String script_error_msg = "";

	private ArrayList seqRequestDetails = new ArrayList();

	private Hashtable<String,String> commonprops = new Hashtable<String,String>();
	/**
	 * Insertion-ordered results keyed by child mid, with the summary added last under the monitor
	 * id.
	 */
	private LinkedHashMap<String, HashMap> responseprops = new LinkedHashMap<String, HashMap>();
	/**
	 * Values captured from earlier steps, used for placeholder substitution in later ones.
	 */
	private HashMap<String, String> responseParams = new HashMap<String, String>();

	

	/**
	 * Discovery is not supported by this collector; it always returns null.
	 */
	public HashMap discover(Hashtable config) {
		return null;
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {
		setProperties(config);
		doDataCollection();
		getResponseProps();
		return responseprops;
	}

	private void setProperties(Hashtable config) {
		try {
			monitorid = Util.getProperty(config, "mid", ""+monitorid);
			monitortype = Util.getProperty(config, "mt", monitortype);
			collectionTime = Util.getProperty(config, "ct", ""+System.currentTimeMillis());
			// Per-run key, also given to URLDataCollector.shutdown once the steps finish.
			context = monitorid + "_" + System.currentTimeMillis();
			
			commonprops.put("mt", monitortype);
			commonprops.put("ct", collectionTime);
			commonprops.put("context", context);
			commonprops.put("log", String.valueOf(config.get("log")));
			commonprops.put("printPayload", "true");
			commonprops.put("webContent", "yes");

			seqRequestDetails = (ArrayList) config.get("childAPIDetails");
			// Example: dcTimeout "30000" gives 32000 ms; "0" gives 2000, which also disables the
			// check.
			dcTimeout = Long.parseLong(Util.getProperty(config, "dcTimeout", "-1"))+ 2000;
			tokenRefreshed = Boolean.parseBoolean(Util.getProperty(config, "refreshToken", "false"));
		} catch (Exception ex) {
			EUMLog.log("RESTAPISequenceEUMDataCollector :: setProperties() :: " + monitorid + " :: Exception while setting child API details :: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	private void doDataCollection() {
		URLDataCollector urldc = null;
		try {
			startTime = System.currentTimeMillis();
			int stepscount = seqRequestDetails.size();
			
			if (stepscount > 0) {
				boolean dcTimedout = false;
				boolean stepErrorOccured = false;
				for (int i = 0; i < stepscount; i++) {

					// Checked before each step, so a step running past the limit is not
					// interrupted; once set, the flag stays set.
					if (!dcTimedout && dcTimeout > 2000) {
						if ((System.currentTimeMillis() - startTime) > dcTimeout) {
							EUMLog.log("RESTAPISequenceEUMDataCollector :: doDataCollection() :: " + monitorid + " :: Data collection timedout");
							dcTimedout = true;
						}
					}
					
					HashMap stepresponseprops = new HashMap();
					Hashtable steprequestprops = (Hashtable) seqRequestDetails.get(i);
					String childId = "" + steprequestprops.get("mid");
					long responseTime = -1;
					// Steps after a timeout are not run and are reported as unavailable with
					// response code 0.
					if(dcTimedout) {
						script_availability = 1;
						script_error_msg = "am.webclient.api.dc.timeout";
						stepresponseprops.put("responsecode", "0");
						stepresponseprops.put("availability", 0);
						stepresponseprops.put("exErrMsg", script_error_msg);
					}else if(stepErrorOccured) {
						stepresponseprops.put("responsecode", "200");
						stepresponseprops.put("availability", 1);
					}else {
						urldc = new URLDataCollector();
						// Merging the shared props into the step's own Hashtable modifies the
						// config's step entry in place.
						steprequestprops.putAll(commonprops);
						replaceResponseVariables(steprequestprops, responseParams);
						steprequestprops.put("responseParams", responseParams);
						long stepStartTime = System.currentTimeMillis();
						stepresponseprops = urldc.startDatacollection(steprequestprops);
						if(stepresponseprops.get("responsetime") != null && StringUtils.isNotBlank(""+stepresponseprops.get("responsetime"))) {
							responseTime = Long.parseLong(""+stepresponseprops.get("responsetime"));
						}
						// The collector's "responsetime" is preferred; when absent or blank,
						// wall-clock time of the call is used.
						responseTime = (responseTime > -1)?responseTime:(System.currentTimeMillis() - stepStartTime);
						
						totalResponseTime+=responseTime;
						count++;
						
						// A missing or non-numeric code becomes 0, which never triggers the
						// refresh path.
						int responseCode = parseInt(""+stepresponseprops.get("responseCode"), 0);
						// On 400, 403 or 404 from an OAuth or web-token step, when no refresh has
						// been done yet, the run stops here; later steps get no entries, but the
						// finally block and the summary still run.
						if((responseCode == 400 || responseCode == 403 || responseCode == 404) && !tokenRefreshed
								&& (Boolean.parseBoolean(""+steprequestprops.get("isOauth")) || Boolean.parseBoolean(""+steprequestprops.get("isWebToken")))) {
							//Returns to refresh token, if Bearer token is authenticated with invalid refresh token
							refreshToken = true;
							return;
						}
						
						if(urldc.getResponseParams() != null) {
							// Replaced wholesale by the step collector's map, which becomes the
							// substitution source for the next step.
							responseParams = urldc.getResponseParams();
						}
						// A missing availability counts as available (1), so only an explicit 0
						// can stop the run.
						int stepAvailability = parseInt(""+stepresponseprops.get("availability"), 1);
						boolean stopOnError = steprequestprops.get("stopOnError") != null ? Boolean.parseBoolean(""+steprequestprops.get("stopOnError")) : false;
						
						if (stepAvailability == 0 && stopOnError) {
							stepErrorOccured = true;
							EUMLog.log("RESTAPISequenceEUMDataCollector :: doDataCollection() :: " + monitorid + " :: Step [" + childId + "] :: Failed! :: Breaking data collection");
						}
					}
					
					stepresponseprops.put("step_response_time", responseTime);
					stepresponseprops.put("responseType", ""+steprequestprops.get("RespType"));
					stepresponseprops.put("stepName", ""+steprequestprops.get("stepName"));
					responseprops.put(childId, stepresponseprops);
				}
			} else {
				script_availability = 1;
				script_error_msg = "am.webclient.api.no.child.error";
			}
		} catch (Exception e) {
			EUMLog.log("RESTAPISequenceEUMDataCollector :: doDataCollection() :: " + monitorid + " :: Datacollection failed :: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Shutdown runs only if at least one step was executed.
			if(urldc != null) {
				URLDataCollector.shutdown(context);
			}
		}
	}
	
	/**
	 * Modifies the step props in place; the return value is the same table.
	 */
	private Hashtable replaceResponseVariables(Hashtable steprequestprops, HashMap<String, String> capturedParams) {
		if (!capturedParams.isEmpty()) {
			StrSubstitutor substitutor = new StrSubstitutor(capturedParams);
			Enumeration<String> iter = steprequestprops.keys();
			// String.matches needs a full match, so the payload is URL-decoded only when m is
			// exactly P, U or A and rbc is F.
			boolean decodeRequire = steprequestprops.getOrDefault("m", "-").toString().matches("P|U|A")
					&& steprequestprops.getOrDefault("rbc", "-").equals("F");
			while (iter.hasMoreElements()) {
				String key = iter.nextElement();
				Object value = steprequestprops.get(key);
				if (key.equals("PD") && (decodeRequire)) {
					value = URLDecoder.decode((String) value);
				}
				// Example: captured {token=abc} turns "Bearer ${token}" into "Bearer abc".
				String replacedVal = substitutor.replace(value.toString());
				// A decoded payload with no placeholders equals its replacement, so the original
				// encoded value is kept.
				if (!value.equals(replacedVal)) {
					steprequestprops.put(key, replacedVal);
				}
			}
		}
		return steprequestprops;
	}
	
	/**
	 * Callers pass ""+value, so a null arrives as "null" and yields the default.
	 */
	private int parseInt(String value, int defaultvalue) {
		try {
			value = value.trim();
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultvalue;
		}
	}

	private void getResponseProps() {
		// Measured from the start of the first step, including skipped steps and time between
		// calls.
		long transactionTime = (System.currentTimeMillis() - startTime);
		long avgResponseTime = 0;
		try {
			// Example: two executed steps of 120 and 80 ms give 100; with no executed steps,
			// division by zero lands in the catch and gives -1.
			avgResponseTime = (totalResponseTime / count);
		} catch (Exception ex) {
			avgResponseTime = -1;
		}
		HashMap dcResponse = new HashMap();
		dcResponse.put("script_availability", script_availability);
		dcResponse.put("TransactionTime", transactionTime);
		dcResponse.put("script_responsetime", avgResponseTime);
		dcResponse.put("refreshToken", refreshToken);
		dcResponse.put("custom_dc_error_message", script_error_msg);

		responseprops.put(monitorid, dcResponse);
	}

}
