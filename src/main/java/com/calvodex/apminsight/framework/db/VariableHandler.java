/*
 * Supplies a placeholder value by name and slot, taking precedence over handlerContext lookup.
 */
package com.calvodex.apminsight.framework.db;

public interface VariableHandler {
  String getVariableValue(String variableName,int pos,Object handlerContext) throws Exception;
}
