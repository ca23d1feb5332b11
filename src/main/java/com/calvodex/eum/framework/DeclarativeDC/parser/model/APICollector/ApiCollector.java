package com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.AbstractDataCollector;

/**
 * <APICollector>, an {@link com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector}. All the shared
 * attributes (name / outputType / collectionGroup / dcComponentName) and the collectorVariants list are inherited from the
 * shared base.
 */
public class ApiCollector extends AbstractDataCollector {
}
