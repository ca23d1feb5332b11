/*
 * Empty class whose only content is implementing DataConstants.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.server.DataConstants;

public class APMInsightSchemaAPI implements DataConstants{
}
