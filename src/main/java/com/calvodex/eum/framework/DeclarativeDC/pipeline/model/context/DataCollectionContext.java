/*
 * Gathers the state of a data-collection pipeline: the resource id, monitor type, application
 * name, parsed template, external and processed parameters, self-collector names and parameter
 * references, component switches and the collected results. Getters hand out the live collections
 * and result object, not copies, so callers can change the context through them; setters swap
 * whole references. Result sets and script status both live in one DataCollectionResult, which
 * addCollectionResult and getScriptStatus delegate to. Subclasses such as ApiDCContext add their
 * own fields.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.Monitor;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.DataCollectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class DataCollectionContext{

    public static final String PARAM_APPLICATION_NAME = "applicationName";
    /**
     * Resource id for which data collection is being performed.
     */
    long resourceid = -1;

    /**
     * Monitor type name of the script.
     */
    private String monitorType = null;

    /**
     * Application name to associate the script responses with .
     */
    private String applicationName = null;

    /**
     * Names of the self-collectors, in insertion order.
     */
    private Set<String> selfCollectorNames;

    /**
     * List of parameter references in the self-collector
     */
    private List<SelfCollectorParamRef> selfCollectorParamDefs;

    /**
     * Parsed monitor type template.
     */
    private Monitor monitorTypeTemplate = null;

    /**
     * All external configuration parameters.
     */
    private Map<String, String> externalConfParams = new HashMap<>();

    /**
     * Processed data collection parameters named by their names from the configuration,
     * each pointing at a value.
     */
    private Map<String, Object> processedDCParams = new HashMap<>();

    /**
     * Represents all results of data collection .
     */
    private DataCollectionResult dataCollectionResult = new DataCollectionResult();

    /**
     * Component switches read by dcComponentCheck; the constructor replaces this with a fresh
     * empty Properties, and a null passed to setDcComponents makes every check answer true.
     */
    private Properties dcComponents = new Properties();

    public DataCollectionContext() {
        this.selfCollectorParamDefs = new ArrayList<>();
        // LinkedHashSet keeps names in the order they were first added and drops a repeated name
        // without error.
        this.selfCollectorNames = new LinkedHashSet<>();
        this.dcComponents = new Properties();
    }

    public Properties getDcComponents(){return this.dcComponents;}
    public void setDcComponents(Properties dcComponents){this.dcComponents = dcComponents;}

    /**
     * Checks whether a DC component is enabled.
     * By default (if key is missing) components are ENABLED.
     */
    public boolean dcComponentCheck(String key) {
        // A null key or a null switch table counts as enabled, so a component runs unless it is
        // explicitly turned off.
        if (key == null || dcComponents == null) return true;
        Object value = dcComponents.get(key);
        if (value == null) return true;       // default ENABLED
        // Properties extends Hashtable, so a Boolean stored with put comes back as a Boolean and
        // is used as is.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Other values go through parseBoolean: "true" in any case gives true, while "yes", "1" or
        // "on" give false.
        return Boolean.parseBoolean(value.toString());
    }

    public String getMonitorType() {
        return monitorType;
    }

    public void setMonitorType(String monitorType) {
        this.monitorType = monitorType;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Set<String> getSelfCollectorNames() {
        return selfCollectorNames;
    }

    public void addSelfCollectorName(String parm) {
        this.selfCollectorNames.add(parm);
    }

    public List<SelfCollectorParamRef> getSelfCollectorParamDefs() {
        return selfCollectorParamDefs;
    }

    public void setSelfCollectorParamDefs(List<SelfCollectorParamRef> selfCollectorParamDefs) {
        this.selfCollectorParamDefs = selfCollectorParamDefs;
    }

    public void addSelfCollectorParamDef(String paramName, String collectorName, String metricName){
        // Appends without looking for an existing entry, so the same triple added twice appears
        // twice.
        this.selfCollectorParamDefs.add(new SelfCollectorParamRef(paramName, collectorName, metricName));
    }

    public Monitor getMonitorTypeTemplate() {
        return monitorTypeTemplate;
    }

    public void setMonitorTypeTemplate(Monitor monitorTypeTemplate) {
        this.monitorTypeTemplate = monitorTypeTemplate;
    }

    /**
     * Boxes the primitive field, so a context whose id was never set reports -1 rather than null.
     */
    public Long getResourceid() {
        return resourceid;
    }

    /**
     * Unboxes into the primitive field, so passing null throws NullPointerException.
     */
    public void setResourceid(Long resourceid) {
        this.resourceid = resourceid;
    }

    public Map<String, String> getExternalConfParams() {
        return externalConfParams;
    }

    public void setExternalConfParams(Map<String, String> externalConfParams) {
        this.externalConfParams = externalConfParams;
    }

    public Map<String, Object> getProcessedDCParams() {
        return processedDCParams;
    }

    public void setProcessedDCParams(Map<String, Object> processedDCParams) {
        this.processedDCParams = processedDCParams;
    }

    public void putProcessedDCParam(String paramName, Object value) {
        // HashMap put overwrites any earlier value under the same name and accepts a null name or
        // value.
        this.processedDCParams.put(paramName, value);
    }

    public DataCollectionResult getDataCollectionResult() {
        return dataCollectionResult;
    }

    public void setDataCollectionResult(DataCollectionResult dataCollectionResult) {
        this.dataCollectionResult = dataCollectionResult;
    }

    public void addCollectionResult(BaseResultSet baseResultSet) {
        // The result files the set in the list for its type and indexes it by collector name.
        this.dataCollectionResult.addResultSet(baseResultSet);
    }

    /**
     * The status lives inside the result object, so replacing it through setDataCollectionResult
     * also changes which status this returns.
     */
    public DataCollectionResult.ScriptStatus getScriptStatus() {
        return this.dataCollectionResult.getScriptStatus();  // delegate to DataCollectionResult
    }

}
