/*
 * Choices for whether invoke needs, allows, forbids or replaces an existing transaction.
 */
package com.calvodex.apminsight.framework.db;

public enum TransactionOption
{
  NO_TXN_SUSPEND_IFEXISTING,
  TXN_OPTIONAL,
  TXN_SHOULD_EXIST,
  TXN_SHOULD_NOT_EXIST,
  EXISTING_OR_CREATE_TXN,
  NEW_TXN_SUSPEND_IFEXISTING;
  
}
