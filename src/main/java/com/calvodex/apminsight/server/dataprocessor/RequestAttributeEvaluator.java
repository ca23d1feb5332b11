/*
 * Works out request-attribute values for one HTTP request from attributes that each carry their
 * own criteria and value sources. For each attribute, evaluate parses the stored criteria JSON and
 * checks it, with the attribute's condition, against the request's arguments through
 * CriteriaEvaluator. For attributes that match, it tries their sources in priority order through
 * processSingleSource, which hands each source to DataSourceProcessor. The first source that
 * yields a non-null value becomes an APMRequestAttributeResult.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import com.calvodex.apminsight.server.dao.APMRequestAttributeSource;
import com.calvodex.apminsight.server.dao.ProcessingResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RequestAttributeEvaluator {

    private final CriteriaEvaluator criteriaEvaluator;
    private final DataSourceProcessor dataSourceProcessor;

    public RequestAttributeEvaluator() {
        this.criteriaEvaluator = new CriteriaEvaluator();
        this.dataSourceProcessor = new DataSourceProcessor();
    }

    /**
     * Returns an empty list when there are no attributes or no request arguments. Each attribute
     * is handled inside its own try, so a failure is logged and affects only that attribute.
     */
    public List<APMRequestAttributeResult> evaluate(Map<String, Object> httpArgs,
                                                    List<APMRequestAttribute> requestAttributes) {
        List<APMRequestAttributeResult> results = new ArrayList<>();
        
        if (requestAttributes == null || requestAttributes.isEmpty() || httpArgs == null) {
            return results;
        }

        for (APMRequestAttribute attribute : requestAttributes) {
            try {
                // A null criteria string passes a null array to the evaluator; a non-null string
                // is parsed, and its top level must be a JSON array.
                JSONArray criteriaArray = attribute.getCriteria() != null
                    ? (JSONArray) JSONValue.parse(attribute.getCriteria())
                    : null;
                
                boolean criteriaMatched = criteriaEvaluator.evaluateCriteria(criteriaArray, attribute.getCondition(), httpArgs);
                if (!criteriaMatched) {
                    APMInsightLogger.getLogger().log(Level.FINE, "Criteria not matched for attribute: {0}", attribute.getEsField());
                    continue;
                }

                List<APMRequestAttributeSource> sortedSources = new ArrayList<>(attribute.getSources());
                // Sources without a priority are tried last, as Integer.MAX_VALUE; an attribute
                // with a null source list throws here and is logged and skipped.
                sortedSources.sort(Comparator.comparingInt(s -> s.getPriority() != null ? s.getPriority().intValue() : Integer.MAX_VALUE));

                for (APMRequestAttributeSource source : sortedSources) {
                    ProcessingResult result = processSingleSource(source, attribute, httpArgs);
                    if (result != null && result.getProcessedValue() != null) {
                        results.add(new APMRequestAttributeResult(
                            attribute.getAttributeName(),
                            result.getProcessedValue(),
                            result.isError(),
                            attribute.getEsField(),
                            attribute.getRequestAttributeId()
                        ));
                        break;
                    }
                }

            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING,
                    "Error evaluating request attribute: " + attribute.getEsField(), e);
            }
        }

        return results;
    }

    /**
     * Builds the JSON source config DataSourceProcessor reads and returns its result, or null on
     * any exception, which makes the caller try the next source.
     */
    private ProcessingResult processSingleSource(APMRequestAttributeSource source,
                                                 APMRequestAttribute attribute,
                                                 Map<String, Object> httpArgs) {
        try {
            JSONObject sourceConfig = new JSONObject();
            sourceConfig.put("source_type", source.getSourceType().getSourceType());
            sourceConfig.put("parameter_name", source.getParameterName());
            sourceConfig.put("operation_type", source.getOperationType());
            sourceConfig.put("operation", source.getOperationValue());

            if (source.getRule() != null && !source.getRule().isEmpty()) {
                sourceConfig.put("rule", source.getRule());
            }

            return dataSourceProcessor.processDataSource(
                sourceConfig,
                httpArgs,
                attribute.getEsField(),
                attribute.getRequestAttributeId(),
                attribute.getDataType().getType(),
                source.getValueIndex() != null ? source.getValueIndex().getId() : null
            );

        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING,
                "Error processing source for attribute: " + attribute.getEsField(), e);
            return null;
        }
    }

}
