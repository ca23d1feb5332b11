/*
 * Collects NameNode and JobTracker metrics from JSON bean listings and builds them into an XML
 * document, which is returned in a map under "xmlResponse". startDatacollection creates the
 * document and its root element, calls the inherited CheckAuthentication, and then either copies
 * that check's error properties onto the root or runs getPerformanceData. getPerformanceData reads
 * the NameNode beans before the JobTracker beans. The order matters: getHDFSData fills nodeList
 * with data node hostnames, and getMapReduceData removes each one that appears as a task tracker,
 * then reports the rest as dead. Scalar bean attributes become attributes of the root element, and
 * node and queue lists become tabular child nodes.
 */
package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class  HadoopV1RestDataCollector extends HadoopRestAbstractDatacollector{
	
	/**
	 * Shared by every collection step, so startDatacollection must create it before getHDFSData or
	 * getMapReduceData adds rows to it.
	 */
	protected org.w3c.dom.Document doc;
	/**
	 * Receives all scalar metrics as attributes. An attribute name reported by two beans keeps
	 * only the value written last.
	 */
	protected org.w3c.dom.Element rootNode;
	/**
	 * Holds the hostnames of live, decommissioned and dead data nodes gathered by getHDFSData.
	 * getMapReduceData then removes each one that a task tracker reports. Only the hostnames left
	 * over are shown as dead task trackers.
	 */
	ArrayList nodeList = new ArrayList();
	
	
	/**
	 * Returns a map whose "xmlResponse" entry holds the serialized document. The map is built even
	 * when an exception was caught, so the caller still gets whatever the root had collected up to
	 * that point.
	 */
	public HashMap startDatacollection(Properties prop) {
		try {

			doc = HadoopUtil.getDocument();
			rootNode = HadoopUtil.addRootNode(doc);

			EUMLog.log("DEBUG","HadoopV1JMXDataCollector: Datacollection started for Hadoop : NameNode ==> " +prop.getProperty("NameNodeHost") + " JobTracker ==>" + prop.getProperty("JobTrackerHost"));

			// A non-empty result means the check failed. Its availability, message and error code
			// are then passed through as root attributes, and no metrics are collected.
			Properties p = CheckAuthentication(prop);

			if (p != null && !p.isEmpty()) {
				rootNode.setAttribute("script_availability",p.getProperty("script_availability"));
				rootNode.setAttribute("script_message",p.getProperty("script_message"));
				rootNode.setAttribute("custom_dc_error_message",p.getProperty("custom_dc_error_message"));
				rootNode.setAttribute("custom_dc_error_code",p.getProperty("custom_dc_error_code"));  	
			} else {
				// Metrics are gathered before script_availability is set to "0", so this value
				// marks the success path.
				getPerformanceData(prop);
				rootNode.setAttribute("script_availability", "0");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		HashMap hm = new HashMap();
    	hm.put("xmlResponse", HadoopUtil.getDocumentInXml(doc));
    	EUMLog.log("DEBUG","HadoopV1RestDataCollector: Datacollection ended for Hadoop : NameNode ==> " +prop.getProperty("NameNodeHost") + " JobTracker ==>" + prop.getProperty("JobTrackerHost"));
		return hm;
	}
	
	@Override
	public void getPerformanceData(Properties prop) { 
		// The NameNode and JobTracker parts are independent. A JobTracker with no configured host,
		// or one that did not answer with 200, still leaves the HDFS data in place.
		if(nnResponseCode == 200) {
			getHDFSData(prop);
		} 
		
		if(jtResponseCode == 200 && prop.getProperty("JobTrackerHost") != null && !prop.getProperty("JobTrackerHost").isEmpty()) {
			getMapReduceData(prop);
		}
	}
	
	/**
	 * Walks every bean in the NameNode response and tests each one against several bean names.
	 * Each test sits in its own try block, so a missing field in one section is logged and the
	 * other sections still run for the same bean.
	 */
	private void getHDFSData(Properties prop) {
		JSONObject json = null;
		try{
			// The JSON body is read from the inherited nameNodeResponse map under the
			// "htmlresponse" key. Malformed JSON throws here and ends up in the outer catch, so no
			// HDFS data is recorded.
			String htmlResponse = (String) nameNodeResponse.get("htmlresponse");
			json = new JSONObject(htmlResponse);
			if(json != null) {
				JSONArray jsonary = json.getJSONArray("beans");
				for(int i = 0 ; i< jsonary.length() ; i++) {
					JSONObject MBean = jsonary.getJSONObject(i);
					
					try {
						if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_dfs_stat_oname)) {
							// getMBeanAttrValue picks the attributes listed in dfs_stat_attrs out
							// of the bean. Each name and value pair is copied onto the root
							// element.
							HashMap<String, String> data = getMBeanAttrValue(MBean, HadoopConstants.dfs_stat_attrs);
							Iterator it = data.keySet().iterator();
							String attName;
							while (it.hasNext()) {
								attName = it.next().toString();
								rootNode.setAttribute(attName, data
										.get(attName).toString());
							}
						}
					} catch(Exception exc){
						EUMLog.log("DEBUG","HadoopV1RestDataCollector: Problem while accessing the JSONObject :" + HadoopConstants.mbean_dfs_stat_oname + " in Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + exc.getMessage());
						exc.printStackTrace();
					}
					
					
					try {
						if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_blocks_stat_oname)) {
							HashMap<String, String> data = getMBeanAttrValue(MBean, HadoopConstants.blocks_stat_attrs);
							Iterator it = data.keySet().iterator();
							String attName;
							while (it.hasNext()) {
								attName = it.next().toString();
								rootNode.setAttribute(attName, data.get(attName).toString());
							}
						}
					} catch(Exception exc){
						EUMLog.log("DEBUG","HadoopV1RestDataCollector: Problem while accessing the JSONObject in Hadoop :" + HadoopConstants.mbean_blocks_stat_oname + " in Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + exc.getMessage());
						exc.printStackTrace();
					}
					
					
					try {
						if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_nnfsstate_oname)) {
							HashMap<String, String> data = getMBeanAttrValue(MBean, HadoopConstants.nn_fsstate_attrs);
							Iterator it = data.keySet().iterator();
							String attName;
							while (it.hasNext()) {
								attName = it.next().toString();
								rootNode.setAttribute(attName, data.get(attName).toString());
							}
						}
						
					}catch(Exception exc){
						EUMLog.log("DEBUG","HadoopV1RestDataCollector: Problem while accessing the JSONObject in Hadoop :" + HadoopConstants.mbean_nnfsstate_oname + " in Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + exc.getMessage());
						exc.printStackTrace();
					}
					
				
					
					try {
						// The same filesystem bean is matched a second time. This pass builds the
						// DataNode table from its LiveNodes, DecomNodes and DeadNodes fields,
						// which are JSON strings that have to be parsed again.
						if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_dfs_stat_oname)) {
							Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "DataNode Details");
							// The header row goes in first, and every later row follows its column
							// order: hostname, status, used space.
							HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getDataNodeAttributes());
							// The keys of LiveNodes are hostnames, and each value carries
							// usedSpace. For example, {"dn1":{"usedSpace":1024}} gives the row
							// dn1, Live, 1024.
							JSONObject datanode = new JSONObject(MBean.getString("LiveNodes"));
							Iterator<String> keys =  datanode.keys();
							while(keys.hasNext()) {
								String key = keys.next();
								ArrayList<String> data = new ArrayList<String>();
								data.add(key);
								nodeList.add(key);
								data.add("Live");
								data.add(datanode.getJSONObject(key).get("usedSpace").toString());
								HadoopUtil.addRowToTableNode(doc, tabularNode, data);
								data.clear();
							}
							
							// Decommissioned and dead nodes carry no used space here, so the third
							// column is left empty. Their hostnames still go into nodeList for the
							// task tracker reconciliation.
							JSONObject decomnodes = new JSONObject(MBean.getString("DecomNodes"));
							keys =  decomnodes.keys();
							while(keys.hasNext()) {
								String key = keys.next();
								ArrayList<String> data = new ArrayList<String>();
								data.add(key);
								nodeList.add(key);
								data.add("Decommissioned");
								data.add("");
								HadoopUtil.addRowToTableNode(doc, tabularNode, data);
								data.clear();
								
							}
							
							JSONObject deadnodes = new JSONObject(MBean.getString("DeadNodes"));
							keys =  deadnodes.keys();
							while(keys.hasNext()) {
								String key = keys.next();
								ArrayList<String> data = new ArrayList<String>();
								data.add(key);
								nodeList.add(key);
								data.add("Dead");
								data.add("");
								HadoopUtil.addRowToTableNode(doc, tabularNode, data);
								data.clear();
							}
						}
						
					} catch(Exception exc){
						EUMLog.log("DEBUG","HadoopV1RestDataCollector: Problem while accessing the JSONObject in Hadoop :" + HadoopConstants.mbean_dfs_stat_oname + " in Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + exc.getMessage());
						exc.printStackTrace();
					}
					
					
					
					try {
						// This name is matched case-sensitively, unlike the earlier sections, so a
						// bean name that differs only in case is skipped.
						if (MBean.getString("name").equals(HadoopConstants.mbean_nnjvm_stat_oname)) {
							HashMap<String, String> data = getMBeanAttrValue(MBean, HadoopConstants.nn_jvm_stat_attrs);
							Iterator it = data.keySet().iterator();
							String attName;
							while (it.hasNext()) {
								attName = it.next().toString();
								rootNode.setAttribute(attName, data
										.get(attName).toString());
							}
						} 
					}catch(Exception exc){
						EUMLog.log("DEBUG","HadoopV1RestDataCollector: Problem while accessing the JSONObject in Hadoop :" + HadoopConstants.mbean_nnjvm_stat_oname + " in Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + exc.getMessage());
						exc.printStackTrace();
					}
					
					try {
						if (MBean.getString("name").equals(HadoopConstants.mbean_nnos_stat_oname)) {
							HashMap<String, String> data = getMBeanAttrValue(MBean, HadoopConstants.nn_os_stat_attrs);
							Iterator it = data.keySet().iterator();
							String attName;
							while (it.hasNext()) {
								attName = it.next().toString();
								rootNode.setAttribute(attName, data.get(attName).toString());
							}
						}

					}catch(Exception ex){
						EUMLog.log("DEBUG","HadoopV1RestDataCollector: Problem while accessing the JSONObject in Hadoop :" + HadoopConstants.mbean_nnos_stat_oname + " in Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
						ex.printStackTrace();
					}
					
				}
				}
		}catch(Exception e) {
			EUMLog.log("DEBUG","HadoopV1RestDataCollector: Problem while collecting the HDFS Data Namenode: " + prop.getProperty("NameNodeHost"));
			e.printStackTrace();
		}
		
		
	}
		
	/**
	 * Walks the JobTracker beans. The node summary bean produces the cluster counts, the
	 * TaskTracker table and the Queue table. The job statistics bean produces further root
	 * attributes. This method depends on getHDFSData having filled nodeList first.
	 */
	private void getMapReduceData(Properties prop) {
		JSONObject json = null;
		try {
			// The JSON is read from the inherited jobTrackerResponse map. Errors in parsing or in
			// reading the beans are caught below, printed, and not logged.
			String htmlResponse = (String) jobTrackerResponse.get("htmlresponse");
			json = new JSONObject(htmlResponse);
			if(json != null) {
				JSONArray jsonary = json.getJSONArray("beans");
				for(int i = 0 ; i< jsonary.length() ; i++) {
					JSONObject MBean = jsonary.getJSONObject(i);
					
					try {
						
						if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_jtnode_stat_oname)) {
							rootNode.setAttribute("JobTrackerHostName", MBean.getString("Hostname"));
							// SummaryJson is a JSON string inside the bean. Its node counts, job
							// count and slot counts are copied as strings onto the root element.
							JSONObject summary = new JSONObject(MBean.getString("SummaryJson"));
							rootNode.setAttribute("nodes", summary.getString("nodes"));
							rootNode.setAttribute("alive", summary.getString("alive"));
							rootNode.setAttribute("blacklisted", summary.getString("blacklisted"));
							rootNode.setAttribute("graylisted", summary.getString("graylisted"));
							rootNode.setAttribute("jobs", summary.getString("jobs"));
							// The slots object is serialized and parsed again before its four slot
							// values are read.
							JSONObject slots = new JSONObject(summary.getJSONObject("slots").toString());
							rootNode.setAttribute("map_slots", slots.getString("map_slots"));
							rootNode.setAttribute("map_slots_used", slots.getString("map_slots_used"));
							rootNode.setAttribute("reduce_slots", slots.getString("reduce_slots"));
							rootNode.setAttribute("reduce_slots_used", slots.getString("reduce_slots_used"));
							
							// Rows hold hostname, status, health and failures, matching the header
							// from getTaskTrackerlist.
							Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "TaskTracker Details");
							HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getTaskTrackerlist());
							JSONArray tasktracker = new JSONArray(MBean.getString("AliveNodesInfoJson"));
							
							  for(int j=0; j<tasktracker.length(); j++) {
								  JSONObject trackerObj = (JSONObject) tasktracker.get(j);
								  ArrayList<String> data = new ArrayList<String>();
								  data.add(trackerObj.getString("hostname"));
								  // A hostname reported as a task tracker is struck from nodeList,
								  // so it will not be listed as dead further down. remove(Object)
								  // drops only the first match, so a hostname listed twice by
								  // getHDFSData leaves one copy behind.
								  if(nodeList.contains(trackerObj.getString("hostname"))) {
									  nodeList.remove(trackerObj.getString("hostname"));
								  }
								  data.add("Alive");
								  data.add(trackerObj.getString("health"));
								  data.add(trackerObj.getString("failures"));
								  HadoopUtil.addRowToTableNode(doc, tabularNode, data);
								  data.clear();
							  }
							  
							  // Blacklisted and graylisted trackers follow the same steps as alive
							  // ones and differ only in the status text.
							  tasktracker = new JSONArray(MBean.getString("BlacklistedNodesInfoJson"));
							  for(int j=0; j<tasktracker.length(); j++) {
								  JSONObject trackerObj = (JSONObject) tasktracker.get(j);
								  ArrayList<String> data = new ArrayList<String>();
								  data.add(trackerObj.getString("hostname"));
								  if(nodeList.contains(trackerObj.getString("hostname"))) {
									  nodeList.remove(trackerObj.getString("hostname"));
								  }
								  data.add("Blacklisted");
								  data.add(trackerObj.getString("health"));
								  data.add(trackerObj.getString("failures"));
								  HadoopUtil.addRowToTableNode(doc, tabularNode, data);
								  data.clear();
							  }
							  
							  tasktracker = new JSONArray(MBean.getString("GraylistedNodesInfoJson"));
							  for(int j=0; j<tasktracker.length(); j++) {
								  JSONObject trackerObj = (JSONObject) tasktracker.get(j);
								  ArrayList<String> data = new ArrayList<String>();
								  data.add(trackerObj.getString("hostname"));
								  if(nodeList.contains(trackerObj.getString("hostname"))) {
									  nodeList.remove(trackerObj.getString("hostname"));
								  }
								  data.add("Graylisted");
								  data.add(trackerObj.getString("health"));
								  data.add(trackerObj.getString("failures"));
								  HadoopUtil.addRowToTableNode(doc, tabularNode, data);
								  data.clear();
							  }
							  
							  // data nodes not reported by any task tracker are listed as dead
							  if(!nodeList.isEmpty()) {
								  // For example, if nodeList holds dn1, dn2 and dn3, and dn1 was
								  // alive and dn2 blacklisted, only dn3 is left. dn3 gets a Dead
								  // row with empty health and failures.
								  for(int j=0; j<nodeList.size();j++) {
									  ArrayList<String> data = new ArrayList<String>();
									  data.add(nodeList.get(j).toString());
									  data.add("Dead");
									  data.add("");
									  data.add("");
									  HadoopUtil.addRowToTableNode(doc, tabularNode, data);
									  data.clear();
								  }
							  }
							  
							  Element tableNode = HadoopUtil.addTabluarNode(doc, rootNode, "Queue Details");
							  HadoopUtil.addRowToTableNode(doc, tableNode, HadoopConstants.getQueueArrtibutes());
							  // The keys of QueueInfoJson are queue names, and each value supplies
							  // state and info. For example,
							  // {"default":{"state":"running","info":"x"}} gives the row default,
							  // running, x.
							  JSONObject queueInfo = new JSONObject(MBean.getString("QueueInfoJson"));
							  Iterator<String> keys = queueInfo.keys();
							  while(keys.hasNext()) {
								  String key = keys.next();
								  ArrayList<String> data = new ArrayList<String>();
								  data.add(key);
								  data.add(queueInfo.getJSONObject(key).getString("state"));
								  data.add(queueInfo.getJSONObject(key).getString("info"));
								  HadoopUtil.addRowToTableNode(doc, tableNode, data);
								  data.clear();
							  }
							  
						}
						
						}catch(Exception exc) {
							EUMLog.log("DEBUG","HadoopV1RestDataCollector: Problem while accessing the JSONObject in Hadoop :" + HadoopConstants.mbean_jtnode_stat_oname + " in JobTracker: " + prop.getProperty("JobTrackerHost"));
							exc.printStackTrace();
						}
					
					
					try {
						if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_job_stat_oname)) {
							// The job statistics attributes are copied onto the root in the same
							// way as the NameNode bean attributes, so a repeated attribute name
							// overwrites an earlier value.
							HashMap<String, String> data = getMBeanAttrValue(MBean, HadoopConstants.job_stat_attrs);
							Iterator it = data.keySet().iterator();
							String attName;
							while (it.hasNext()) {
								attName = it.next().toString();
								rootNode.setAttribute(attName, data.get(attName).toString());
							}
						}
						
					} catch(Exception exc){
						EUMLog.log("DEBUG","HadoopV1RestDataCollector: Problem while accessing the JSONObject in Hadoop :" + HadoopConstants.mbean_job_stat_oname + " in JobTracker: " + prop.getProperty("JobTrackerHost"));
						exc.printStackTrace();
					}
					
				}
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		Properties prop = new Properties();
		prop.put("nameNodeHost", "localhost");
		prop.put("nameNodePort", "50070");
		prop.put("isSSLEnabled",  "false");
		prop.put("jobTrackerHost", "localhost");
		prop.put("jobTrackerPort", "50030");
		prop.put("isAuthReqForNameNode", "true");
		prop.put("authType", "simple"); 
		prop.put("nameNodeUserName", "hduser");
		prop.put("isAuthReqForJobTracker", "true");
		prop.put("jobTrackerUserName", "hduser");
		
		new HadoopV1RestDataCollector();
		
	}

}
