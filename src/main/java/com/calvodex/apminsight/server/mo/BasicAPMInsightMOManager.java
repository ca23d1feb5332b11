/*
 * Shared base for agent managers that turns a management request into the set of application and
 * instance ids to act on, and keeps APM Insight monitors in step with an agent response code. The
 * application entry points mark the request with the IS_APPLICATION attribute before delegating to
 * the generic agent operations. The request-based getIdsToProcess reads that flag back to choose
 * application scope. updateApmInsightMOState is static and works on any id list, either deleting
 * monitors through ApmInsightMODeletor or refreshing unmanaged nodes.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.service.AgentServiceConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.Arrays;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Basic class for application and application instance state manager.
 */
public abstract class BasicAPMInsightMOManager implements ApmInsightAgentManager, APMInsightConstants, AgentServiceConstants {

    /**
     * Request attribute key. When it is set to true, the ids in the request are read as
     * application ids, not instance ids.
     */
    static final String IS_APPLICATION = "isApplication";

    public boolean manageApplications(HttpServletRequest request) throws Exception {
        // This must be set before delegating, because getIdsToProcess reads it from the same
        // request to choose application scope.
        request.setAttribute(IS_APPLICATION, true);
        return manageAgents(request);
    }
    public boolean unManageApplications(HttpServletRequest request) throws Exception {
        request.setAttribute(IS_APPLICATION, true);
        return unManageAgents(request);
    }
    public boolean deleteApplications(HttpServletRequest request) throws Exception {
        request.setAttribute(IS_APPLICATION, true);
        return deleteAgents(request);
    }


    public static void updateApmInsightMOState(long resourceId, ResponseCode responseCode){
        updateApmInsightMOState(new Long[]{resourceId}, responseCode);
    }

    /**
     * Returns the ids the caller should go on to process. For the delete or license-expired codes,
     * this is the input plus any extra ids removed by ApmInsightMODeletor, as strings parsed back
     * from the CSV. Otherwise, or when no APM Insight ids are found or an exception occurs, the
     * original array is returned.
     */
    public static Object[] updateApmInsightMOState(Object[] resourceIds, ResponseCode responseCode){
        if(resourceIds != null && resourceIds.length > 0){
            String resIdsString = StringUtils.getAsCSV(resourceIds, false);
            Long[] apmInsightIds = APMInsightUtil.filterAPMInsightResourceIds(resIdsString);
            try{
                if(apmInsightIds != null && apmInsightIds.length > 0) {
                    if (responseCode.equals(ResponseCode.DELETE_AGENT) || responseCode.equals(ResponseCode.LICENSE_EXPIRED)) {
                        Long[] moIdsDeleted = ApmInsightMODeletor.deleteMonitors(apmInsightIds);
                        for (Long insightId : moIdsDeleted){
                            // The CSV is parsed again on each pass, so ids appended earlier in
                            // this loop are seen too and no id is added twice.
                            if(!Arrays.asList(StringUtils.getAsArrayFromCSV(resIdsString)).contains(insightId.toString())){
                                resIdsString = resIdsString + "," + insightId.toString();
                            }
                        }
                        return StringUtils.getAsArrayFromCSV(resIdsString);
                    } else {
                        InsightUtilApi.updateUnManagedNodes();
                    }
                }
            }catch (Exception e){
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to update ApmInsight MO State.",e);
            }
        }
        return resourceIds;
    }

    /**
     * Returns ids which should be updated, reading the scope and resource ids from the request
     */
    @Deprecated
    protected Long[] getIdsToProcess(HttpServletRequest request, ResponseCode requestOpn) throws Exception { // No I18N
        String resourceId = request.getParameter("resourceId"); // No I18N
        String resourceIds = request.getParameter("resourceIds"); // No I18N
        RequestInfo requestInfo = new RequestInfo();
        // The attribute is absent unless one of the application entry points above set it. Absent
        // or false leaves the scope unset, and the next step then treats the scope id as an
        // instance.
        if(request.getAttribute(IS_APPLICATION) != null && (boolean)request.getAttribute(IS_APPLICATION)) {
            requestInfo.setScope(ResourceType.APPLICATION);
        }
        requestInfo.setScopeId(StringUtils.getAsLong(resourceId));
        requestInfo.addCustom("resourceIds", resourceIds);
        return getIdsToProcess(requestInfo, requestOpn);
    }

    /**
     * Handles the scope and requestOpn and returns ids which should be updated
     */
    protected Long[] getIdsToProcess(RequestInfo requestInfo, ResponseCode requestOpn) throws Exception {
        long scopeId = requestInfo.getScopeId();
        String resourceIds = (String) requestInfo.getCustom("resourceIds");
        Long[] resourceIdsList = null;
        // A positive scope id takes precedence. The resourceIds CSV is read only when no scope id
        // is given, and null is returned when neither is present.
        if (scopeId > 0) {
            if (ResourceType.APPLICATION.equals(requestInfo.getScope())){
                resourceIdsList = getInstanceIdsAsArray(scopeId);
            } else {
                ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfoForInsId(scopeId);
                // For an instance of a multi-instance application, unmanage may also take the
                // application (see checkAllInstance), and other operations except manage act on
                // the instance alone. A single-instance application, or a manage request, always
                // includes the owning application so both change together.
                if (appInfo.getInstanceCount()> 1 && !requestOpn.equals(ResponseCode.MANAGE_AGENT)){
                    resourceIdsList = requestOpn.equals(ResponseCode.UNMANAGE_AGENT) ? checkAllInstance(appInfo, scopeId) : new Long[]{scopeId};
                } else {
                    resourceIdsList = new Long[]{scopeId,appInfo.getApplicationId()};
                }
            }
        }
        else if (!StringUtils.isEmptyString(resourceIds)) {
            Long[] ids = StringUtils.getAsLongArrayFromCSV(resourceIds);
            if (ResourceType.APPLICATION.equals(requestInfo.getScope())) {
                for (Long id : ids){
                    // Each application contributes itself followed by its instances, appended in
                    // input order.
                    resourceIdsList = (Long[]) Utils.mergeArrays(resourceIdsList,getInstanceIdsAsArray(id));
                }
            } else {
                resourceIdsList = ids;
            }
        }
        return resourceIdsList;
    }

    /**
     * Returns applicationId and its instanceIds as array
     */

    private Long[] getInstanceIdsAsArray(long applicationId) {
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        // The layout is [applicationId, instance1, ..., instanceN]. System.arraycopy throws if
        // getInstanceIds holds fewer than getInstanceCount entries.
        Long[] idsList = new Long[appInfo.getInstanceCount() +1];
        idsList[0] = appInfo.getApplicationId();
        Long [] instanceIds = appInfo.getInstanceIds();
        System.arraycopy(instanceIds, 0, idsList, 1, appInfo.getInstanceCount());
        return idsList;
    }

    /**
     * Checks all instances state and returns the ids based on the state
     */
    private Long[] checkAllInstance(ApplicationInfo appInfo, long scopeID) {
        Long[] instances = appInfo.getInstanceIds();
        for(Long instanceID : instances){
            // The comparison unboxes instanceID, so ids compare by value. Example: an application
            // has instances 11 and 12, and 11 is being unmanaged. If 12 is still managed, the
            // result is [11]. If 12 is already unmanaged, the result is [11, applicationId], so
            // the application is unmanaged along with its last instance.
            if (!InsightUtilApi.isUnManaged(instanceID) && instanceID != scopeID){
                return new Long[]{scopeID};
            }
        }
        return new Long[]{scopeID,appInfo.getApplicationId()};
    }
}
