/*
 * Fills in the params that ParamResolver skipped because their value came from a
 * ${selfcollector...} placeholder, using the collector names and param references it recorded on
 * the context. The template's collectors and params are first indexed by name. Each listed
 * collector is then executed, and its result is kept both in a local map and on the context.
 * Finally, each referenced metric is read from a scalar result and cast through
 * ParamResolver.castParamValue. Until then these params are missing from the processed DC params,
 * so a ConditionEvaluator condition or ParamSubstitutor placeholder naming them would throw.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.preprocess;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.Param;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.DataCollectors;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.DataCollectionHandler;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.SelfCollectorParamRef;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.ScalarResultSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves params whose value references {@code ${selfcollector.<collector>::<metric>}}:
 * executes each referenced data collector once, stores its result in the context, and
 * writes the referenced scalar metric back into the context as a processed DC param.
 */
public class SelfCollectorResolver {

    public static void resolve(DataCollectionContext dcContext) {
        List<SelfCollectorParamRef> selfCollectorParamDefs = dcContext.getSelfCollectorParamDefs();
        // No reference was recorded, so no collector runs and nothing is added to the context.
        if(selfCollectorParamDefs.isEmpty()) {
            return;
        }

        // Keyed by collector name, so a later collector with the same name replaces an earlier
        // one. With no collectors declared the map stays empty, and any referenced name fails
        // below.
        Map<String, DataCollector> collectorsByName = new HashMap<>();
        DataCollectors dataCollectors = dcContext.getMonitorTypeTemplate().getDataCollectors();
        if (dataCollectors != null && dataCollectors.getCollectors() != null) {
            for (DataCollector collector : dataCollectors.getCollectors()) {
                collectorsByName.put(collector.getName(), collector);
            }
        }

        // Used only to look up each param's declared type for casting; with duplicate names the
        // last declared param wins.
        Map<String, Param> paramsByName = new HashMap<>();
        for (Param param : dcContext.getMonitorTypeTemplate().getParamList()) {
            paramsByName.put(param.getName(), param);
        }

        // collect each self-collector once and store its result
        Map<String, BaseResultSet> selfCollectorResults = new HashMap<>();

        for (String collectorName : dcContext.getSelfCollectorNames()) {
            DataCollector collector = collectorsByName.get(collectorName);
            if (collector == null) {
                throw new IllegalStateException(
                        "Self collector [" + collectorName + "] not found in data collectors.");
            }

            // Execute & Parse the collector results
            BaseResultSet resultSet = DataCollectionHandler.forCollector(collector)
                    .collect(dcContext, collector);
            // Keyed by collector name so each reference below finds its collector's result without
            // executing the collector again.
            selfCollectorResults.put(collectorName, resultSet);

            // Store the self collector result
            dcContext.addCollectionResult(resultSet);
        }

        for (SelfCollectorParamRef selfCollectorParamRef : selfCollectorParamDefs) {
            BaseResultSet resultSet = selfCollectorResults.get(selfCollectorParamRef.getCollectorName());

            // A null result, such as one for a collector name with no entry in the map, also fails
            // this check and throws here.
            if (!(resultSet instanceof ScalarResultSet)) {
                throw new UnsupportedOperationException(
                        "Self collector [" + selfCollectorParamRef.getCollectorName()
                                + "]: only scalar output is supported for self collectors.");
            }

            Map<String, String> data = ((ScalarResultSet) resultSet).getData();
            // This is a key check rather than a null check, so a missing metric is reported along
            // with the keys actually produced; asking for cpu when the data holds only mem names
            // [mem].
            if (!data.containsKey(selfCollectorParamRef.getMetricName())) {
                throw new IllegalStateException("Self collector [" + selfCollectorParamRef.getCollectorName()
                                + "] did not produce metric [" + selfCollectorParamRef.getMetricName()
                                + "] needed by param [" + selfCollectorParamRef.getParamName()
                                + "]; it produced " + data.keySet());
            }

            // Coerce a self-collector-sourced param value by its declared <param type=...>
            // (e.g. "int"), same as a regular param.
            String value = data.get(selfCollectorParamRef.getMetricName());
            // A reference whose param is not in the template keeps the raw string. Otherwise "42"
            // with type int is stored as Integer 42, and a bad number throws from castParamValue.
            Param param = paramsByName.get(selfCollectorParamRef.getParamName());
            dcContext.putProcessedDCParam(selfCollectorParamRef.getParamName(),
                    (param != null) ? ParamResolver.castParamValue(param, value) : value);
        }
    }
}
