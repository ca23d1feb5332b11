/*
 * Declares the operations that create, look up, manage, unmanage and delete monitored resources
 * (applications, agent instances, hosts, transaction and app-parameter monitors, serverless
 * children and request attributes), plus reads of per-application instrumentation settings.
 * ApmInsightAgentManagerAPI holds one implementation and forwards each call to it. Many actions
 * come in several forms, taking an HTTP request, a RequestInfo, an id array, or a resource type
 * with one id; the autoscale methods mirror the manage, unmanage and delete set.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.service.AgentServiceConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeSource;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

public interface ApmInsightAgentManager extends AgentServiceConstants {

	/**
	 * Takes the same applicationId and connectInfo pair as createInstance and returns a Long
	 * rather than a boolean.
	 */
	public <K, V> Long isInstanceExist(long applicationId, Map<K, V> connectInfo);

	public <K, V> Long createInstance(long applicationId, Map<K, V> connectInfo) throws Exception;
	
	/**
	 * A variant of createInstance that also takes the owning host's id and whether the host licence
	 * applies to the new instance.
	 */
	public <K, V> Long createInstance(long applicationId, Map<K, V> connectInfo,long hostId, boolean applyHostLicense) throws Exception;

	public <K, V> Long createHost(String hostName) throws Exception ;
	
	/**
	 * Both monitor creators take the owning application id, a descriptor and a String-keyed
	 * HashMap of configuration, and return a Long.
	 */
	public Long createTransactionMonitor(long applicationId, TransactionInfo txnInfo, HashMap<String,Object> txnConfInfo) throws Exception;
	
	public Long createAppParamMonitor(long applicationId, AppParameterInfo paramInfo, HashMap<String,Object> paramConfInfo) throws Exception;
	
	public <K, V> Long createServerlessChild(long applicationId, Map<K, V> connectionInfo) throws Exception;

	public Long isApplicationExist(String appName);

	public Long isApplicationExist(String appName, String type);
	
	/**
	 * ApmInsightAgentManagerAPI.createApplication treats a negative return as failure and skips
	 * table creation; it unboxes the result, so a null return throws NullPointerException there.
	 * That facade also reads the "application.type" entry of connectInfo as a String.
	 */
	public <K, V> Long createApplication(Map<K, V> connectInfo) throws Exception;
	
	/**
	 * Reached through the facade method renameAPMApplication, whose name differs from this one.
	 */
	public boolean renameApplication (Long applicationId,String displayName);

	public boolean manageAgents(HttpServletRequest request) throws Exception ;
	
	public boolean manageAgents(RequestInfo reqInfo) throws Exception ;

	public boolean unManageAgents(HttpServletRequest request) throws Exception ;
	
	public boolean unManageAgents(RequestInfo reqInfo) throws Exception ;

	public boolean deleteAgents(HttpServletRequest request) throws Exception ;
	
	/**
	 * Unlike the other deleteAgents forms, this one also takes a delete reason and a
	 * revertInstrumentation value passed as a String.
	 */
	public boolean deleteAgents(RequestInfo requestInfo,String deleteReason, String revertInstrumentation) throws Exception ;

	public boolean manageApplications(HttpServletRequest request) throws Exception ;

	public boolean unManageApplications(HttpServletRequest request) throws Exception ;

	public boolean deleteApplications(HttpServletRequest request) throws Exception ;

	/**
	 * The array forms act on a batch of instance ids; the ResourceType forms below take one
	 * resource id together with its type.
	 */
	public boolean manageAgents(Long[] instanceIds) throws Exception ;

	public boolean unManageAgents(Long[] instanceIds) throws Exception ;

	public boolean deleteAgents(Long[] instanceIds) throws Exception;
	
	public boolean manageAgents(ResourceType resType, long resourceId) throws Exception ;

	public boolean unManageAgents(ResourceType resType, long resourceId) throws Exception ;

	public boolean deleteAgents(ResourceType resType, long resourceId) throws Exception;
	
	/**
	 * Returns void, unlike the boolean deleteAgents forms, so failure can only be reported by
	 * throwing.
	 */
	public void deleteApplications(Long[] instanceIds) throws Exception;
	
	public void deleteInstances(Long[] instanceIds) throws Exception;
	
	/**
	 * These three take Object[] rather than Long[], so the element type is left to the
	 * implementation.
	 */
	public void deleteTransactionMonitors(Object[] transactionIds) throws Exception;
	
	public void deleteAppParamMonitors(Object[] resourceIds) throws Exception;
	
	public void deleteTransactionGroupMonitors(Object[] resourceIds) throws Exception ;

	/**
	 * Takes a raw Map of request parameters and returns a boolean.
	 */
	public boolean handleBulkAction(Map requestParams) throws Exception;
	
	public JSONObject readInstrumentedPackages(long applicationId);

	public JSONObject readBusinessTxnRules(long applicationId);
	
	public void checkAndCreateKeyTransactionMonitor(List<Long> transactionIds,Long profileId);
	
	public HashMap<Long, Long> getAssociatedAPMKeyTxnConfigProfileIdForApplication(List<Long> applicationIds) ;
	
	/**
	 * Mirror manageAgents, unManageAgents and deleteAgents with the same two argument shapes, an
	 * id array or a resource type with one id.
	 */
	public boolean autoscaleManageAgents(Long[] resourceIds) throws Exception ;
	
	public boolean autoscaleUnmanageAgents(Long[] resourceIds) throws Exception;
	
	public boolean autoscaleDeleteAgents(Long[] resourceIds) throws Exception;
	
	public boolean autoscaleManageAgents(ResourceType resType, long resourceId) throws Exception ;

	public boolean autoscaleUnmanageAgents(ResourceType resType, long resourceId) throws Exception;
	
	public boolean autoscaleDeleteAgents(ResourceType resType, long resourceId) throws Exception;
	
	/**
	 * Returns a Long, while the source create and both update methods return void; the facade
	 * names the second argument txnGuid.
	 */
	public Long createRequestAttribute(APMRequestAttribute requestAttribute,Object sourceguid) throws Exception;
	
	public void createRequestAttributeSource(APMRequestAttributeSource reqAtrSource) throws Exception;
	
	public void updateRequestAttribute(APMRequestAttribute requestAttribute) throws Exception;
	
	public void updateRequestAttributeSource(APMRequestAttributeSource reqAtrSource) throws Exception;

	/**
	 * The three deletes return booleans; the mapping delete needs both the attribute id and the
	 * source id.
	 */
	public boolean deleteRequestAttribute(Long attributeGUId)  throws Exception ;

	public boolean deleteRequestAttributeSource(Long sourceId)  throws Exception ;

	public boolean deleteRequestAttributeSourceMapping(Long attributeGUId , Long sourceId) throws Exception;
}
