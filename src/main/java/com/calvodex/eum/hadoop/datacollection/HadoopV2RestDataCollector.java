/*
 * Builds an XML document of cluster metrics from the JSON replies of the NameNode and
 * ResourceManager and returns it serialized. startDatacollection creates the document and root,
 * checks authentication, and collects only when that check reports nothing. getPerformanceData
 * runs the HDFS part before the YARN part, and the order matters: getHdfsV2Data fills nodeList
 * with every DataNode host, and getYarnData strikes out each host that has a NodeManager, listing
 * the rest as Dead. Scalar metrics become attributes of the root node, and per-node data becomes
 * rows of table nodes. Each section catches and logs its own failures, so one missing bean drops
 * only its part.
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

/**
 * Hadoop 2.x over the REST "/jmx" servlet: the tables of HadoopV2JMXDataCollector, read from the
 * {"beans":[...]} replies of the NameNode and the ResourceManager.
 */
public class HadoopV2RestDataCollector extends HadoopRestAbstractDatacollector {

	/**
	 * Set by startDatacollection and used by every helper below, so the helpers must run only
	 * after it has built them.
	 */
	protected org.w3c.dom.Document doc;
	protected org.w3c.dom.Element rootNode;
	/** DataNode hosts from the NameNode; those no NodeManager reports are listed as Dead. */
	ArrayList<String> nodeList = new ArrayList<String>();

	public HashMap startDatacollection(Properties prop) {
		try {
			doc = HadoopUtil.getDocument();
			rootNode = HadoopUtil.addRootNode(doc);
			// A non-empty result is taken as a failure report: its four properties are copied onto
			// the root and no metrics are read.
			Properties p = CheckAuthentication(prop);
			if (p != null && !p.isEmpty()) {
				rootNode.setAttribute("script_availability", p.getProperty("script_availability"));
				rootNode.setAttribute("script_message", p.getProperty("script_message"));
				rootNode.setAttribute("custom_dc_error_message", p.getProperty("custom_dc_error_message"));
				rootNode.setAttribute("custom_dc_error_code", p.getProperty("custom_dc_error_code"));
			} else {
				getPerformanceData(prop);
				// Set to 0 once collection returns, even if some sections failed, because those
				// failures are caught and logged inside them.
				rootNode.setAttribute("script_availability", "0");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The reply has the single key xmlResponse and is built even after an exception, so the
		// caller gets whatever the document held by then.
		HashMap hm = new HashMap();
		hm.put("xmlResponse", HadoopUtil.getDocumentInXml(doc));
		return hm;
	}

	/**
	 * Each section runs only when its server answered with HTTP 200, and the ResourceManager part
	 * also needs a non-empty JobTrackerHost property.
	 */
	@Override
	public void getPerformanceData(Properties prop) {
		if (nnResponseCode == 200) {
			getHdfsV2Data(prop);
		}
		if (jtResponseCode == 200 && prop.getProperty("JobTrackerHost") != null && !prop.getProperty("JobTrackerHost").isEmpty()) {
			getYarnData(prop);
		}
	}

	/**
	 * Parses the htmlresponse text anew on each call and returns the first entry of "beans" whose
	 * name matches case-insensitively, or null. Unparsable text, a missing beans array or a bean
	 * without a name throws, and each caller's catch logs it.
	 */
	private JSONObject getBean(HashMap<String, Object> response, String name) {
		JSONArray beans = new JSONObject((String) response.get("htmlresponse")).getJSONArray("beans");
		for (int i = 0; i < beans.length(); i++) {
			if (beans.getJSONObject(i).getString("name").equalsIgnoreCase(name)) {
				return beans.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Later calls overwrite any attribute of the same name already on the root.
	 */
	private void setRootAttributes(HashMap<String, String> data) {
		for (String attName : data.keySet()) {
			rootNode.setAttribute(attName, data.get(attName));
		}
	}

	private void getHdfsV2Data(Properties prop) {
		// The table and its header row are added before any lookup, so the table is present even
		// when the bean cannot be read.
		Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "v2 DataNode Details");
		HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV2DataNodeAttributes());
		try {
			JSONObject mbean = getBean(nameNodeResponse, HadoopConstants.mbean_dfs_stat_oname);
			HashMap<String, String> dfsData = getMBeanAttrValue(mbean, HadoopConstants.v2_dfs_stat_attrs);
			// LiveNodes is removed from dfsData so it becomes rows, not a root attribute. Any
			// failure in this block, such as a value that is not a JSON object, skips the
			// remaining rows and the dfsData root attributes.
			JSONObject live = new JSONObject(dfsData.remove("LiveNodes"));
			for (Iterator<String> keys = live.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject dn = live.getJSONObject(key);
				String adminState = dn.getString("adminState");
				ArrayList<String> data = new ArrayList<String>();
				data.add(key);
				nodeList.add(key);
				// "In Service" is shown as Live and "Decommissioned" as "Live - Decommissioned";
				// any other state, e.g. "Decommission In Progress", is shown unchanged.
				data.add(adminState.equalsIgnoreCase("In Service") ? "Live"
						: adminState.equalsIgnoreCase("Decommissioned") ? "Live - Decommissioned" : adminState);
				data.add(dn.get("capacity").toString());
				data.add(dn.get("nonDfsUsedSpace").toString());
				data.add(dn.get("usedSpace").toString());
				data.add(dn.get("remaining").toString());
				HadoopUtil.addRowToTableNode(doc, tabularNode, data);
			}
			JSONObject dead = new JSONObject(dfsData.remove("DeadNodes"));
			for (Iterator<String> keys = dead.keys(); keys.hasNext();) {
				String key = keys.next();
				ArrayList<String> data = new ArrayList<String>();
				data.add(key);
				nodeList.add(key);
				// The flag is compared as text, so both the boolean true and the string "true"
				// mark the node as decommissioned.
				data.add("true".equalsIgnoreCase(dead.getJSONObject(key).get("Decommissioned").toString()) ? "Dead - Decommissioned" : "Dead");
				// Four blanks keep dead rows at the six columns of the header.
				data.add("");
				data.add("");
				data.add("");
				data.add("");
				HadoopUtil.addRowToTableNode(doc, tabularNode, data);
			}
			// What remains in dfsData (Version, Total, Used, ...) goes to the root only after both
			// node lists have parsed.
			setRootAttributes(dfsData);
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while accessing " + HadoopConstants.mbean_dfs_stat_oname
					+ " in Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
		}
		try {
			// Both beans share one try, so a failure reading the first also skips the second.
			setRootAttributes(getMBeanAttrValue(getBean(nameNodeResponse, HadoopConstants.mbean_v2_blocks_stat_oname),
					HadoopConstants.v2_block_stat_attrs));
			setRootAttributes(getMBeanAttrValue(getBean(nameNodeResponse, HadoopConstants.mbean_nnfsstate_oname),
					HadoopConstants.v2_dn_stats_attrs));
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while accessing the block data in Namenode: "
					+ prop.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
		}
	}

	private void getYarnData(Properties prop) {
		try {
			// Kept in its own try so that a missing ClusterMetrics bean does not stop the
			// NodeManager table.
			setRootAttributes(getMBeanAttrValue(getBean(jobTrackerResponse, HadoopConstants.mbean_nm_stat_oname),
					HadoopConstants.nm_stat_attrs));
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while accessing " + HadoopConstants.mbean_nm_stat_oname
					+ " in ResourceManager: " + prop.getProperty("JobTrackerHost") + " errorMsg: " + ex.getMessage());
		}
		// Added before RMNMInfo is read, so the Dead rows at the end still have a table when that
		// bean fails.
		Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "NodeManager Details");
		HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV2NodeManagerAttributes());
		try {
			JSONObject mbean = getBean(jobTrackerResponse, HadoopConstants.mbean_rm_stat_oname);
			// LiveNodeManagers is a JSON array held as a string, so it is parsed a second time. A
			// null bean makes getString throw, which the catch below logs.
			JSONArray liveNM = new JSONArray(mbean.getString("LiveNodeManagers"));
			for (int i = 0; i < liveNM.length(); i++) {
				JSONObject node = liveNM.getJSONObject(i);
				ArrayList<String> data = new ArrayList<String>();
				data.add(node.getString("HostName"));
				// List.remove matches the exact, case-sensitive string and drops only its first
				// occurrence, so a DataNode key must equal the NodeManager HostName to be struck
				// out.
				nodeList.remove(node.getString("HostName"));
				data.add(node.getString("Rack"));
				data.add(node.getString("State"));
				data.add(node.getString("NodeManagerVersion"));
				if (node.has("UsedMemoryMB") && node.has("AvailableMemoryMB")) {
					long used = Long.parseLong(node.get("UsedMemoryMB").toString());
					long available = Long.parseLong(node.get("AvailableMemoryMB").toString());
					// Used share of the node's memory, computed in float. Example: used 2048 and
					// available 6144 give 2048 / 8192 * 100 = 25.0; both zero gives "NaN".
					data.add(String.valueOf((float) used / (used + available) * 100));
				} else {
					data.add("");
				}
				HadoopUtil.addRowToTableNode(doc, tabularNode, data);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while accessing " + HadoopConstants.mbean_rm_stat_oname
					+ " in ResourceManager: " + prop.getProperty("JobTrackerHost") + " errorMsg: " + e.getMessage());
		}
		// Hosts left here are DataNodes with no NodeManager row; if RMNMInfo could not be read,
		// every DataNode host is listed as Dead.
		for (String host : nodeList) {
			ArrayList<String> data = new ArrayList<String>();
			data.add(host);
			data.add("");
			data.add("Dead");
			data.add("");
			data.add("");
			HadoopUtil.addRowToTableNode(doc, tabularNode, data);
		}
	}
}
