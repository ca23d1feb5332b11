/*
 * Stand-in for the host's managed-object store (the concrete ApmInsightAgentManager): applications,
 * instances and hosts are rows of the shared database; managing or unmanaging sets the instances'
 * managed flag, deleting runs ApmInsightMODeletor and then forgets the deleted monitors' cache
 * entries. Transaction monitors (key transactions and groups) are rows of apm_keytransactions.
 * Request attributes and their sources are kept in the host's request-attribute settings (the list
 * HostInsightUtil answers to the trace processor), each under a new id from one counter.
 * Host-only monitors (other key-transaction actions, parameter monitors, serverless, bulk and autoscale
 * actions) are not done and throw.
 */
package com.calvodex.apminsight.host;

import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.db.TemplateAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeSource;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.datamanager.ApmInsightDataDeletor;
import com.calvodex.apminsight.server.mo.ApmInsightMODeletor;
import com.calvodex.apminsight.server.mo.BasicAPMInsightMOManager;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import javax.servlet.http.HttpServletRequest;
import org.json.simple.JSONObject;

public class HostMOManager extends BasicAPMInsightMOManager {

    private final AtomicLong lastRequestAttributeId = new AtomicLong();

    private static Long firstValue(String query, Object[] values) {
        try {
            Object value = SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString(query, values), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            return value == null ? null : ((Number) value).longValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long insert(String query, Object[] values) throws Exception {
        return SQLQueryAPI.executeUpdateReturnAutoIncValue(SQLQueryAPI.getSQLString(query, values), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    }

    /** -1 when there is none. */
    public Long isApplicationExist(String appName) {
        Long id = firstValue("get.application.byname", new Object[]{appName});
        return id == null ? -1L : id;
    }

    public Long isApplicationExist(String appName, String type) {
        Long id = firstValue("get.application.byname.type", new Object[]{appName, type});
        return id == null ? -1L : id;
    }

    public <K, V> Long createApplication(Map<K, V> connectInfo) throws Exception {
        Object version = connectInfo.get((K) "agent.version");
        return insert("add.application", new Object[]{connectInfo.get((K) "application.name"), connectInfo.get((K) "application.type"),
                version == null ? "" : version, System.currentTimeMillis()});
    }

    public boolean renameApplication(Long applicationId, String displayName) {
        try {
            return SQLQueryAPI.executeUpdate("rename.application", new Object[]{displayName, applicationId}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /** The instance of the application at the same host and port, -1 when there is none. */
    public <K, V> Long isInstanceExist(long applicationId, Map<K, V> connectInfo) {
        String host = InsightUtilApi.getEncryptedValue(applicationId, String.valueOf(connectInfo.get((K) "hostname")));
        Long id = firstValue("get.instance.byhostport", new Object[]{applicationId, host, StringUtils.getAsLong(connectInfo.get((K) "port"))});
        return id == null ? -1L : id;
    }

    public <K, V> Long createInstance(long applicationId, Map<K, V> connectInfo) throws Exception {
        return createInstance(applicationId, connectInfo, -1L, false);
    }

    /** applyHostLicense: ApmInsightMOCreater passes whether a host licence applies in this place. */
    public <K, V> Long createInstance(long applicationId, Map<K, V> connectInfo, long hostId, boolean applyHostLicense) throws Exception {
        String hostname = String.valueOf(connectInfo.get((K) "hostname"));
        Object port = connectInfo.get((K) "port");
        Object cloudId = connectInfo.get((K) "cloud.instance.id");
        Object monitorKey = connectInfo.get((K) "server.monitor.key");
        Object version = connectInfo.get((K) "agent.version");
        return insert("add.instance", new Object[]{applicationId, InsightUtilApi.getEncryptedValue(applicationId, hostname + ":" + port),
                InsightUtilApi.getEncryptedValue(applicationId, hostname), StringUtils.getAsLong(port), version == null ? "" : version,
                applyHostLicense ? hostId : -1L, cloudId == null ? "" : cloudId, monitorKey == null ? "" : monitorKey, System.currentTimeMillis()});
    }

    public <K, V> Long createHost(String hostName) throws Exception {
        Long existing = firstValue("get.host.byname", new Object[]{hostName});
        return existing != null ? existing : insert("add.host", new Object[]{hostName});
    }

    private boolean setManaged(Long[] instanceIds, int managed) throws Exception {
        if (instanceIds == null || instanceIds.length == 0) {
            return false;
        }
        SQLQueryAPI.executeUpdate("update.instances.managed", new Object[]{managed, StringUtils.getAsCSV(instanceIds, false)}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        updateApmInsightMOState(instanceIds, managed == 1 ? ResponseCode.MANAGE_AGENT : ResponseCode.UNMANAGE_AGENT);
        return true;
    }

    public boolean manageAgents(Long[] instanceIds) throws Exception {
        return setManaged(instanceIds, 1);
    }

    public boolean unManageAgents(Long[] instanceIds) throws Exception {
        return setManaged(instanceIds, 0);
    }

    public boolean deleteAgents(Long[] instanceIds) throws Exception {
        changeState(instanceIds, ResponseCode.DELETE_AGENT);
        return true;
    }

    /**
     * Puts the monitors in the state (updateApmInsightMOState); once monitors are deleted (deleted or
     * licence expired) the host forgets the cache entries of every monitor removed.
     */
    public static Object[] changeState(Long[] resourceIds, ResponseCode responseCode) {
        Object[] affected = updateApmInsightMOState(resourceIds, responseCode);
        if (responseCode == ResponseCode.DELETE_AGENT || responseCode == ResponseCode.LICENSE_EXPIRED) {
            forget(affected);
        }
        return affected;
    }

    private static void forget(Object[] resourceIds) {
        for (Object id : resourceIds) {
            long resourceId = StringUtils.getAsLong(id);
            ApmInsightDataDeletor.clearMemCacheEntriesOfApplication(resourceId);
            ApmInsightDataDeletor.clearMemCacheEntriesOfInstance(resourceId);
        }
    }

    public boolean manageAgents(RequestInfo reqInfo) throws Exception {
        return manageAgents(getIdsToProcess(reqInfo, ResponseCode.MANAGE_AGENT));
    }

    public boolean unManageAgents(RequestInfo reqInfo) throws Exception {
        return unManageAgents(getIdsToProcess(reqInfo, ResponseCode.UNMANAGE_AGENT));
    }

    public boolean deleteAgents(RequestInfo requestInfo, String deleteReason, String revertInstrumentation) throws Exception {
        return deleteAgents(getIdsToProcess(requestInfo, ResponseCode.DELETE_AGENT));
    }

    public boolean manageAgents(HttpServletRequest request) throws Exception {
        return manageAgents(getIdsToProcess(request, ResponseCode.MANAGE_AGENT));
    }

    public boolean unManageAgents(HttpServletRequest request) throws Exception {
        return unManageAgents(getIdsToProcess(request, ResponseCode.UNMANAGE_AGENT));
    }

    public boolean deleteAgents(HttpServletRequest request) throws Exception {
        return deleteAgents(getIdsToProcess(request, ResponseCode.DELETE_AGENT));
    }

    public void deleteApplications(Long[] applicationIds) throws Exception {
        ApmInsightMODeletor.deleteApplication(applicationIds);
        forget(applicationIds);
    }

    public void deleteInstances(Long[] instanceIds) throws Exception {
        ApmInsightMODeletor.deleteInstance(instanceIds, new Long[0]);
        forget(instanceIds);
    }

    /** A key transaction or transaction group: a resource of the host (id from the resources' sequence) over the transaction. */
    public Long createTransactionMonitor(long applicationId, TransactionInfo txnInfo, HashMap<String,Object> txnConfInfo) throws Exception {
        long resourceId = ((Number) SQLQueryAPI.getFirstValue("SELECT nextval('apm_resource_seq')", SQLQueryAPI.getQueryEnvironment().getDefaultAdapter())).longValue();
        Object regex = txnConfInfo.get("regex");
        SQLQueryAPI.executeUpdate("add.key.transaction", new Object[]{resourceId, txnInfo.getTransactionId(), applicationId, regex == null ? "" : regex, TemplateAPI.NULL_OBJECT}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        return resourceId;
    }

    public Long createAppParamMonitor(long applicationId, AppParameterInfo paramInfo, HashMap<String,Object> paramConfInfo) throws Exception {
        throw new UnsupportedOperationException("createAppParamMonitor: not done by the host stand-in");
    }

    public <K, V> Long createServerlessChild(long applicationId, Map<K, V> connectionInfo) throws Exception {
        throw new UnsupportedOperationException("createServerlessChild: not done by the host stand-in");
    }

    public boolean manageAgents(ResourceType resType, long resourceId) throws Exception  {
        throw new UnsupportedOperationException("manageAgents: not done by the host stand-in");
    }

    public boolean unManageAgents(ResourceType resType, long resourceId) throws Exception  {
        throw new UnsupportedOperationException("unManageAgents: not done by the host stand-in");
    }

    public boolean deleteAgents(ResourceType resType, long resourceId) throws Exception {
        throw new UnsupportedOperationException("deleteAgents: not done by the host stand-in");
    }

    public void deleteTransactionMonitors(Object[] transactionIds) throws Exception {
        throw new UnsupportedOperationException("deleteTransactionMonitors: not done by the host stand-in");
    }

    public void deleteAppParamMonitors(Object[] resourceIds) throws Exception {
        throw new UnsupportedOperationException("deleteAppParamMonitors: not done by the host stand-in");
    }

    public void deleteTransactionGroupMonitors(Object[] resourceIds) throws Exception  {
        throw new UnsupportedOperationException("deleteTransactionGroupMonitors: not done by the host stand-in");
    }

    public boolean handleBulkAction(Map requestParams) throws Exception {
        throw new UnsupportedOperationException("handleBulkAction: not done by the host stand-in");
    }

    public JSONObject readInstrumentedPackages(long applicationId)  {
        throw new UnsupportedOperationException("readInstrumentedPackages: not done by the host stand-in");
    }

    public JSONObject readBusinessTxnRules(long applicationId)  {
        throw new UnsupportedOperationException("readBusinessTxnRules: not done by the host stand-in");
    }

    public void checkAndCreateKeyTransactionMonitor(List<Long> transactionIds,Long profileId)  {
        throw new UnsupportedOperationException("checkAndCreateKeyTransactionMonitor: not done by the host stand-in");
    }

    public HashMap<Long, Long> getAssociatedAPMKeyTxnConfigProfileIdForApplication(List<Long> applicationIds)  {
        throw new UnsupportedOperationException("getAssociatedAPMKeyTxnConfigProfileIdForApplication: not done by the host stand-in");
    }

    public boolean autoscaleManageAgents(Long[] resourceIds) throws Exception  {
        throw new UnsupportedOperationException("autoscaleManageAgents: not done by the host stand-in");
    }

    public boolean autoscaleUnmanageAgents(Long[] resourceIds) throws Exception {
        throw new UnsupportedOperationException("autoscaleUnmanageAgents: not done by the host stand-in");
    }

    public boolean autoscaleDeleteAgents(Long[] resourceIds) throws Exception {
        throw new UnsupportedOperationException("autoscaleDeleteAgents: not done by the host stand-in");
    }

    public boolean autoscaleManageAgents(ResourceType resType, long resourceId) throws Exception  {
        throw new UnsupportedOperationException("autoscaleManageAgents: not done by the host stand-in");
    }

    public boolean autoscaleUnmanageAgents(ResourceType resType, long resourceId) throws Exception {
        throw new UnsupportedOperationException("autoscaleUnmanageAgents: not done by the host stand-in");
    }

    public boolean autoscaleDeleteAgents(ResourceType resType, long resourceId) throws Exception {
        throw new UnsupportedOperationException("autoscaleDeleteAgents: not done by the host stand-in");
    }

    /** The host's request-attribute settings, kept by its host adapter. */
    private static List<APMRequestAttribute> requestAttributes() {
        return ((HostInsightUtil) InsightUtilApi.getInsightUtilInstance()).requestAttributes;
    }

    private APMRequestAttribute requestAttribute(Long attributeId) {
        return requestAttributes().stream().filter(each -> each.getRequestAttributeId().equals(attributeId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no request attribute " + attributeId));
    }

    /** Keeps the attribute (with the sources it carries) under a new id; sourceguid: ApmInsightMOCreater passes the criteria, which the attribute carries already. */
    public Long createRequestAttribute(APMRequestAttribute requestAttribute,Object sourceguid) throws Exception {
        requestAttribute.setRequestAttributeId(lastRequestAttributeId.incrementAndGet());
        requestAttributes().add(requestAttribute);
        return requestAttribute.getRequestAttributeId();
    }

    /** Gives the source a new id and adds it to its attribute's sources unless it is among them already. */
    public void createRequestAttributeSource(APMRequestAttributeSource reqAtrSource) throws Exception {
        APMRequestAttribute attribute = requestAttribute(reqAtrSource.getRequestAttributeId());
        if (!attribute.getSources().contains(reqAtrSource)) {
            attribute.addDataSource(reqAtrSource);
        }
        reqAtrSource.setSourceId(lastRequestAttributeId.incrementAndGet());
    }

    /** Replaces the attribute of the same id; its sources stay. */
    public void updateRequestAttribute(APMRequestAttribute requestAttribute) throws Exception {
        APMRequestAttribute kept = requestAttribute(requestAttribute.getRequestAttributeId());
        requestAttribute.setSources(kept.getSources());
        requestAttributes().set(requestAttributes().indexOf(kept), requestAttribute);
    }

    public void updateRequestAttributeSource(APMRequestAttributeSource reqAtrSource) throws Exception {
        if (!requestAttribute(reqAtrSource.getRequestAttributeId()).updateDataSource(reqAtrSource.getSourceId(), reqAtrSource)) {
            throw new IllegalArgumentException("no request attribute source " + reqAtrSource.getSourceId());
        }
    }

    public boolean deleteRequestAttribute(Long attributeGUId) throws Exception  {
        return requestAttributes().removeIf(each -> each.getRequestAttributeId().equals(attributeGUId));
    }

    /** Source ids are unique, so the first attribute that drops the source ends the search. */
    public boolean deleteRequestAttributeSource(Long sourceId) throws Exception  {
        return requestAttributes().stream().anyMatch(each -> each.getSources().removeIf(source -> sourceId.equals(source.getSourceId())));
    }

    public boolean deleteRequestAttributeSourceMapping(Long attributeGUId , Long sourceId) throws Exception {
        throw new UnsupportedOperationException("deleteRequestAttributeSourceMapping: not done by the host stand-in");
    }

}
