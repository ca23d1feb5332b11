/*
 * Gathers SAP HANA health metrics over a JDBC connection into a new XML DOM document whose root
 * element is "DC", and returns it through Util.getReponseInMap. Each entry point first resets the
 * shared fields (document, root element, Statement), then hands them to a SapHanaEUMUtil whose
 * calls append their results under that root. The Statement is closed in a finally block
 * afterwards. Calls on one instance overwrite the same doc, rootNode and stmt fields.
 */
package com.calvodex.eum.hana.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SapHanaEUMDataCollector {
	DocumentBuilderFactory docFactory;
	DocumentBuilder docBuilder;
	Document doc;
	Element rootNode;
	Statement stmt;
	/**
	 * Taken from the "nameToPrint" property and used only to tag log lines.
	 */
	String nameToPrint = "";
	Map<String, String> hostPortServiceMap = new HashMap<String, String>();
	/**
	 * Replaced by the "DCComponents" property when it is present; a later call without that key
	 * keeps whatever an earlier call stored.
	 */
	Properties dcComponents = new Properties();
	boolean isPasswordChangeRequired = false;
	SapHanaEUMUtil hanaUtil = null;

	/**
	 * @return HashMap containing collected Metrics Data
	 */
	@SuppressWarnings("rawtypes")
	public HashMap startDataCollection(Properties props, Connection con) {
		// The data map is never filled here, so the response carries only the document.
		long lastPolledTime = 0;
		HashMap data = new HashMap();
		try {
			nameToPrint = props.getProperty("nameToPrint");
			createDocument();
			if (props.containsKey("DCComponents")) {
				dcComponents = (Properties) props.get("DCComponents");
			}
			try {
				stmt = con.createStatement();//NOSONAR
			} catch (Exception ex) {
				ex.printStackTrace();
				EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Error While creating statement");//NOSONAR
				// Returns only the empty DC root; the finally block still runs before this return.
				return Util.getReponseInMap(doc, data);
			}

			// A missing or non-numeric "lastPolledTime" makes parseLong throw before any metric
			// call, and the outer catch then returns the empty document.
			lastPolledTime = Long.parseLong((String) props.get("lastPolledTime"));

			// The util appends to the same doc and rootNode, so the elements appear under DC in
			// the order of the calls below.
			hanaUtil = new SapHanaEUMUtil(doc, rootNode, dcComponents, stmt);
			hanaUtil.getOverviewdetails();
			// Passes false here, where SapHanaMdcEUMDataCollector passes true to the same two
			// methods.
			hanaUtil.getMemoryDetails(false);
			hanaUtil.getServiceDetails(false);
			hanaUtil.getConnectionDetails();
			hanaUtil.getTransactionDetails();
			hanaUtil.getBlockedTransactions();
			hanaUtil.getDiskDetails();
			hanaUtil.getDiskVolumeDetails();
			hanaUtil.getVolumeIOStatistics();
			hanaUtil.getBackupCatalog();
			hanaUtil.getLastSuccessfulBackup();
			hanaUtil.getBackupConfigDetails();
			hanaUtil.getLongRunningJobs();
			hanaUtil.getCacheDetails();
			hanaUtil.getAlerts(lastPolledTime);
			hanaUtil.getExpensiveStatements();
			hanaUtil.getSchemaDetails();
			hanaUtil.getSltReplicationStatus();

			// Copied from the util's flag, not this class's own field, only after every metric
			// call has run, so it is written as a string such as "false".
			rootNode.setAttribute("isPasswordChangeRequired", String.valueOf(hanaUtil.isPasswordChangeRequired));
			rootNode.setAttribute("tenantHost",(String) props.get("host"));
			rootNode.setAttribute("tenantPort",(String) props.get("port"));

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Error While data Collection.");//NOSONAR
			ex.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return Util.getReponseInMap(doc, data);
	}

	/**
	 * Prepares doc, rootNode, stmt and dcComponents without collecting anything; a failed
	 * createStatement is only logged here and stmt keeps its previous value.
	 */
	public void setDocumentProperties(Properties props, Connection con) {
		try {
			nameToPrint = props.getProperty("nameToPrint");
			createDocument();
			try {
				stmt = con.createStatement();//NOSONAR
			} catch (Exception ex) {
				ex.printStackTrace();
				EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Error While creating statement");//NOSONAR
			}

			if (props.containsKey("DCComponents")) {
				dcComponents = (Properties) props.get("DCComponents");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to create XML Document building
	 */
	private void createDocument() {
		// On failure doc and rootNode keep their earlier values, which are null on a new instance.
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception in CreateDocument");//NOSONAR
			e.printStackTrace();//NOSONAR
		}
	}

	/**
	 * Returns null rather than an empty list when the catch runs; dcComponents is not reloaded
	 * from props here, so the util gets whatever an earlier call left.
	 */
	public ArrayList<HashMap<String, String>> getSLTFailedTables(Properties props, Connection con) {

		ArrayList<HashMap<String, String>> sltTables = null;

		try {
			setConnectionProperties(props, con);
			hanaUtil = new SapHanaEUMUtil(doc, rootNode, dcComponents, stmt);
			sltTables = hanaUtil.getSLTTableStatus();
		} catch(Exception e) {
			e.printStackTrace();//NOSONAR
			EUMLog.log("DEBUG","SapHanaEUMDataCollector : getSLTFailedTables : " + nameToPrint+ " error occurred : " + e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return sltTables;

	}

	/**
	 * Does the same as setDocumentProperties without the DCComponents step.
	 */
	public void setConnectionProperties(Properties props, Connection con) {
		try {
			nameToPrint = props.getProperty("nameToPrint");
			createDocument();
			try {
				stmt = con.createStatement();//NOSONAR
			} catch (Exception ex) {
				ex.printStackTrace();
				EUMLog.log("DEBUG", "SapHanaEUMDataCollector : setConnectionProperties" + nameToPrint + " Error While creating statement");//NOSONAR
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
