/*
 * Turns the tag name of a child element under dataCollectors into an empty collector model. The
 * parser then fills that model from the element's attributes and its collectorVariant children.
 */
package com.calvodex.eum.framework.DeclarativeDC.parser;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.AbstractDataCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.SqlCollector;

public final class DataCollectorFactory {
	
	// Collector XML element names matched against the child element found under <dataCollectors>.
	public static final String ELEMENT_SQL_COLLECTOR = "sqlCollector";

	public static final String ELEMENT_API_COLLECTOR = "apiCollector";
	
	private DataCollectorFactory() {
	}

	/**
	 * Matching is exact and case-sensitive. Any other tag returns null, and the parser drops that
	 * element rather than failing.
	 */
	public static AbstractDataCollector create(String xmlElementName) {
		switch (xmlElementName) {
			case ELEMENT_SQL_COLLECTOR:
				return new SqlCollector();
			case ELEMENT_API_COLLECTOR:
				return new ApiCollector();
			default:
				return null;
		}
	}
}
