package com.calvodex.apminsight.server.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An application and its instances, as the host describes it (cached as its JSON string).
 */
public class ApplicationInfo extends JSONConverter {
    private long applicationId;
    private String applicationName;
    private String applicationType;
    private InstanceInfo[] instances = new InstanceInfo[0];

    public ApplicationInfo(long applicationId, String applicationName, String applicationType, InstanceInfo[] instances) {
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.applicationType = applicationType;
        this.instances = instances == null ? new InstanceInfo[0] : instances;
    }

    /** The application written in the string, null for null or unparsable input. */
    public static ApplicationInfo parseAppDataString(String appData) {
        ApplicationInfo info = getDataAsObject(appData, ApplicationInfo.class);
        return info == null || info.applicationId <= 0 ? null : info;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public int getInstanceCount() {
        return instances.length;
    }

    public InstanceInfo[] getInstances() {
        return instances;
    }

    public Long[] getInstanceIds() {
        return getInstanceIdsAsList().toArray(new Long[0]);
    }

    public List<Long> getInstanceIdsAsList() {
        List<Long> ids = new ArrayList<>();
        Arrays.stream(instances).forEach(each -> ids.add(each.getInstanceId()));
        return ids;
    }

    /** The instance of that id, null when the application has none. */
    public InstanceInfo getInstanceInfoById(long instanceId) {
        for (InstanceInfo each : instances) {
            if (each.getInstanceId() == instanceId) {
                return each;
            }
        }
        return null;
    }
}
