/*
 * Routes Hadoop monitoring requests to one of four collectors, chosen by the ModeOfMonitoring
 * value (RESTAPI or JMX) and the Version value (1.x or 2.x). startDatacollection returns whatever
 * the chosen collector gathers. checkAuthentication reduces a collector's connection check to a
 * two-key verdict of passed or failed. Any other mode or version leaves both methods on their
 * defaults: an empty map, or passed.
 */
package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class HadoopEUMDataCollector implements DataCollectorInterface {

	/* 
	 * Hadoop Datacollection for 1.x/2.x - RESTAPI and JMX Gateway
	 * @see com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface#startDatacollection(java.util.Hashtable)
	 */
	@Override
	public HashMap startDatacollection(Hashtable args) {
		// Stays empty and is returned as is when ModeOfMonitoring or Version matches none of the
		// branches, e.g. a Version of 3.x.
		HashMap result = new HashMap();
		//Hadoop MOnitoring using RESTAPI
		if(args.get("ModeOfMonitoring").equals("RESTAPI")) {
			if(args.get("Version").equals("1.x")) {
				HadoopV1RestDataCollector hdcRestv1= new HadoopV1RestDataCollector();
				// The cast succeeds only when args is in fact a Properties, which extends
				// Hashtable; the collectors take Properties.
				result = hdcRestv1.startDatacollection((Properties)args);
			} else if(args.get("Version").equals("2.x")) {
				HadoopV2RestDataCollector hdcRestv2= new HadoopV2RestDataCollector();
				result = hdcRestv2.startDatacollection((Properties)args);
			}
		} else if(args.get("ModeOfMonitoring").equals("JMX")) {
			//Hadoop Monitoring using JMXGateway
			if(args.get("Version").equals("1.x")) {
				HadoopV1JMXDataCollector hdcJMXv1= new HadoopV1JMXDataCollector();
				result = hdcJMXv1.startDatacollection((Properties)args);
			} else if(args.get("Version").equals("2.x")) {
				HadoopV2JMXDataCollector hdcJMXv2= new HadoopV2JMXDataCollector();
				result = hdcJMXv2.startDatacollection((Properties)args);
			}
		}
		return result;

	}


	public Properties checkAuthentication(Properties p){
		// prop receives the collector's outcome, and any entry in it, not only an error message,
		// later marks authentication as failed.
		Properties prop  = new Properties();
		Properties resultProp = new Properties();
		//Hadoop Connection using RESTAPI
		if(p.getProperty("ModeOfMonitoring").equals("RESTAPI")){
			if(p.get("Version").equals("1.x")) {
				HadoopV1RestDataCollector hdcRestv1= new HadoopV1RestDataCollector();
				try {
					prop = hdcRestv1.CheckAuthentication(p);
				} catch (Exception ex) {
					// The exception is printed and its text is stored in prop, so the result below
					// reports "failed".
					ex.printStackTrace();
					prop.put("custom_dc_error_message", ex.toString());
				}
			}else if(p.get("Version").equals("2.x")) {
				HadoopV2RestDataCollector hdcRestv2= new HadoopV2RestDataCollector();
				try {
					prop = hdcRestv2.CheckAuthentication(p);
				} catch (Exception ex) {
					ex.printStackTrace();
					prop.put("custom_dc_error_message", ex.toString());
				}
			}
		} else if(p.getProperty("ModeOfMonitoring").equals("JMX")) {
			//Hadoop Connection using JMX Gateway
			if(p.get("Version").equals("1.x")) {
				HadoopV1JMXDataCollector hdcJMXv1 = new HadoopV1JMXDataCollector();
				try {
					// For JMX the connection itself is the check, and the finally block closes
					// whatever connectors getConnection opened, whether or not it threw.
					prop  = hdcJMXv1.getConnection(p);
				} catch (Exception ex) {
					ex.printStackTrace();
					prop.put("custom_dc_error_message", ex.toString());
				}finally{
					hdcJMXv1.closeConnection();
				}
			} else if(p.get("Version").equals("2.x")) {
				HadoopV2JMXDataCollector hdcJMXv2 = new HadoopV2JMXDataCollector();
				try {
					prop  = hdcJMXv2.getConnection(p);
				} catch (Exception ex) {
					ex.printStackTrace();
					prop.put("custom_dc_error_message", ex.toString());
				}finally{
					hdcJMXv2.closeConnection();
				}
			}
		}
		// The verdict depends only on whether prop has entries; an unmatched mode or version
		// leaves it empty, so the result is passed.
		if(!prop.isEmpty()) {
			resultProp.put("authentication", "failed");
			// error copies the custom_dc_error_message that the collector or the catch blocks
			// above stored.
			resultProp.put("error",prop.get("custom_dc_error_message"));
		}else {
			resultProp.put("authentication", "passed");
		}
		return resultProp;
	}
}
