/*
 * Builds the HTTP helper used for every Docker API request and, when client certificates are
 * turned on, finds the certificate file and attaches it. The outcome goes back to the caller
 * through the same Properties object. It holds an "authentication" flag and an "error" value,
 * which is "noerror" on success or a message key when no usable certificate file is found.
 * CheckAuthentication in DockerEUMDataCollector reads that "error" entry right after this call.
 */
package com.calvodex.eum.docker.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.util.URLDatacollectorUtil;

import java.io.File;
import java.util.Properties;

/**
 * This class is used for connecting to the docker host
 * 
 */
public class DockerConnectionHandler {
	
	 public static URLDatacollectorUtil getConnectionObject(Properties props) {
		 
	        URLDatacollectorUtil urlDC = new URLDatacollectorUtil();
	        // If an exception is caught below, these defaults are what get written back:
	        // authentication "failed" with error "noerror".
	        String errorMsg = "noerror", authentication = "failed";
	        try {
	        	
	            urlDC.setConnectionTimeout(60);//setting timeout to 1 minute

	            urlDC.setResponseType("J");
	            urlDC.setURLResponseLevel(false);
	            
	            Boolean isCertificateEnabled = Boolean.parseBoolean(props.getProperty("isCertificateEnabled"));
	            if (isCertificateEnabled) {
	            	String clientCertName = (String) props.get("clientCertName");
	                String clientCertPass = String.valueOf(props.getProperty("keystorePassword"));
	                String filePath = DockerUtil.CLIENT_CERTIFICATE_DIRECTORY + File.separator;
	                String certFilePath = filePath + clientCertName;
	                File certFile = new File(certFilePath), certFileP12, certFilePfx;
	                String extensionName = null;
	                // A name such as "client.p12" is used as given if that file exists, and
	                // extensionName stays null when it is missing. A bare "client" is tried as
	                // "client.p12" first, then as "client.pfx".
	                if (clientCertName.endsWith(".p12") || clientCertName.endsWith(".pfx")) {
	                	if (certFile.exists()) {
	                		extensionName = clientCertName.substring(clientCertName.lastIndexOf('.'));
	                	}
	                } else {
	                	certFileP12 = new File(certFilePath + ".p12");
	                	certFilePfx = new File(certFilePath + ".pfx");
	                	if (certFileP12.exists()) {
	                		certFile = certFileP12;
	                		extensionName = ".p12";
	                	} else if (certFilePfx.exists()) {
	                		certFile = certFilePfx;
	                		extensionName = ".pfx";
	                	}
	                }
	                
	                if (!SecurityUtil.isValid(extensionName) || !SecurityUtil.isValid(certFile)) {
		                errorMsg = "eum.docker.cert.kb";
		            } else {
		            	// The extension is stripped from the name and passed separately, so
		            	// "client.p12" and a bare "client" resolved to client.p12 both become name
		            	// "client" with extension ".p12".
		            	urlDC.setClientCertDetails(clientCertName.replaceAll("\\.(p12|pfx)$", ""), clientCertPass, filePath, extensionName);
		            	authentication = "passed";
		            }
	            } else {
	            	authentication = "passed";
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        props.put("authentication", authentication);
	        props.put("error", errorMsg);
	        return urlDC;
	    }

}
