/*
 * Holds the outcome of a collection run: a ScriptStatus with availability, messages, error
 * details, response time and health, and every result set added. addResultSet puts each set into a
 * list for its kind and also indexes it by collector name, so lookups by name and iteration by
 * kind reach the same objects. The lists and the status are returned live, not copied.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataCollectionResult {

    /**
     * Plain status holder; every string field stays null and responseTime stays -1 until its
     * setter runs.
     */
    public static class ScriptStatus {
        // Shared constants
        public static final String AVAILABILITY_UP = "0";
        public static final String AVAILABILITY_DOWN = "1";

        // script status
        private String scriptAvailability = null;
        private String customDCErrorMessage = null;
        private String scriptMessage = null;
        private String customDCErrorCode = null;
        private long responseTime = -1;

        // script health
        private String scriptHealth = null;
        private String scriptHealthMessage = null;

        // Getters and Setters

        public String getScriptAvailability() {
            return scriptAvailability;
        }

        public void setScriptAvailability(String scriptAvailability) {
            this.scriptAvailability = scriptAvailability;
        }

        public String getCustomDCErrorMessage() {
            return customDCErrorMessage;
        }

        public void setCustomDCErrorMessage(String customDCErrorMessage) {
            this.customDCErrorMessage = customDCErrorMessage;
        }

        public String getScriptMessage() {
            return scriptMessage;
        }

        public void setScriptMessage(String scriptMessage) {
            this.scriptMessage = scriptMessage;
        }

        public String getCustomDCErrorCode() {
            return customDCErrorCode;
        }

        public void setCustomDCErrorCode(String customDCErrorCode) {
            this.customDCErrorCode = customDCErrorCode;
        }

        public long getResponseTime() {
            return responseTime;
        }

        public void setResponseTime(long responseTime) {
            this.responseTime = responseTime;
        }

        public String getScriptHealth() {
            return scriptHealth;
        }

        public void setScriptHealth(String scriptHealth) {
            this.scriptHealth = scriptHealth;
        }

        public String getScriptHealthMessage() {
            return scriptHealthMessage;
        }

        public void setScriptHealthMessage(String scriptHealthMessage) {
            this.scriptHealthMessage = scriptHealthMessage;
        }
    }
    /**
     * Created with the object and never replaced, so getScriptStatus never returns null and
     * callers set fields on this shared instance.
     */
    private ScriptStatus scriptStatus = new ScriptStatus();

    public ScriptStatus getScriptStatus() {
        return scriptStatus;
    }

    // Map: collectorName -> ResultSet
    private HashMap<String, BaseResultSet> resultSetMap = new HashMap<>();

    // Separate lists for each type
    private List<ScalarResultSet> scalarResultSets = new ArrayList<>();
    private List<TabularResultSet> tabularResultSets = new ArrayList<>();

    public List<ScalarResultSet> getScalarResultSets() {
        return scalarResultSets;
    }

    public List<TabularResultSet> getTabularResultSets() {
        return tabularResultSets;
    }

    /**
     * Adds a result set (scalar or tabular) to the internal collection.
     */
    public void addResultSet(BaseResultSet resultSet) {
        // A plain BaseResultSet matches neither check and is only indexed by name. A null argument
        // passes both checks and then throws NullPointerException when its collector name is read.
        if (resultSet instanceof ScalarResultSet) {
            // The lists keep every set added, but the map keeps one per name: two scalar sets
            // named "cpu" give two list entries, while size() reports 1 and getResultSet returns
            // the second.
            scalarResultSets.add((ScalarResultSet) resultSet);
        } else if (resultSet instanceof TabularResultSet) {
            tabularResultSets.add((TabularResultSet) resultSet);
        }

        // Every result set is also indexed by collector name
        resultSetMap.put(resultSet.getCollectorName(), resultSet);
    }

    /**
     * Gets a result set by collector name.
     */
    public BaseResultSet getResultSet(String collectorName) {
        // The map never holds a null value, so null here means no set was added under that name.
        return resultSetMap.get(collectorName);
    }

    /**
     * Checks if a result set exists.
     */
    public boolean hasResultSet(String collectorName) {
        return resultSetMap.containsKey(collectorName);
    }

    /**
     * Returns total number of collector result sets.
     */
    public int size() {
        // Counts distinct collector names, not sets added, so it can be smaller than the two lists
        // combined.
        return resultSetMap.size();
    }
}
