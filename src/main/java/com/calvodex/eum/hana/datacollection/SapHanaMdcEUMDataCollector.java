/*
 * Collects SAP HANA metrics into an XML "DC" document, including replication data, and also
 * answers discovery questions: whether the database reports the Secondary system role, which
 * secondary hosts exist, and which tenant databases are listed. Most public methods first call
 * setConnectionProperties, or repeat its steps inline, which recreates the document and the shared
 * Statement. They then query through that Statement, directly or via a SapHanaEUMUtil, and close
 * it in finally. getTenantDBDetails does no setup of its own and uses whatever stmt the caller
 * left open, as getTenantForChildMonitorAddition arranges.
 */
package com.calvodex.eum.hana.datacollection;

import com.calvodex.eum.DiscoveryFilters.framework.DiscoveryFilters;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SapHanaMdcEUMDataCollector {
	DocumentBuilderFactory docFactory;
	DocumentBuilder docBuilder;
	Document doc;
	Element rootNode;
	Statement stmt;
	Properties dcComponents = new Properties();
	DiscoveryFilters discoveryFilter = null;
	String nameToPrint = "";

	@SuppressWarnings("rawtypes")
	public HashMap startDataCollection(Properties props, Connection con) {
		long lastPolledTime = 0;
		HashMap data = new HashMap();

		try {
			nameToPrint = props.getProperty("nameToPrint");
			createDocument();

			try {
				stmt = con.createStatement();//NOSONAR
			} catch (Exception ex) {
				ex.printStackTrace();
				EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Error While creating statement");//NOSONAR
				// Returns the empty DC root; the finally block still runs first.
				return Util.getReponseInMap(doc, data);
			}
			if (props.containsKey("DCComponents")) {
				dcComponents = (Properties) props.get("DCComponents");
			}

			// Same order as the single-database collector, except getReplications follows the
			// service details and getDiskDetails and getSltReplicationStatus are not called.
			SapHanaEUMUtil hanaUtil = new SapHanaEUMUtil(doc, rootNode, dcComponents, stmt);
			// Parsed before any metric call, so a missing or non-numeric value skips all of them
			// and the empty document is returned.
			lastPolledTime = Long.parseLong((String) props.get("lastPolledTime"));
			hanaUtil.getOverviewdetails();
			hanaUtil.getMemoryDetails(true);
			hanaUtil.getServiceDetails(true);
			hanaUtil.getReplications();
			hanaUtil.getConnectionDetails();
			hanaUtil.getTransactionDetails();
			hanaUtil.getBlockedTransactions();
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

			rootNode.setAttribute("isPasswordChangeRequired", String.valueOf(hanaUtil.isPasswordChangeRequired));
			// Joins the util's srHosts with commas; for example, hosts "h1" and "h2" give "h1,h2",
			// and an empty collection gives "".
			rootNode.setAttribute("srHosts",String.join(",",hanaUtil.srHosts));

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SapHanaMdcEUMDataCollector : startDataCollection : " + nameToPrint + " Error While data Collection.");//NOSONAR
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

	private void createDocument() {
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			EUMLog.log("DEBUG", "SapHanaMdcEUMDataCollector : createDocument : " + nameToPrint + " Exception in CreateDocument");//NOSONAR
			e.printStackTrace();//NOSONAR
		}
	}

	/**
	 * Recreates the document and statement, then reloads dcComponents if the key is present; a
	 * failed createStatement is only logged and leaves stmt at its previous value.
	 */
	public void setConnectionProperties(Properties props, Connection con) {
		try {
			nameToPrint = props.getProperty("nameToPrint");
			createDocument();
			try {
				stmt = con.createStatement();//NOSONAR
			} catch (Exception ex) {
				ex.printStackTrace();
				EUMLog.log("DEBUG", "SapHanaMdcEUMDataCollector : setConnectionProperties" + nameToPrint + " Error While creating statement");//NOSONAR
			}
			if (props.containsKey("DCComponents")) {//NOSONAR
				dcComponents = (Properties) props.get("DCComponents");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the first row's SystemRole equals "Secondary" exactly, with case counting; no
	 * row, any other role or any exception gives false.
	 */
	public boolean checkIfSecondaryDatabase(Properties props, Connection con) {
		ResultSet rs = null;
		SapHanaEUMUtil hanaUtil = new SapHanaEUMUtil(doc, rootNode, dcComponents, stmt);
		try {
			setConnectionProperties(props, con);
			rs = stmt.executeQuery(SapHanaConstants.checkDatabaseType);//NOSONAR
			if (rs.next()) {
				if (rs.getString("SystemRole").equals("Secondary")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hanaUtil.closeResultset(rs);//NOSONAR
			// Runs after either return, so the Statement opened by setConnectionProperties is
			// always closed.
			closeStatement();
		}
		return false;

	}

	/**
	 * Returns "" when the catch runs.
	 */
	public String getSecondaryHosts(Properties props, Connection con) {
		String secHosts = "";
		try {
			setConnectionProperties(props, con);
			SapHanaEUMUtil hanaUtil = new SapHanaEUMUtil(doc, rootNode, dcComponents, stmt);
			secHosts = hanaUtil.getSecondaryHosts();
		} catch (Exception e) {
			e.printStackTrace();//NOSONAR
			EUMLog.log("DEBUG", "SapHanaMdcEUMDataCollector : getSecondaryHosts : " + nameToPrint + " error occurred : " + e);//NOSONAR
		} finally {
			closeStatement();
		}
		return secHosts;

	}

	/**
	 * Stays null only if something escapes into the catch below; otherwise the result is
	 * getTenantDBDetails' list, which may be empty.
	 */
	public ArrayList<HashMap<String, String>> getTenantForChildMonitorAddition(Properties props, Connection con) {

		ArrayList<HashMap<String, String>> tenantDBList = null;

		try {
			setConnectionProperties(props, con);
			tenantDBList = getTenantDBDetails();
		} catch (Exception e) {
			e.printStackTrace();//NOSONAR
			EUMLog.log("DEBUG", "SapHanaMdcEUMDataCollector : getTenantForChildMonitorAddition : " + nameToPrint + " error occurred : " + e);//NOSONAR
		} finally {
			closeStatement();
		}

		return tenantDBList;
	}

	/**
	 * Close errors are printed and swallowed so cleanup never replaces the caller's return value
	 * or exception.
	 */
	private void closeStatement() {
		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True when dbNameQuery returns at least one row; no row or any exception gives false.
	 */
	public boolean isSystemDB(Properties props, Connection con) {
		ResultSet rs = null;
		SapHanaEUMUtil hanaUtil = new SapHanaEUMUtil(doc, rootNode, dcComponents, stmt);
		try {
			setConnectionProperties(props, con);
			rs = stmt.executeQuery(SapHanaConstants.dbNameQuery);//NOSONAR
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			hanaUtil.closeResultset(rs);//NOSONAR
			closeStatement();
		}
		return false;
	}

	/**
	 * Makes two passes over the shared stmt, which must already be open: it gathers HOST_PORT keys
	 * from tenantPrimaryCheck, then lists tenants and marks each one HA when its own key is among
	 * them. For example, a tenant row with HOST "h1" and PORT "30040" gives key "h1_30040", and HA
	 * is true only if the first query returned that same pair. HA is stored as a Boolean, and the
	 * other values as Strings.
	 */
	public ArrayList getTenantDBDetails() {
		ResultSet rs = null;
		ArrayList tenantDBList = new ArrayList();
		SapHanaEUMUtil hanaUtil = new SapHanaEUMUtil(doc, rootNode, dcComponents, stmt);
		ArrayList replicationList = new ArrayList();
		try {
			// If this first query fails, replicationList stays empty, so every tenant is marked HA
			// false, but the listing below still runs.
			rs = stmt.executeQuery(SapHanaConstants.tenantPrimaryCheck);//NOSONAR
			while (rs.next()) {
				replicationList.add(rs.getString("HOST") + "_" + rs.getString("PORT"));//NOSONAR
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hanaUtil.closeResultset(rs);//NOSONAR
		}

		try {
			rs = stmt.executeQuery(SapHanaConstants.tenantDBListQuery);//NOSONAR
			while (rs.next()) {
				// A row that fails is logged and skipped, so the remaining tenants are still
				// returned.
				try {
					HashMap tenantDetails = new HashMap();
					tenantDetails.put("DB_NAME", rs.getString("DATABASE_NAME"));//NOSONAR
					tenantDetails.put("PORT", rs.getString("SQL_PORT"));//NOSONAR
					tenantDetails.put("COORDINATOR_TYPE", rs.getString("COORDINATOR_TYPE"));//NOSONAR
					tenantDetails.put("HOST", rs.getString("HOST"));//NOSONAR
					// The key uses the PORT column, not the SQL_PORT value stored under "PORT"
					// above, so it has the same form as the keys from the first query.
					String hostPort = rs.getString("HOST") + "_" + rs.getString("PORT");//NOSONAR
					boolean haConfigured = replicationList.contains(hostPort);
					tenantDetails.put("HA", haConfigured);//NOSONAR
					tenantDBList.add(tenantDetails);
				} catch (Exception e) {
					e.printStackTrace();
					EUMLog.log("DEBUG", "SapHanaMdcEUMDataCollector : getTenantDBDetails : " + nameToPrint + " Exception While parsing Tenant Database details");//NOSONAR
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed listing query returns whatever rows were added before the failure, possibly
			// none.
			EUMLog.log("DEBUG", "SapHanaMdcEUMDataCollector : getTenantDBDetails : " + nameToPrint + " Exception While executing tenant database query:" + SapHanaConstants.tenantDBListQuery);//NOSONAR
		} finally {
			hanaUtil.closeResultset(rs);//NOSONAR
		}
		return tenantDBList;
	}

}
