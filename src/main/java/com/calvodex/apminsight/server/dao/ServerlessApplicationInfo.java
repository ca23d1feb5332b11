/*
 * Holds a serverless application with its functions and app-logic children in two arrays. It lists
 * each array's ids and finds one entry by id with a linear scan. parseAppDataString reads the
 * holder back from its JSON string and rejects any result whose application id is not positive.
 */
package com.calvodex.apminsight.server.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * A serverless application: its functions and its app-logic children.
 */
public class ServerlessApplicationInfo extends JSONConverter {
    private long applicationId;
    private String applicationName;
    private FunctionInfo[] functions = new FunctionInfo[0];
    /**
     * The constructor replaces a null argument with an empty array, so a holder built through it
     * can be looped over without a null check.
     */
    private AppLogicInfo[] appLogics = new AppLogicInfo[0];

    /** An app-logic child of a serverless application. */
    public static class AppLogicInfo {
        private long appLogicId;
        private String appName;

        public AppLogicInfo(long appLogicId, String appName) {
            this.appLogicId = appLogicId;
            this.appName = appName;
        }

        public long getAppLogicId() {
            return appLogicId;
        }

        public String getAppName() {
            return appName;
        }
    }

    public ServerlessApplicationInfo(long applicationId, String applicationName, FunctionInfo[] functions, AppLogicInfo[] appLogics) {
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.functions = functions == null ? new FunctionInfo[0] : functions;
        this.appLogics = appLogics == null ? new AppLogicInfo[0] : appLogics;
    }

    /**
     * Returns null for null, blank or unreadable text, as getDataAsObject does. It also returns
     * null when the parsed id is zero or negative: for "{}" the id stays 0, so the result is null.
     */
    public static ServerlessApplicationInfo parseAppDataString(String appData) {
        ServerlessApplicationInfo info = getDataAsObject(appData, ServerlessApplicationInfo.class);
        return info == null || info.applicationId <= 0 ? null : info;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public List<Long> getFunctionIds() {
        List<Long> ids = new ArrayList<>();
        for (FunctionInfo each : functions) {
            ids.add(each.getFunctionId());
        }
        return ids;
    }

    public List<Long> getAppLogicIds() {
        List<Long> ids = new ArrayList<>();
        for (AppLogicInfo each : appLogics) {
            ids.add(each.getAppLogicId());
        }
        return ids;
    }

    /**
     * Linear scan that returns the first function with the id, or null if none matches. When ids
     * repeat, the earlier entry wins.
     */
    public FunctionInfo getFunctionInfoById(long functionId) {
        for (FunctionInfo each : functions) {
            if (each.getFunctionId() == functionId) {
                return each;
            }
        }
        return null;
    }

    public AppLogicInfo getAppLogicInfoById(long appLogicId) {
        for (AppLogicInfo each : appLogics) {
            if (each.getAppLogicId() == appLogicId) {
                return each;
            }
        }
        return null;
    }
}
