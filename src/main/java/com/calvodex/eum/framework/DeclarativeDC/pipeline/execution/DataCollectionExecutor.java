/*
 * Runs one data collection pass for a monitor. The constructor attaches the monitor-type template
 * to the context, and collect then resolves parameters, opens a connection through the subclass,
 * lets self collectors fill result sets, and runs each declared collector through a handler,
 * closing the connection in a finally block. A failing collector is only logged and counted. An
 * exception escaping parameter resolution, connecting, self-collector resolution or the loop
 * itself marks the shared DataCollectionResult down; otherwise it is marked up. The two format
 * methods each run a full collect, while checkConnection only resolves parameters and opens and
 * closes the connection.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution;

import com.calvodex.eum.framework.DeclarativeDC.logging.DCLog;
import com.calvodex.eum.framework.DeclarativeDC.parser.MonitorTypeDataCollectorRegistry;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.DataCollectionHandler;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result.AppManagerConfResultFormatter;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result.DataCollectionResultXMLFormatter;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.preprocess.ParamResolver;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.preprocess.SelfCollectorResolver;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.DataCollectionResult;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class DataCollectionExecutor {

    /**
     * Written to the script status only when collect reaches its end without an exception;
     * AVAILABILITY_DOWN is written by markFailed.
     */
    private static final String AVAILABILITY_UP = "0";

    private static final String AVAILABILITY_DOWN = "1";

    private static final String ERROR_CODE = "error";

    /**
     * Looks up the template by monitor type and application name and stores it on the context.
     * getCollectors reads it from there, so it is in place before any collect call on this
     * executor.
     */
    public DataCollectionExecutor(DataCollectionContext dataCollectionContext)
            throws ParserConfigurationException, IOException, SAXException {
        dataCollectionContext.setMonitorTypeTemplate(
                MonitorTypeDataCollectorRegistry.getMonitor(dataCollectionContext.getMonitorType(),
                        dataCollectionContext.getApplicationName()));
    }

    /**
     * Subclass hook that opens the connection for the context. collect times this call alone as
     * the response time, and anything it throws makes collect report the monitor down.
     */
    public abstract void establishDCConnection(DataCollectionContext dataCollectionContext) throws SQLException;

    /**
     * Called from finally in both collect and checkConnection, so it also runs when
     * establishDCConnection threw or was never reached because ParamResolver failed, and must cope
     * with a connection that was never opened.
     */
    public abstract void closeDCConnection(DataCollectionContext dataCollectionContext);

    /**
     * Runs the template's collectors in their declared order and adds each handler's result set to
     * the context, then logs one summary line. It never rethrows a collector failure, so collect
     * still reports the monitor up. Example: three collectors, one in a disabled component and one
     * throwing, log collected 1, failed 1 with its name, disabled 1.
     */
    public void initiateDC(DataCollectionContext dataCollectionContext) {
        long startTime = System.currentTimeMillis();
        int collected = 0;
        int disabled = 0;
        int alreadyCollected = 0;
        List<String> failed = new ArrayList<>();

        for (DataCollector collector : getCollectors(dataCollectionContext)) {

            // Collectors whose component the context rejects are counted but never handed to a
            // handler.
            if (!dataCollectionContext.dcComponentCheck(collector.getDcComponentName())) {
                disabled++;
                continue;
            }

            // Result sets already present under this collector's name, filled by
            // SelfCollectorResolver just before this loop, are not collected a second time.
            if (dataCollectionContext.getDataCollectionResult().hasResultSet(collector.getName())) {
                alreadyCollected++;
                continue;
            }

            // one failing collector must not stop the rest
            try {
                // forCollector throws IllegalArgumentException for an unknown collector type, and
                // the catch below treats that like any other collector failure.
                DataCollectionHandler handler = DataCollectionHandler.forCollector(collector);

                BaseResultSet resultSet = handler.collect(dataCollectionContext, collector);
                dataCollectionContext.addCollectionResult(resultSet);
                collected++;
            } catch (Exception e) {
                failed.add(collector.getName());
                DCLog.log(getClass().getSimpleName(), dataCollectionContext,
                        "collector [" + collector.getName()
                                + "] failed; continuing with the remaining collectors", e);
            }
        }

        DCLog.log(getClass().getSimpleName(), dataCollectionContext,
                "collectors run [" + collected + "]"
                        + ", failed [" + failed.size() + "]"
                        + (failed.isEmpty() ? "" : " " + failed)
                        + ", skipped as disabled component [" + disabled + "]"
                        + ", already collected as self collector [" + alreadyCollected + "]"
                        + ", took [" + (System.currentTimeMillis() - startTime) + "] ms");
    }

    /**
     * Returns an empty list when the template has no collectors block or that block holds a null
     * list, so initiateDC then loops zero times. Otherwise it returns the template's own list.
     */
    protected static List<DataCollector> getCollectors(DataCollectionContext dataCollectionContext) {
        if (dataCollectionContext.getMonitorTypeTemplate().getDataCollectors() == null
                || dataCollectionContext.getMonitorTypeTemplate().getDataCollectors().getCollectors() == null) {
            return Collections.emptyList();
        }
        return dataCollectionContext.getMonitorTypeTemplate().getDataCollectors().getCollectors();
    }

    /**
     * Step order matters: parameters are resolved before connecting, self collectors need the open
     * connection, and initiateDC relies on both. The returned object is the one held by the
     * context, so callers and the context see the same status.
     */
    public DataCollectionResult collect(DataCollectionContext dataCollectionContext) {

        DataCollectionResult result = dataCollectionContext.getDataCollectionResult();
        long startTime = System.currentTimeMillis();
        try {
            ParamResolver.resolve(dataCollectionContext);

            long connectStartTime = System.currentTimeMillis();
            establishDCConnection(dataCollectionContext);
            // Covers only establishDCConnection, not collection time. If connecting throws, the
            // response time is left as it was.
            result.getScriptStatus().setResponseTime(System.currentTimeMillis() - connectStartTime);

            // Runs after the connection is open and before initiateDC, which skips collectors
            // whose result set it already produced.
            SelfCollectorResolver.resolve(dataCollectionContext);

            initiateDC(dataCollectionContext);

            // Reached only when every earlier step returned, including the collector loop, which
            // absorbs individual collector failures.
            result.getScriptStatus().setScriptAvailability(AVAILABILITY_UP);
            DCLog.log(getClass().getSimpleName(), dataCollectionContext,
                    "data collection completed : connection [" + result.getScriptStatus().getResponseTime() + "] ms"
                            + ", total [" + (System.currentTimeMillis() - startTime) + "] ms"
                            + ", result sets [" + result.size() + "]");
        } catch (Exception e) {
            DCLog.log(getClass().getSimpleName(), dataCollectionContext,
                    "data collection failed after [" + (System.currentTimeMillis() - startTime)
                            + "] ms; the monitor is reported down", e);
            // Overwrites the status with down, the exception message and the fixed error code.
            markFailed(result, e);
        } finally {
            closeDCConnection(dataCollectionContext);
        }

        return result;
    }

    /**
     * Unlike collect, a failure here is propagated to the caller and nothing is recorded in the
     * result.
     */
    public void checkConnection(DataCollectionContext dataCollectionContext) throws SQLException {
        try {
            ParamResolver.resolve(dataCollectionContext);
            establishDCConnection(dataCollectionContext);
        } finally {
            closeDCConnection(dataCollectionContext);
        }
    }

    /**
     * Each call runs a complete collection, so calling both format methods collects twice.
     */
    public String getCollectedDataAPMConfFormat(DataCollectionContext dataCollectionContext) {
        return AppManagerConfResultFormatter.format(collect(dataCollectionContext));
    }

    public Document getCollectedDataAsXml(DataCollectionContext dataCollectionContext) {
        return DataCollectionResultXMLFormatter.format(collect(dataCollectionContext),
                DCLog.describe(dataCollectionContext));
    }

    /**
     * Uses getMessage, or toString when that is null. For example, a NullPointerException with no
     * message yields its class name. The same text goes into both the script message and the
     * custom error message.
     */
    private static void markFailed(DataCollectionResult result, Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        DataCollectionResult.ScriptStatus scriptStatus = result.getScriptStatus();
        scriptStatus.setScriptAvailability(AVAILABILITY_DOWN);
        scriptStatus.setScriptMessage(message);
        scriptStatus.setCustomDCErrorMessage(message);
        scriptStatus.setCustomDCErrorCode(ERROR_CODE);
    }

}
