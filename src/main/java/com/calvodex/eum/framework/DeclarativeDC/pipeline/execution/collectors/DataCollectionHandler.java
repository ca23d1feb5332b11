/*
 * Base for collector handlers. forCollector maps a collector model class to a new handler, and
 * selectVariant picks the collector variant to run from its conditions and the processed
 * parameters. Subclasses implement collect and call selectVariant, which uses the evaluator held
 * by each handler instance.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.CollectorVariant;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.SqlCollector;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.preprocess.ConditionEvaluator;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;

import java.util.List;
import java.util.Map;

public abstract class DataCollectionHandler {

    private static final String CONDITION_DEFAULT = "default";

    private final ConditionEvaluator conditionEvaluator = new ConditionEvaluator();

    public abstract BaseResultSet collect(DataCollectionContext dataCollectionContext, DataCollector dataCollector);

    /**
     * Returns a fresh handler on every call. An SqlCollector is checked first, then ApiCollector;
     * any other type throws.
     */
    public static DataCollectionHandler forCollector(DataCollector dataCollector) {
        if (dataCollector instanceof SqlCollector) {
            return new SQLDataCollectionHandler();
        }
        if (dataCollector instanceof ApiCollector) {
            return new APIDataCollectionHandler();
        }
        throw new IllegalArgumentException("No DataCollectionHandler registered for collector type ["
                + dataCollector.getClass().getSimpleName() + "]");
    }

    /**
     * Scans variants in declared order and returns the first non-default one whose condition
     * evaluates true. Default variants are remembered but skipped, and are used only when nothing
     * matches; with several defaults, the last one wins. Example: variants default, x, y with only
     * y true return y. The cast throws ClassCastException if the chosen variant is not of
     * variantType.
     */
    protected <V extends CollectorVariant> V selectVariant(DataCollector collector, Class<V> variantType, Map<String, Object> processedDCParams) {
        List<CollectorVariant> variants = collector.getCollectorVariants();
        if (variants == null || variants.isEmpty()) {
            throw new IllegalStateException("Collector [" + collector.getName() + "] has no collectorVariant.");
        }
        CollectorVariant defaultVariant = null;
        for (CollectorVariant variant : variants) {
            if (isDefault(variant.getCondition())) {
                defaultVariant = variant;
                continue;
            }
            if (conditionEvaluator.evaluate(variant.getCondition(), processedDCParams)) {
                return variantType.cast(variant);
            }
        }
        if (defaultVariant != null) {
            return variantType.cast(defaultVariant);
        }
        throw new IllegalStateException("Collector [" + collector.getName()
                + "]: no collectorVariant condition matched and no default variant is declared.");
    }

    /**
     * Treats null, blank, and default in any case with surrounding spaces (for example " Default
     * ") as the default condition.
     */
    private static boolean isDefault(String condition) {
        return condition == null || condition.isBlank()
                || CONDITION_DEFAULT.equalsIgnoreCase(condition.trim());
    }
}
