package com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.AbstractDataCollector;

/**
 * <SQLCollector>, an {@link com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector}. All the shared
 * attributes (name / outputType / collectionGroup / dcComponentName) and the collectorVariants list are inherited from the
 * shared base.
 */
public class SqlCollector extends AbstractDataCollector {
}
