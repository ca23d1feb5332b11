/*
 * Resolves a mixed list of resource ids into application deletions and instance deletions, runs
 * them through ApmInsightDataDeletor, and also offers thin delete wrappers for key transactions
 * and request attributes. deleteMonitors first pulls out the application ids. It then sorts what
 * remains into instances, and when the selected instances cover every instance of their
 * application, it deletes the whole application instead. The delete helpers each log and swallow
 * their own exceptions. deleteMonitors returns the widened set of ids the caller should treat as
 * removed.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.datamanager.ApmInsightDataDeletor;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Deletes APM Insight application, instance and key transaction monitors along with their data.
 */
public class ApmInsightMODeletor {

    /**
     * This method determines whether application/application instance/application resources(node) are being deleted.
     * Constructs the application and application instance details and calls appropriate deletion of data based on the condition.
     */
    public static Long[] deleteMonitors(Long[] resourceIds){
        // Collects every id the caller should treat as removed: the instances of deleted
        // applications, the application ids themselves, and the leftover input ids, including
        // instances whose application survives.
        List<Long> actualResourcesToDelete = new ArrayList<>();
        if(resourceIds != null && resourceIds.length > 0){
            String resIdsString = StringUtils.getAsCSV(resourceIds, false);
            // Mutable copy of the input. Ids are struck from it as an application delete claims
            // them, so what remains is the candidate set for the instance check.
            List<Long> resourceIdsToDelete = new ArrayList<>(Arrays.asList(resourceIds));

            Long[] applicationIds = null;
            try {
                // A failed lookup is logged and leaves applicationIds null, so the run carries on
                // as if no applications were selected.
                applicationIds = InsightUtilApi.getResourceIdsForTypes(new String[]{ResourceType.APPLICATION.getName()}, resIdsString);
            }catch (Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while filtering apminsight applicationIds.", e);
            }
            List<Long> applicationIdsToDelete = new ArrayList<>();

            if(applicationIds != null && applicationIds.length > 0 ) {
                applicationIdsToDelete = new ArrayList<>(Arrays.asList(applicationIds));
                // Worked example: the input is [A, I1, I2, J1], where A owns I1 and I2 and
                // application B owns J1 and J2. This loop strips A, I1 and I2, leaving [J1], and
                // records I1 and I2 as removed.
                for (long applicationId : applicationIds) {
                    ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
                    List<Long> appInstanceIds = Arrays.asList(appInfo.getInstanceIds());
                    resourceIdsToDelete.removeAll(appInstanceIds);
                    // applicationId is a primitive long, which cannot narrow to the int index
                    // overload, so it is boxed and the matching value is removed, not an element
                    // by position.
                    resourceIdsToDelete.remove(applicationId);
                    actualResourcesToDelete.addAll(appInstanceIds);
                }
            }

            Long[] instanceIds = null;
            // This step is skipped when every input id was covered by a selected application,
            // which leaves instanceIds null.
            if(resourceIdsToDelete != null && resourceIdsToDelete.size() > 0 ) {
                try {
                    instanceIds = InsightUtilApi.getResourceIdsForTypes(new String[]{ResourceType.INSTANCE.getName()}, StringUtils.getAsCSV(resourceIdsToDelete.toArray(), false));
                }catch (Exception e){
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while filtering apminsight instanceIds.", e);
                }
            }

            List<Long> instanceIdsToDelete = new ArrayList<>();
            List<Long> appIdsOfLeftIns = new ArrayList<>();
            if(instanceIds != null && instanceIds.length > 0 ){
                instanceIdsToDelete = new ArrayList<>(Arrays.asList(instanceIds));
                // Maps each owning application to how many of the selected instances belong to it.
                HashMap<Long, Number> appIdsWithSelectedInsCount = APMInsightUtil.getApplicationIdsForInsIds(instanceIds);
                for (Map.Entry<Long,Number> entry : appIdsWithSelectedInsCount.entrySet()){
                    long applicationId = entry.getKey();
                    int instancesCount = entry.getValue().intValue();
                    ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
                    // When the selection covers all of an application's instances, the whole
                    // application is deleted instead. Its instances are dropped from both lists so
                    // they are not also deleted one by one. In the example, B has 2 instances but
                    // only J1 is selected, so B goes to appIdsOfLeftIns.
                    if(appInfo.getInstanceCount() == instancesCount){
                        applicationIdsToDelete.add(applicationId);
                        removeInstanceIdsOfDeletedApp(appInfo.getInstanceIds(), resourceIdsToDelete);
                        removeInstanceIdsOfDeletedApp(appInfo.getInstanceIds(), instanceIdsToDelete);
                        actualResourcesToDelete.addAll(Arrays.asList(appInfo.getInstanceIds()));
                    }else {
                        appIdsOfLeftIns.add(applicationId);
                    }
                }
            }
            if(applicationIdsToDelete.size() > 0) {
                APMInsightLogger.getClientLogger().log(Level.INFO, "Application ids to delete is " + applicationIdsToDelete);
                deleteApplication(applicationIdsToDelete.toArray(new Long[applicationIdsToDelete.size()]));
            }
            // Instances are deleted together with the list of applications that keep other
            // instances. In the example the call is deleteInstance([J1], [B]).
            if(instanceIdsToDelete.size() >0 && appIdsOfLeftIns.size() >0){
                deleteInstance(instanceIdsToDelete.toArray(new Long[instanceIdsToDelete.size()]), appIdsOfLeftIns.toArray(new Long[appIdsOfLeftIns.size()]));
            }
            // For the example, the final result is [I1, I2, A, J1].
            actualResourcesToDelete.addAll(applicationIdsToDelete);
            actualResourcesToDelete.addAll(resourceIdsToDelete);
        }
        // Null or empty input yields an empty array.
        return actualResourcesToDelete.toArray(new Long[actualResourcesToDelete.size()]);
    }

    /**
     * Returns its input unchanged whether or not the delete succeeded, since failures are only
     * logged.
     */
    public static Long[] deleteInstance(Long[] instanceIds, Long[] applicationIds){
        try {
            APMInsightLogger.getClientLogger().info("[ApmInsightMODeletor]: Deleting InstanceMOs(" + StringUtils.getAsCSV(instanceIds, false) + ").");
            ApmInsightDataDeletor apmInsightDataDltr = new ApmInsightDataDeletor(instanceIds, applicationIds);
            apmInsightDataDltr.delete();
            APMInsightLogger.getClientLogger().info("[ApmInsightMODeletor]: InstanceMOs(" + StringUtils.getAsCSV(instanceIds, false) + ") deleted. AgentResponseQueue updated.");
        }catch (Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while deleting instanceMOs(" + StringUtils.getAsCSV(instanceIds, false) + ")", e);
        }
        return instanceIds;
    }

    public static void deleteApplication(Long[] applicationIds){
        try {
            APMInsightLogger.getClientLogger().info("Deleting ApplicationMOs(" + StringUtils.getAsCSV(applicationIds, false) + ").");
            // Built with the application ids only, unlike the instance delete, which also passes
            // the applications that keep other instances.
            ApmInsightDataDeletor apmInsightDataDltr = new ApmInsightDataDeletor(applicationIds);
            apmInsightDataDltr.delete();
            APMInsightLogger.getClientLogger().info("ApplicationMOs(" + StringUtils.getAsCSV(applicationIds, false) + ") deleted.");
        }catch (Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while deleting applicationMOs(" + StringUtils.getAsCSV(applicationIds, false) + ")", e);
        }
    }

    public static void deleteChildMonitors(Long [] keyTxnIds) {

        String keyTxnIdStr = StringUtils.getAsCSV(keyTxnIds, false);
        try {
            APMInsightLogger.getClientLogger().info("Deleting Key Transaction Monitors ("+keyTxnIdStr+")");
            // Passes ResourceType.KEY_TRANSACTION so the same deletor class handles these ids as
            // key transactions.
            ApmInsightDataDeletor dataDeletor = new ApmInsightDataDeletor(keyTxnIds, ResourceType.KEY_TRANSACTION);
            dataDeletor.delete();
            APMInsightLogger.getClientLogger().info("Key Transaction Monitors ("+ keyTxnIdStr +") deleted.");
        }catch(Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception in deletion Transaction Monitors("+keyTxnIdStr+")",ex);
        }
    }

    /**
     * Removes the given instance ids from the list in place and returns that same list object.
     */
    private static List<Long> removeInstanceIdsOfDeletedApp(Long[] instanceIds, List<Long> resourceIdsToDelete) {
        resourceIdsToDelete.removeAll(Arrays.asList(instanceIds));
        return resourceIdsToDelete;
    }
    
    /**
     * Delegates to ApmInsightAgentManagerAPI. Any exception is logged at SEVERE and not rethrown,
     * so callers cannot tell success from failure.
     */
    public static void deleteRequestAttribute(Long requestAttributeId) {
        try {
            ApmInsightAgentManagerAPI.deleteRequestAttribute(requestAttributeId);
            APMInsightLogger.getClientLogger().log(Level.INFO, "Request Attribute with ID: "+requestAttributeId+" deleted successfully.");
        } catch(Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while deleting Request Attribute with ID: "+requestAttributeId, ex);
        }
    }
    
    /**
     * Behaves the same way as deleteRequestAttribute: a failure is logged and not rethrown.
     */
    public static void deleteRequestAttributeSource(Long sourceId) {
        try {
            ApmInsightAgentManagerAPI.deleteRequestAttributeSource(sourceId);
            APMInsightLogger.getClientLogger().log(Level.INFO, "Request Attribute Source with ID: "+sourceId+" deleted successfully.");
        } catch(Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while deleting Request Attribute Source with ID: "+sourceId, ex);
        }
    }
}
