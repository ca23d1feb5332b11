package com.calvodex.eum.gaussdb.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.framework.DeclarativeDC.logging.DCLog;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.DBDataCollectionExecutor;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result.DataCollectionResultXMLFormatter;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DatabaseDCContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.DataCollectionResult;
import com.calvodex.eum.util.Util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * GaussDB DataCollector. The work is done by the DeclarativeDC pipeline
 * ({@link DBDataCollectionExecutor}), which returns the XML result document.
 *
 * <p>Connection failures during discovery are classified from their SQLState and
 * translated to a message key by {@link GaussDBConnectionErrors}.
 */
public class GaussDBEUMDataCollector implements DiscoveryInterface {

    public static final String MONITOR_TYPE = "gaussdb";
    private static final String CONF_RESOURCE_ID = "resourceid";
    private static final String CONF_DC_COMPONENTS = "DCComponents";

    /*
     * (non-Javadoc)
     *
     * @see
     * com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface#
     * startDatacollection(java.util.Hashtable)
     */
    @Override
    public HashMap startDatacollection(Hashtable confParams) {
        HashMap<String, String> response = new HashMap<>();
        // This is declared outside the try so the catch can log and describe what was built. It
        // stays null if buildContext itself threw.
        DatabaseDCContext dcContext = null;
        Document doc;
        try {
            dcContext = buildContext(confParams);
            DBDataCollectionExecutor executor = new DBDataCollectionExecutor(dcContext);
            // Any exception from building the context, creating the executor or collecting is
            // caught below.
            doc = executor.getCollectedDataAsXml(dcContext);
        } catch (Exception e) {
            DCLog.log(this.getClass().getSimpleName(), dcContext,
                    "could not start data collection; the template could not be loaded", e);
            // A failure still produces a document, so the caller always gets an "xmlResponse"
            // entry rather than an exception.
            doc = failureDocument(e, dcContext);
        }
        response.put("xmlResponse", Util.getReponseInXml(doc));
        return response;
    }

    /** The agent's discovery entry: the configuration as Properties, the result as a map. */
    @Override
    public HashMap discover(Hashtable config) {
        Properties discoveryProperties = new Properties();
        discoveryProperties.putAll(config);
        return new HashMap(discover(discoveryProperties));
    }

    /**
     * Validate the configuration by opening a connection -- the discovery
     * test-connection. Sets {@code authentication} passed/failed and, on failure, an
     * {@code error} message key (see {@link GaussDBConnectionErrors}). Errors other
     * than SQL errors are reported with the generic connection-failure key.
     */
    public Properties discover(Properties discoveryProperties) {
        DatabaseDCContext dcContext = null;
        try {
            // Properties extends Hashtable, so discovery and collection share the same context
            // builder.
            dcContext = buildContext(discoveryProperties);
            DBDataCollectionExecutor executor = new DBDataCollectionExecutor(dcContext);
            executor.checkConnection(dcContext);
            // Results are written into the caller's own Properties object, which is also the
            // return value.
            discoveryProperties.put("authentication", "passed");
            DCLog.log(this.getClass().getSimpleName(), dcContext, "authentication check passed");
        } catch (SQLException e) {
            String errorKey = GaussDBConnectionErrors.getMessageKey(e);
            DCLog.log(this.getClass().getSimpleName(), dcContext, "authentication check failed, SQLState ["
                    + e.getSQLState() + "], reported to the user as [" + errorKey + "]", e);
            discoveryProperties.put("authentication", "failed");
            discoveryProperties.put("error", errorKey);
        } catch (Exception e) {
            DCLog.log(this.getClass().getSimpleName(), dcContext,
                    "authentication check could not run; no connection was attempted", e);
            discoveryProperties.put("authentication", "failed");
            // The generic key is the same one used as the fallback in GaussDBConnectionErrors.
            discoveryProperties.put("error", GaussDBConnectionErrors.KEY_CONNECTION_FAILURE);
        }
        return discoveryProperties;
    }

    /**
     * Populate a {@link DatabaseDCContext} from the configuration table: monitor
     * type, application name, resource id, the String-valued parameters and the
     * optional <code>DCComponents</code> Properties.
     */
    private DatabaseDCContext buildContext(Hashtable confParams) {
        DatabaseDCContext dcContext = new DatabaseDCContext();
        dcContext.setMonitorType(MONITOR_TYPE);
        dcContext.setApplicationName(stringValue(confParams.get("applicationName")));
        dcContext.setResourceid(resourceId(confParams));
        // Only String-to-String entries get through. That is why DCComponents, a Properties value,
        // is set on its own below.
        dcContext.setExternalConfParams(confParams(confParams));

        Object dcComponents = confParams.get(CONF_DC_COMPONENTS);
        // instanceof is false for null, so a missing or non-Properties entry leaves dcComponents
        // unset.
        if (dcComponents instanceof Properties) {
            dcContext.setDcComponents((Properties) dcComponents);
        }
        return dcContext;
    }

    /** Flatten the (Object-keyed) configuration Hashtable to String params. */
    private static Map<String, String> confParams(Hashtable confParams) {
        Map<String, String> params = new HashMap<>();
        for (Object key : confParams.keySet()) {
            Object value = confParams.get(key);
            if (key instanceof String && value instanceof String) {
                params.put((String) key, (String) value);
            }
        }
        return params;
    }

    /**
     * A missing value stays null instead of becoming the text "null".
     */
    private static String stringValue(Object value) {
        return value == null ? null : value.toString();
    }

    private static long resourceId(Hashtable confParams) {
        Object resourceId = confParams.get(CONF_RESOURCE_ID);
        try {
            // The value is trimmed before parsing, so " 42 " gives 42. A missing value gives -1,
            // and so does a non-integer such as "12.0" or "abc".
            return resourceId == null ? -1 : Long.parseLong(resourceId.toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A result document carrying a script-failure bucket with the raised reason. */
    private static Document failureDocument(Exception e, DataCollectionContext dcContext) {
        DataCollectionResult result = new DataCollectionResult();
        // Some exceptions have no message. toString() still yields at least the class name.
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        result.getScriptStatus().setScriptAvailability("1");
        result.getScriptStatus().setScriptMessage(message);
        // The same text goes to both the script message and the custom error message.
        result.getScriptStatus().setCustomDCErrorMessage(message);
        result.getScriptStatus().setCustomDCErrorCode("error");
        return DataCollectionResultXMLFormatter.format(result, DCLog.describe(dcContext));
    }
}
