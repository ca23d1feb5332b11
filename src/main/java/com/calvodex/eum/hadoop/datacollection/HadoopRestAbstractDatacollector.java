/*
 * Checks over HTTP whether a Hadoop NameNode and, when configured, a JobTracker answer on their
 * web ports, and maps the outcome to status properties with numeric codes; it also reads
 * attributes out of a JSON object. CheckAuthentication calls checkConnStatus once per service,
 * NameNode first, and hands both results to HadoopUtil.getCombinedProperties. checkConnStatus
 * stores each raw response map in the nameNodeResponse or jobTrackerResponse field, which later
 * checks on the same instance also read. Subclasses supply getPerformanceData.
 */
package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public abstract class HadoopRestAbstractDatacollector {

	HashMap<String, Object> nameNodeResponse;//Its contain reponseCode,JSONObject and error message when some type of error occurs
	HashMap<String, Object> jobTrackerResponse;//Its contain reponseCode,JSONObject and error message when some type of error occurs
	/**
	 * Response codes of the latest NameNode and JobTracker checks, written by checkConnStatus.
	 */
	int nnResponseCode;
	int jtResponseCode;
	
	//This methos we need to override in child class.
	public abstract void getPerformanceData(Properties dcProps);
	
	/*This function is common for checking authentication*/
	public Properties CheckAuthentication(Properties dcProps) {
		Properties combProp = new Properties();
		Properties nameNodeProp = new Properties();
		Properties jobTrackerProp = new Properties();
		String nameNodeUrl = null;
		String jobTrackerUrl = null;
		try {
		// The NameNode is always checked, and its result fills nameNodeResponse before the
		// JobTracker check runs.
		nameNodeProp = checkConnStatus("NameNode", dcProps);
		
		// The JobTracker is checked only when both its host and web port are non-empty; otherwise
		// jobTrackerProp stays empty.
		if(!dcProps.getProperty("JobTrackerHost").isEmpty() && !dcProps.getProperty("JobTrackerWebPort").isEmpty()) {
		jobTrackerProp = checkConnStatus("JobTracker",dcProps);
		}
		combProp = HadoopUtil.getCombinedProperties(nameNodeProp,jobTrackerProp); 
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while getting connection from namenode url: "
					+ nameNodeUrl +" or jobtracker url:"+ jobTrackerUrl+" errorMsg: "+ ex.getMessage());
			ex.printStackTrace();
		}
		// If an exception escapes, combProp is returned as first created, empty.
		return combProp;
	}
	
	/*For authentication check initially we will call this method*/
	private Properties checkConnStatus(String service,Properties dcProps) {
		
		// props is what the caller sees; for a 200 response it stays empty except for the two
		// response flags set below.
		Properties props = new Properties();
		int rcode = 0;
		boolean sslEnabled = false;
		Response resp = null;
		String kdc = "";
		String namenodekeyTabPath ="";
		String jobTrackerkeyTabPath ="";
		String namenodePrincipalName ="";
		String jobTrackerPrincipalName="";
		HashMap<String, String> nameNodeKerberosProps = new HashMap<String, String>();
		HashMap<String, String> jobTrackerKerberosProps = new HashMap<String, String>();
		
		try
		{  
			
			URLDatacollectorUtil urlDC = new URLDatacollectorUtil();
			kdc  = dcProps.getProperty("kdc");
			if(service.equalsIgnoreCase("NameNode"))
			{
				// Kerberos is used only when the auth type equals KerberosAuth, ignoring case;
				// otherwise an empty map is passed to getData.
				boolean isNamenodeKerberosEnabled = "KerberosAuth".equalsIgnoreCase(dcProps.getProperty("NameNodeWebAuthType")) ? true : false;
				if(isNamenodeKerberosEnabled) {
					namenodekeyTabPath = dcProps.getProperty("NameNodeKeyTabPath");
					namenodePrincipalName = dcProps.getProperty("NameNodeSPN");
					nameNodeKerberosProps.put("kdc",kdc);
					nameNodeKerberosProps.put("keytab", namenodekeyTabPath);
					nameNodeKerberosProps.put("principalname", namenodePrincipalName);
				}
				// SSL is on only for the value yes, ignoring case; any other value leaves it off.
				if("yes".equalsIgnoreCase(dcProps.getProperty("NameNodeSSLEnabled").toString())){
					sslEnabled = true;
				}
				urlDC.setConnectionTimeout(60);
				urlDC.setReadSocketTimeout(60);
				urlDC.setFormSubmissionData("G");
				urlDC.setResponseType("J");
				// The request path is HadoopConstants.jmx_url followed by the query from
				// HadoopUtil.getAuthQueryParameter for the configured auth type and user.
				nameNodeResponse  = urlDC.getData(dcProps.getProperty("NameNodeHost").toString(), Integer.parseInt(dcProps.getProperty("NameNodeWebPort").toString()), sslEnabled,
						null, null, HadoopConstants.jmx_url+HadoopUtil.getAuthQueryParameter(dcProps.getProperty("NameNodeWebAuthType"), dcProps.getProperty("NameNodeUserName")),isNamenodeKerberosEnabled,nameNodeKerberosProps);
				
				// responsecode arrives as a String and is parsed; a missing entry ends in the
				// catch block with 7009.
				rcode = Integer.parseInt((String) nameNodeResponse.get("responsecode"));
				nnResponseCode = rcode;
			}
			else if(service.equalsIgnoreCase("JobTracker"))
			{
				boolean isJobTrackerKerberosEnabled = "KerberosAuth".equalsIgnoreCase(dcProps.getProperty("JobTrackerWebAuthType")) ? true : false ;
				
				if(isJobTrackerKerberosEnabled) {
					jobTrackerkeyTabPath = dcProps.getProperty("JobTrackerKeyTabPath");
					jobTrackerPrincipalName = dcProps.getProperty("JobTrackerSPN");
					jobTrackerKerberosProps.put("kdc",kdc);
					jobTrackerKerberosProps.put("keytab", jobTrackerkeyTabPath);
					jobTrackerKerberosProps.put("principalname", jobTrackerPrincipalName);
				}
				sslEnabled = false;
				urlDC  =new URLDatacollectorUtil();
				if("yes".equalsIgnoreCase(dcProps.getProperty("JobTrackerSSLEnabled").toString())){
					sslEnabled = true;
				}
				urlDC.setConnectionTimeout(60);
				urlDC.setReadSocketTimeout(60);
				urlDC.setFormSubmissionData("G");
				urlDC.setResponseType("J");
				// The JobTracker request uses the unprefixed UserName key for its auth query.
				jobTrackerResponse = urlDC.getData(dcProps.getProperty("JobTrackerHost").toString(), Integer.parseInt(dcProps.getProperty("JobTrackerWebPort").toString()), sslEnabled,
						null, null, HadoopConstants.jmx_url+HadoopUtil.getAuthQueryParameter(dcProps.getProperty("JobTrackerWebAuthType"), dcProps.getProperty("UserName")),isJobTrackerKerberosEnabled,jobTrackerKerberosProps);
				rcode = Integer.parseInt((String) jobTrackerResponse.get("responsecode"));
				jtResponseCode = rcode;
				}
			
			//Check for a proper response from NameNode and JobTracker
			
			if((nameNodeResponse!=null) && Integer.parseInt((String) nameNodeResponse.get("responsecode"))==200 && "".equals((String) nameNodeResponse.get("htmlresponse"))) {
				props.setProperty("nameNodeResponse","true");
			}
			
			if((jobTrackerResponse!=null) && Integer.parseInt((String) jobTrackerResponse.get("responsecode"))==200 && "".equals((String) jobTrackerResponse.get("htmlresponse"))) {
				props.setProperty("jobTrackerResponse","true");
			}
			//Fetchinng the proper validation messages for RESTAPI
			if(rcode == 200) {
				//Pass
			} else if(rcode == 401 || rcode==403 ) {
				// 401 and 403 are HTTP refusals of the credentials, so availability is 0 with code
				// 7005; a 200 adds nothing.
				props.setProperty("script_availability","0");
				props.setProperty("script_message","7005");
				props.setProperty("custom_dc_error_message", "7005");
				props.setProperty("custom_dc_error_code", "error");
			}else if(rcode == Constants.SSL_CONNECTION_ERROR) {
				props.setProperty("script_availability","1");
				// The SSL case sets no script_message.
				props.setProperty("custom_dc_error_message", "615");
				props.setProperty("custom_dc_error_code", "error");
			}else {
				// Any other code, e.g. 500, gives 7006 with availability 1.
				props.setProperty("script_availability","1");
				props.setProperty("script_message","7006");
				props.setProperty("custom_dc_error_message", "7006");
				props.setProperty("custom_dc_error_code", "error");
			}
			//No response code, so map the connection error code instead
			if(rcode==0 && rcode != 200) {
				// Whatever the chain above set for a zero rcode is overwritten here: availability
				// becomes 1, and message and code come from the errorCode entry of the service
				// being checked.
				int errorCode =0;
				// The error code is taken from the response of the service being checked.
				if(service.equalsIgnoreCase("NameNode")) {
					errorCode =Integer.parseInt((String) nameNodeResponse.get("errorCode"));
				}else {
					errorCode =Integer.parseInt((String) jobTrackerResponse.get("errorCode"));
				}
				
				props.setProperty("script_availability","1");
				props.setProperty("custom_dc_error_code", "error");
				// Each known connection error maps to one code, e.g. Constants.DC_CONNECT_TIMEOUT
				// gives 7007. The three network-level errors share 5311, and any unlisted one
				// gives 7009.
				if(errorCode == Constants.KDC_UNABLE_TO_REACH) {
					props.setProperty("script_message","5800");
					props.setProperty("custom_dc_error_message", "5800");
				}else if(errorCode== Constants.KDC_INVALID_PASSWORD) {
					props.setProperty("script_message","5801");
					props.setProperty("custom_dc_error_message", "5801");
				}else if(errorCode== Constants.KDC_INVALID_PRINCIPAL){
					props.setProperty("script_message","5802");
					props.setProperty("custom_dc_error_message", "5802");
				}else if(errorCode== Constants.DC_UNKOWNHOST_ERR){
					props.setProperty("script_message","5401");
					props.setProperty("custom_dc_error_message", "5401");
				}else if(errorCode== Constants.DC_NOROUTE_TO_HOST){
					props.setProperty("script_message","5305");
					props.setProperty("custom_dc_error_message", "5305");
				}else if(errorCode== Constants.DC_CONNECT_TIMEOUT){
					props.setProperty("script_message","7007");
					props.setProperty("custom_dc_error_message", "7007");
				}else if(errorCode== Constants.DC_CONNECT_ERR){
					props.setProperty("script_message","7008");
					props.setProperty("custom_dc_error_message", "7008");
				}else if(errorCode== Constants.DC_URL_NETWORK_ERR || errorCode== Constants.DC_NETWORK_UNREACHABLE || errorCode== Constants.DC_CONNECTION_RESET){
					props.setProperty("script_message","5311");
					props.setProperty("custom_dc_error_message", "5311");
				}else{
					props.setProperty("script_message","7009");
					props.setProperty("custom_dc_error_message", "7009");
				}
			}
		}catch (Exception exc)
		{
			// Any exception in the check, such as a non-numeric responsecode or errorCode, ends in
			// the generic 7009 with availability 1, overwriting these four keys.
			props.setProperty("script_availability","1");
			props.setProperty("custom_dc_error_code", "error");
			props.setProperty("script_message","7009");
			props.setProperty("custom_dc_error_message", "7009");
			EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while getting connection for service: " + service + " errorMsg:" + exc.getMessage());
			exc.printStackTrace();
			
		}
		return props;
	}
	
	/**
	 * Get mBean attribute values
	 * @param mbean
	 * @param attrList
	 * @return HashMap
	 */
	public HashMap<String, String> getMBeanAttrValue(JSONObject mbean,String[] attrList) {
		HashMap<String, String> data= new HashMap<String,String>();
		for(int i=0 ;i<attrList.length;i++){
			try {
				// A key that getString rejects, such as a missing one, is printed and left out, so
				// the map can hold fewer entries than attrList.
				data.put(attrList[i], mbean.getString(attrList[i]));
			} catch (Exception e) {
				  e.printStackTrace();
			}
		}
		return data;
	}
}
