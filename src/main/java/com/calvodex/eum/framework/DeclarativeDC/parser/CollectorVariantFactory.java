/*
 * Picks the variant model that matches a collector's concrete type, so that the parser can read
 * type-specific children into it. A SqlCollector yields a SqlCollectorVariant and an ApiCollector
 * yields an ApiCollectorVariant.
 */
package com.calvodex.eum.framework.DeclarativeDC.parser;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiCollectorVariant;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.CollectorVariant;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.SqlCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.SqlCollectorVariant;

public final class CollectorVariantFactory {

    private CollectorVariantFactory() {
    }

    public static CollectorVariant create(DataCollector dataCollector) {

        // The checks use instanceof, so a subclass of either collector type gets that type's
        // variant, and the SQL check is made first.
        if (dataCollector instanceof SqlCollector)
            return new SqlCollectorVariant();
        else if (dataCollector instanceof ApiCollector)
            return new ApiCollectorVariant();

        // Any other collector type has no variant type, so it is refused with its simple class
        // name in the message.
        throw new IllegalArgumentException(
            "No collectorVariant type registered for collector type ["
            + dataCollector.getClass().getSimpleName() + "]");
    }
}
