/*
 * Static entry point to agent management: init stores one ApmInsightAgentManager in a static
 * field, and every other method forwards to it unchanged except createApplication, which adds
 * setup after creation. init must run before any other method; until then the field is null and
 * each call throws NullPointerException. A later init replaces the manager for all callers. Some
 * facade names differ from the interface ones, such as renameAPMApplication forwarding to
 * renameApplication.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeSource;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

public class ApmInsightAgentManagerAPI {

	/**
	 * Shared by every static method below; null until init runs.
	 */
	private static ApmInsightAgentManager apminsight_agentManager=null;
	
	/**
	 * Overwrites any earlier manager; passing null makes every forwarder throw again.
	 */
	public static void init(ApmInsightAgentManager apminsightAgentManager){
		apminsight_agentManager=apminsightAgentManager;
	}
	
	public static JSONObject readInstrumentedPackages(long applicationId) {
		return apminsight_agentManager.readInstrumentedPackages(applicationId);
	}
	
	public static JSONObject readBusinessTxnRules(long applicationId) 
	{
		return apminsight_agentManager.readBusinessTxnRules(applicationId);
	}
     
	/**
	 * Returns nothing and declares no checked exception, so failures can surface only as unchecked
	 * exceptions from the manager.
	 */
	public static void checkAndCreateKeyTransactionMonitor(List<Long> transactionIds,Long profileId)
	{
		apminsight_agentManager.checkAndCreateKeyTransactionMonitor(transactionIds,profileId);
	}
	      
	public static HashMap<Long, Long> getAssociatedAPMKeyTxnConfigProfileIdForApplication(List<Long> applicationIds)
	{
		return apminsight_agentManager.getAssociatedAPMKeyTxnConfigProfileIdForApplication(applicationIds);
	}
	
	/**
	 * Lookups return the manager's Long unchanged; the facade adds no null handling, so callers
	 * must allow for whatever the implementation returns.
	 */
	public static <K, V> Long isInstanceExist(long applicationId, Map<K, V> connectInfo){
		return apminsight_agentManager.isInstanceExist(applicationId,connectInfo);
	}

	public static <K, V> Long createInstance(long applicationId, Map<K, V> connectInfo) throws Exception {

		return apminsight_agentManager.createInstance(applicationId, connectInfo);
		
	}
	
	/**
	 * Same as the two-argument form, with hostId and applyHostLicense forwarded unchanged.
	 */
	public static <K, V> Long createInstance(long applicationId, Map<K, V> connectInfo,long hostId, boolean applyHostLicense) throws Exception {

		return apminsight_agentManager.createInstance(applicationId, connectInfo,hostId,applyHostLicense);
		
	}
	
	public static <K, V> Long createHost(String hostName) throws Exception {
		return apminsight_agentManager.createHost(hostName);
	}
	
	public static Long createTransactionMonitor(long applicationId, TransactionInfo txnInfo, HashMap<String,Object> txnConfInfo) throws Exception
	{
		return apminsight_agentManager.createTransactionMonitor(applicationId,txnInfo, txnConfInfo); 
	}
	
	public static Long createAppParamMonitor(long applicationId, AppParameterInfo appParamInfo, HashMap<String,Object> paramConfInfo) throws Exception {
		return apminsight_agentManager.createAppParamMonitor(applicationId, appParamInfo, paramConfInfo);
	}
	
	public static Long isApplicationExist(String appName){
		return apminsight_agentManager.isApplicationExist(appName);
	}

	public static Long isApplicationExist(String appName, String type){
		return apminsight_agentManager.isApplicationExist(appName,type);
	}

	/* creates the application, then its data tables, and schedules the partition swapper and sanity check tasks */
	public static <K, V> Long createApplication(Map<K, V> connectInfo) throws Exception {
		// The returned Long is unboxed by the comparison below, so a null id throws
		// NullPointerException rather than counting as failure.
		Long applicationID =apminsight_agentManager.createApplication(connectInfo);
		// Any negative id marks failure and is normalised, so -5 comes back as -1, and table
		// creation and task scheduling are skipped.
		if(applicationID<0){
			return -1L;
		}
		// The cast expects a String; a missing "application.type" key passes null, and a
		// non-String value throws ClassCastException after the application has already been
		// created.
		DefaultPartitionHandler.checkAndCreateDataTables(applicationID.longValue(), (String) connectInfo.get("application.type"));
		// Both tasks are scheduled only if table creation returned without throwing; an exception
		// there leaves them unscheduled.
		InsightUtilApi.schedulePartitionTablesSwapperTask();
		InsightUtilApi.scheduleAPMSanityCheckTask();
		return applicationID;
	}
	
	/**
	 * The HttpServletRequest is passed whole; the facade reads no parameters from it.
	 */
	public static boolean manageAgents(HttpServletRequest request) throws Exception {
		return apminsight_agentManager.manageAgents(request);
	}

    public static <K, V> Long createServerlessChild(long applicationId, Map<K, V> connectionInfo) throws Exception {
        return apminsight_agentManager.createServerlessChild(applicationId, connectionInfo);
    }

	public static boolean unManageAgents(HttpServletRequest request) throws Exception {
		return apminsight_agentManager.unManageAgents(request);
	}
	
	public static boolean deleteAgents(HttpServletRequest request) throws Exception {
		return apminsight_agentManager.deleteAgents(request);
	}

	public static boolean manageApplications(HttpServletRequest request) throws Exception {
		return apminsight_agentManager.manageApplications(request);
	}

	public static boolean unManageApplications(HttpServletRequest request) throws Exception {
		return apminsight_agentManager.unManageApplications(request);
	}

	public static boolean deleteApplications(HttpServletRequest request) throws Exception {
		return apminsight_agentManager.deleteApplications(request);
	}

	/**
	 * RequestInfo forms run the same actions from a RequestInfo instead of a servlet request.
	 */
	public static boolean manageAgents(RequestInfo reqInfo) throws Exception {
		return apminsight_agentManager.manageAgents(reqInfo);
	}
	
	public static boolean unManageAgents(RequestInfo reqInfo) throws Exception {
		return apminsight_agentManager.unManageAgents(reqInfo);
	}
	
	/**
	 * deleteReason and revertInstrumentation are forwarded as given, with no checks here.
	 */
	public static boolean deleteAgents(RequestInfo requestInfo, String deleteReason,String revertInstrumentation) throws Exception {
		return apminsight_agentManager.deleteAgents(requestInfo,deleteReason,revertInstrumentation);
	}

	/**
	 * Array forms forward the whole id array in one call; an empty or null array is passed on as
	 * it is.
	 */
	public static boolean manageAgents(Long[] instanceIds) throws Exception {
		return apminsight_agentManager.manageAgents(instanceIds);
	}

	public static boolean unManageAgents(Long[] instanceIds) throws Exception {
		return apminsight_agentManager.unManageAgents(instanceIds);
	}
	
	public static boolean deleteAgents(Long[] instanceIds) throws Exception {
		return apminsight_agentManager.deleteAgents(instanceIds);
	}

	/**
	 * ResourceType forms take a single id with its type instead of an id array.
	 */
	public static boolean manageAgents(ResourceType resType, long resourceId) throws Exception {
		return apminsight_agentManager.manageAgents(resType,resourceId);
	}

	public static boolean unManageAgents(ResourceType resType, long resourceId) throws Exception {
		return apminsight_agentManager.unManageAgents(resType,resourceId);
	}
	
	public static boolean deleteAgents(ResourceType resType, long resourceId) throws Exception {
		return apminsight_agentManager.deleteAgents(resType,resourceId);
	}

	/**
	 * Returns nothing, unlike deleteAgents, so failures show only as exceptions.
	 */
	public static void deleteApplications(Long[] instanceIds) throws Exception {
		apminsight_agentManager.deleteApplications(instanceIds);
	}

	public static void deleteInstances(Long[] instanceIds) throws Exception {
		apminsight_agentManager.deleteInstances(instanceIds);
	}

    /**
     * Object[] ids are forwarded untouched; element types are not checked here.
     */
    public static void deleteTransactionMonitors(Object[] resourceIds) throws Exception
    {
    	apminsight_agentManager.deleteTransactionMonitors(resourceIds);
    }
    
    public static void deleteAppParamMonitors(Object[] resourceIds) throws Exception
    {
    	apminsight_agentManager.deleteAppParamMonitors(resourceIds);
    }

	/**
	 * The raw request map goes straight through; the facade does no parsing.
	 */
	public static boolean handleBulkAction(Map requestParams) throws Exception
	{
		return apminsight_agentManager.handleBulkAction(requestParams);
	}
	
	public static void deleteTransactionGroupMonitors(Object[] resourceIds) throws Exception {
		
		apminsight_agentManager.deleteTransactionGroupMonitors(resourceIds);
		
	}

	/**
	 * Autoscale forms mirror manage, unmanage and delete, with the same two argument shapes, and
	 * return the implementation's boolean.
	 */
	public static boolean autoscaleManageAgents(Long[] instanceIds) throws Exception {
		return apminsight_agentManager.autoscaleManageAgents(instanceIds);
	}
	
	public static boolean autoscaleManageAgents(ResourceType resType, long resourceId) throws Exception {
		return apminsight_agentManager.autoscaleManageAgents(resType,resourceId);
	}

	public static boolean autoscaleUnmanageAgents(Long[] instanceIds) throws Exception {
		return apminsight_agentManager.autoscaleUnmanageAgents(instanceIds);
	}

	public static boolean autoscaleUnmanageAgents(ResourceType resType, long resourceId) throws Exception {
		return apminsight_agentManager.autoscaleUnmanageAgents(resType,resourceId);
	}
	
	public static boolean autoscaleDeleteAgents(Long[] instanceIds) throws Exception {
		return apminsight_agentManager.autoscaleDeleteAgents(instanceIds);
	}
	
	public static boolean autoscaleDeleteAgents(ResourceType resType, long resourceId) throws Exception {
		return apminsight_agentManager.autoscaleDeleteAgents(resType,resourceId);
	}
	
	/**
	 * The second argument is named txnGuid here and sourceguid in the interface; it is passed
	 * through untouched.
	 */
	public static Long createRequestAttribute(APMRequestAttribute requestAttribute,Object txnGuid) throws Exception{
		return apminsight_agentManager.createRequestAttribute(requestAttribute, txnGuid);
	}
	
	public static void createRequestAttributeSource(APMRequestAttributeSource reqAttrSource) throws Exception{
		apminsight_agentManager.createRequestAttributeSource(reqAttrSource);
	}
	
	public static void updateRequestAttribute(APMRequestAttribute requestAttribute) throws Exception{
		apminsight_agentManager.updateRequestAttribute(requestAttribute);
	}
	
	public static void updateRequestAttributeSource(APMRequestAttributeSource reqAttrSource) throws Exception{
		apminsight_agentManager.updateRequestAttributeSource(reqAttrSource);
	}
	
	/**
	 * The three deletes return the implementation's boolean, while source creation and the updates
	 * return nothing.
	 */
	public static boolean deleteRequestAttribute(Long attributeGUId) throws Exception{
		return apminsight_agentManager.deleteRequestAttribute(attributeGUId);
	}
	
	public static boolean deleteRequestAttributeSource(Long sourceGUId) throws Exception{
		return apminsight_agentManager.deleteRequestAttributeSource(sourceGUId);
	}

	public static boolean deleteRequestAttributeSourceMapping(Long attributeGUId,Long sourceGUId) throws Exception{
		return apminsight_agentManager.deleteRequestAttributeSourceMapping(attributeGUId, sourceGUId);
	}

	/**
	 * The facade name differs from the interface's renameApplication, so search both names when
	 * changing either.
	 */
	public static boolean renameAPMApplication(Long applicationId, String displayName)
	{
		return apminsight_agentManager.renameApplication(applicationId, displayName);
	}
}
