/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.calvodex.apminsight.server.dataprocessor;

public class ApmInsightDataInserter {
}
