/*
 * Collects NameNode and JobTracker metrics over the nnServer and jtServer JMX connections
 * inherited from the base class, and returns them as one XML string. startDatacollection resets
 * the shared document, root element and node list. It then either records the status returned by
 * getConnection on the root or calls getPerformanceData. Scalar MBean attributes become attributes
 * of the DC root, while data nodes, task trackers and queues each become a TABULAR table built
 * through HadoopUtil. The data node list from the NameNode is consumed by the task tracker table,
 * so HDFS collection has to run before MapReduce collection. Because these fields are shared
 * instance state, one instance serves one run at a time.
 */
package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.management.ObjectName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HadoopV1JMXDataCollector extends HadoopJMXAbstractDatacollector{
    /**
     * Document of the current run; startDatacollection replaces it, together with rootNode, at the
     * start of each run.
     */
    protected Document doc;
    protected Element rootNode;
    /**
     * Host names of data nodes gathered by getDataNodeList. getTaskTrackerData removes those the
     * job tracker reports and lists the rest as dead task trackers. The list is cleared at the
     * start of each run.
     */
    ArrayList nodeList = new ArrayList();
	/**
	 * Properties of the current run, used here only to name hosts in log messages.
	 */
	Properties discProp;

    /**
     * A non-empty result from getConnection is treated as a status to report and is copied onto
     * the root, and no metrics are read. Otherwise metrics are gathered. The XML goes into the map
     * under xmlResponse; if an exception escapes, the map is returned empty. closeConnection runs
     * in every case.
     */
    public HashMap startDatacollection(Properties props){
    	HashMap hm = new HashMap();
        try{
			this.doc = HadoopUtil.getDocument();
			this.rootNode = HadoopUtil.addRootNode(doc);
			nodeList.clear();
			discProp = props;
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Datacollection started for Hadoop : NameNode ==> " + props.getProperty("NameNodeHost") + " JobTracker ==>"
					+ props.getProperty("JobTrackerHost"));
			Properties p = getConnection(props);
			if (p != null && !p.isEmpty()){
				rootNode.setAttribute("script_availability", p.getProperty("script_availability"));
				rootNode.setAttribute("script_message", p.getProperty("script_message"));
				rootNode.setAttribute("custom_dc_error_message", p.getProperty("custom_dc_error_message"));
				rootNode.setAttribute("custom_dc_error_code", p.getProperty("custom_dc_error_code"));
				
			} else {
				getPerformanceData(props);
				// Set after collection whatever happened to individual MBean reads, since those
				// failures are only logged.
				rootNode.setAttribute("script_availability", "0");
			}
			hm.put("xmlResponse", HadoopUtil.getDocumentInXml(doc));
		} catch(Exception exc){
            exc.printStackTrace();
        } finally{
			closeConnection();
        }
		EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Datacollection ended for Hadoop : NameNode ==> " + props.getProperty("NameNodeHost") + " JobTracker ==>"
				+ props.getProperty("JobTrackerHost"));
       return hm;
    }
    
    @Override
	public void getPerformanceData(Properties props) {
		try {
			if(nnServer!=null){
				getHdfsV1Data();
			}
			// MapReduce data is read only when a job tracker connection exists and JobTrackerHost
			// is present and non-empty.
			if(jtServer!=null && (props.get("JobTrackerHost")!=null && !props.getProperty("JobTrackerHost").isEmpty())){
				getMapReduceV1Data();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
    
    /**
     * Each step has its own catch, so a failing MBean loses only its own values. getDataNodeList
     * fills nodeList for the later task tracker table.
     */
    public void getHdfsV1Data(){
    	getBlockData();
    	getFSSystemData();
    	getDFSData();
    	getNNJvmData();
    	getNNOsData();
    	getDataNodeList();
    }
    /**
     * getTaskTrackerData depends on nodeList filled by getHdfsV1Data earlier in the same run;
     * without it, no dead task tracker rows are added.
     */
    public void getMapReduceV1Data()
    {
    	getJobTrackerData();
    	getJobsData();
    	getTaskTrackerData();
    	getQueueData();	
    }
     
    private void getBlockData()
    {
        HashMap blockData=null;
        try {
        	// Each returned name and value becomes a root attribute. Because setAttribute replaces
        	// an existing attribute, a name shared with another MBean keeps the value written
        	// last, following the call order in getHdfsV1Data and getMapReduceV1Data.
        	blockData = getMBeanAttributesValue(nnServer, new ObjectName(HadoopConstants.mbean_blocks_stat_oname),HadoopConstants.blocks_stat_attrs);
            Iterator it= blockData.keySet().iterator();
            String attName="";
            while(it.hasNext()){
                attName=it.next().toString();
                // A null value throws here and ends this MBean's loop; attributes already set stay
                // on the root.
                rootNode.setAttribute(attName, blockData.get(attName).toString());
            }
        } catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_blocks_stat_oname + " in Namenode: "
					+ discProp.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    private void getFSSystemData(){
        HashMap fsSysData=null;
        try {
        	 fsSysData = getMBeanAttributesValue(nnServer, new ObjectName(HadoopConstants.mbean_nnfsstate_oname), HadoopConstants.nn_fsstate_attrs);
            Iterator it= fsSysData.keySet().iterator();
            String attName="";
            while(it.hasNext()){
                attName=it.next().toString();
                rootNode.setAttribute(attName, fsSysData.get(attName).toString());
            }
        } catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_nnfsstate_oname + " in Namenode: "
					+ discProp.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    private void getDFSData(){
        HashMap dfsData=null;
        try {
        	dfsData = getMBeanAttributesValue(nnServer, new ObjectName(HadoopConstants.mbean_dfs_stat_oname), HadoopConstants.dfs_stat_attrs);
            Iterator it= dfsData.keySet().iterator();
            String attName="";
            while(it.hasNext()){
                attName=it.next().toString();
                rootNode.setAttribute(attName, dfsData.get(attName).toString());
            }
        } catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_dfs_stat_oname + " in Namenode: "
					+ discProp.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    private void getNNJvmData(){
        HashMap jvmData=null;
        try {
        	jvmData = getMBeanAttributesValue(nnServer, new ObjectName(HadoopConstants.mbean_nnjvm_stat_oname), HadoopConstants.nn_jvm_stat_attrs);
            Iterator it= jvmData.keySet().iterator();
            String attName="";
            while(it.hasNext()){
                attName=it.next().toString();
                rootNode.setAttribute(attName, jvmData.get(attName).toString());
            }
        } catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_nnjvm_stat_oname + " in Namenode: "
					+ discProp.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    private void getNNOsData(){
        HashMap osData=null;
        try {
        	osData = getMBeanAttributesValue(nnServer, new ObjectName(HadoopConstants.mbean_nnos_stat_oname), HadoopConstants.nn_os_stat_attrs);
            Iterator it= osData.keySet().iterator();
            String attName="";
            while(it.hasNext()){
                attName=it.next().toString();
                rootNode.setAttribute(attName, osData.get(attName).toString());
            }
        } catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_nnos_stat_oname + " in Namenode: "
					+ discProp.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    private void getDataNodeList(){
    	// The table and its first row from getDataNodeAttributes are added before any MBean read,
    	// so they appear even when all three reads fail.
    	Element tabularNode=HadoopUtil.addTabluarNode(doc, rootNode, "DataNode Details");
    	HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getDataNodeAttributes());
    	try{
    		// LiveNodes is parsed as a JSON object keyed by node name. For example, key dn1 with
    		// usedSpace 1024 gives the row dn1, Live, 1024. Each key is also recorded in nodeList.
    		JSONObject datanode = new JSONObject(nnServer.getAttribute(new ObjectName(HadoopConstants.mbean_dfs_stat_oname), "LiveNodes").toString());
			Iterator<String> keys=datanode.keys();
	    	while(keys.hasNext()){
	    			String key=keys.next();
					ArrayList<String> data=new ArrayList<String>();
					data.add(key);
					nodeList.add(key);
					data.add("Live");
					data.add(datanode.getJSONObject(key).get("usedSpace").toString());
					HadoopUtil.addRowToTableNode(doc, tabularNode, data);
					
		    	}
    	}
    	catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_dfs_stat_oname + " for attribute : " + "LiveNodes"
					+ " in Namenode: " + discProp.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
    		ex.printStackTrace();
    	}
    	try{
    		// Decommissioned nodes get an empty third column; a failure in this read does not stop
    		// the dead node read that follows.
    		JSONObject datanode = new JSONObject(nnServer.getAttribute(new ObjectName(HadoopConstants.mbean_dfs_stat_oname), "DecomNodes").toString());
			Iterator<String> keys=datanode.keys();
	    	while(keys.hasNext()){
	    			String key=keys.next();
					ArrayList<String> data=new ArrayList<String>();
					data.add(key);
					nodeList.add(key);
					data.add("Decommissioned");
					data.add("");
					HadoopUtil.addRowToTableNode(doc, tabularNode, data);
					
		    	}
    	}
    	catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_dfs_stat_oname
					+ " for attribute : Decommission Nodes in Namenode: " + discProp.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
    		ex.printStackTrace();
    	}
    	try{
    		// Dead nodes get a dash as the third column, and are still recorded in nodeList like
    		// live and decommissioned ones.
    		JSONObject datanode = new JSONObject(nnServer.getAttribute(new ObjectName(HadoopConstants.mbean_dfs_stat_oname), "DeadNodes").toString());
			Iterator<String> keys=datanode.keys();
	    	while(keys.hasNext()){
	    			String key=keys.next();
					ArrayList<String> data=new ArrayList<String>();
					data.add(key);
					nodeList.add(key);
					data.add("Dead");
					data.add("-");
					HadoopUtil.addRowToTableNode(doc, tabularNode, data);
					
		    	}
    	}
    	catch(Exception e){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_dfs_stat_oname + " for attribute : DeadNodes"
					+ " in Namenode: " + discProp.getProperty("NameNodeHost") + " errorMsg: " + e.getMessage());
    		e.printStackTrace();
    	}
    }

    private void getJobTrackerData()
    {
    	HashMap jobTrackerData=null;
    	try{
    		jobTrackerData=getMBeanAttributesValue(jtServer, new ObjectName(HadoopConstants.mbean_jtnode_stat_oname), HadoopConstants.jtnode_stat_attrs);
    		rootNode.setAttribute("JTHostName", jobTrackerData.get("Hostname").toString());
    		// SummaryJson must hold every key read below; a missing key throws, leaving later
    		// attributes unset while those already written remain.
    		JSONObject summary=new JSONObject(jobTrackerData.get("SummaryJson").toString());
    		rootNode.setAttribute("nodes", summary.getString("nodes"));
    		rootNode.setAttribute("alive", summary.getString("alive"));
    		rootNode.setAttribute("blacklisted", summary.getString("blacklisted"));
    		rootNode.setAttribute("graylisted", summary.getString("graylisted"));
    		rootNode.setAttribute("jobs", summary.getString("jobs"));
    		// Slot counts sit in a nested slots object within the summary.
    		JSONObject slots=summary.getJSONObject("slots");
    		rootNode.setAttribute("map_slots", slots.getString("map_slots"));
    		rootNode.setAttribute("reduce_slots", slots.getString("reduce_slots"));
    		rootNode.setAttribute("reduce_slots_used", slots.getString("reduce_slots_used"));
    		rootNode.setAttribute("map_slots_used", slots.getString("map_slots_used"));
    	}
    	catch(Exception e){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_jtnode_stat_oname + " in JobTrcaker: "
					+ discProp.getProperty("JobTrackerHost") + " errorMsg: " + e.getMessage());
    		e.printStackTrace();
    	}
    }
    public void getTaskTrackerData()
    {
    	// Rows here have four columns: host, status, health and failures. The alive, blacklisted
    	// and graylisted lists are read in that order from separate JSON arrays, each inside its
    	// own catch.
    	Element tabularNode=HadoopUtil.addTabluarNode(doc, rootNode, "TaskTracker Details");
    	HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getTaskTrackerlist());
    	try{
    		JSONArray ttnode=new JSONArray(jtServer.getAttribute(new ObjectName(HadoopConstants.mbean_jtnode_stat_oname), "AliveNodesInfoJson").toString());
			for(int i=0;i < ttnode.length();i++)
			{
				JSONObject node=ttnode.getJSONObject(i);
				ArrayList<String> data = new ArrayList<String>();
				data.add(node.getString("hostname"));
				// Matching is by exact host string; a data node removed here is not listed as dead
				// later.
				if(nodeList.contains(node.getString("hostname")))
					nodeList.remove(node.getString("hostname"));
				data.add("Alive");
				data.add(node.getString("health"));
				data.add(node.getString("failures"));
	    		HadoopUtil.addRowToTableNode(doc, tabularNode, data);
			}
    	}
    	catch(Exception e){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_jtnode_stat_oname
					+ " for attribute : AliveNodesInfoJson in JobTrcaker: " + discProp.getProperty("JobTrackerHost") + " errorMsg: " + e.getMessage());
    		e.printStackTrace();
    	}
    	try{
    		JSONArray ttnode=new JSONArray(jtServer.getAttribute(new ObjectName(HadoopConstants.mbean_jtnode_stat_oname), "BlacklistedNodesInfoJson").toString());
			for(int i=0;i < ttnode.length();i++)
			{
				JSONObject node=ttnode.getJSONObject(i);
				ArrayList<String> data = new ArrayList<String>();
				data.add(node.getString("hostname"));
				if(nodeList.contains(node.getString("hostname")))
					nodeList.remove(node.getString("hostname"));
				data.add("Blacklisted");
				data.add(node.getString("health"));
				data.add(node.getString("failures"));
	    		HadoopUtil.addRowToTableNode(doc, tabularNode, data);
			}
    	}
    	catch(Exception e){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_jtnode_stat_oname
					+ " for attribute : BlacklistedNodesInfoJson in JobTrcaker: " + discProp.getProperty("JobTrackerHost") + " errorMsg: " + e.getMessage());
    		e.printStackTrace();
    	}
    	try{
    		JSONArray ttnode=new JSONArray(jtServer.getAttribute(new ObjectName(HadoopConstants.mbean_jtnode_stat_oname), "GraylistedNodesInfoJson").toString());
			for(int i=0;i < ttnode.length();i++)
			{
				JSONObject node=ttnode.getJSONObject(i);
				ArrayList<String> data = new ArrayList<String>();
				data.add(node.getString("hostname"));
				if(nodeList.contains(node.getString("hostname")))
					nodeList.remove(node.getString("hostname"));
				data.add("Graylisted");
				data.add(node.getString("health"));
				data.add(node.getString("failures"));
	    		HadoopUtil.addRowToTableNode(doc, tabularNode, data);
			}
    	}
    	catch(Exception e){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_jtnode_stat_oname
					+ " for attribute : GraylistedNodesInfoJson in JobTrcaker: " + discProp.getProperty("JobTrackerHost") + " errorMsg: " + e.getMessage());
    		e.printStackTrace();
    	}
		// data nodes not reported by the job tracker are listed as dead task trackers
		if (!nodeList.isEmpty()) {
			for (int j = 0; j < nodeList.size(); j++) {
				ArrayList<String> data = new ArrayList<String>();
				data.add(nodeList.get(j).toString());
				data.add("Dead");
				data.add("");
				data.add("");
				HadoopUtil.addRowToTableNode(doc, tabularNode, data);
				// Clearing the list leaves the row intact, since its values were already copied
				// into text nodes.
				data.clear();
			}
		}
    }
    private void getJobsData()
    {
    	HashMap jobData=null;
    	try{
    		// Same attribute copy as the name node MBeans, written onto the same root element.
    		jobData=getMBeanAttributesValue(jtServer, new ObjectName(HadoopConstants.mbean_job_stat_oname), HadoopConstants.job_stat_attrs);
    		Iterator it= jobData.keySet().iterator();
            String attName="";
            while(it.hasNext()){
                attName=it.next().toString();
                rootNode.setAttribute(attName, jobData.get(attName).toString());
            }
    	}
    	catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_job_stat_oname + " in JobTrcaker: "
					+ discProp.getProperty("JobTrackerHost") + " errorMsg: " + ex.getMessage());
    		ex.printStackTrace();
    	}
    }
    private void getQueueData(){
    	Element tabularNode=HadoopUtil.addTabluarNode(doc, rootNode, "Queue Details");
    	HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getQueueArrtibutes());
    	try{
    		// QueueInfoJson is a JSON object keyed by queue name; each entry needs state and info
    		// strings and gives the row name, state, info.
    		JSONObject queue=new JSONObject(jtServer.getAttribute(new ObjectName(HadoopConstants.mbean_jtnode_stat_oname), "QueueInfoJson").toString());
    		Iterator<String> keys=queue.keys();
	    	while(keys.hasNext()){
	    			String key=keys.next();
					ArrayList<String> data=new ArrayList<String>();
					data.add(key);
					data.add(queue.getJSONObject(key).getString("state"));
					data.add(queue.getJSONObject(key).getString("info"));
					HadoopUtil.addRowToTableNode(doc, tabularNode, data);
					
		    	}
    	}
    	catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while accessing MBean Data " + HadoopConstants.mbean_jtnode_stat_oname
					+ " for attribute : QueueInfoJson in JobTrcaker: " + discProp.getProperty("JobTrackerHost") + " errorMsg: " + ex.getMessage());
    		ex.printStackTrace();
    	}
    }
     
    /**
     * Runs one collection with sample host values and discards the returned map.
     */
    public static void main(String []args){
        Properties prop= new Properties();
        prop.put("NNHostName", "hadoop-node.example");
        prop.put("NNPort", "8004");
        prop.put("NNJNDIPath", "/jmxrmi");
        prop.put("NNUserName", "");
        prop.put("NNPassword", "");
        
        prop.put("isMapReduceEnabled", "true");
        prop.put("JTHostName", "hadoop-node.example");
        prop.put("JTPort", "8008");
        prop.put("JTJNDIPath", "/jmxrmi");
        prop.put("JTUserName", "");
        prop.put("JTPassword", "");
        prop.put("version", "1.x");
        
        HadoopV1JMXDataCollector dc=new HadoopV1JMXDataCollector();
        dc.startDatacollection(prop);
    }
}
