/*
 * Contract for running a Task with an argument under a TransactionOption, checking for an open
 * transaction, and notifying listeners of its outcome.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.framework.common.Task;

public interface TransactionHandler {
  boolean txnExists() throws Exception;
  Object invoke(Task task,Object arg,TransactionOption txnOpt) throws Exception;
  void addTransactionEndListener(TransactionEndListener txnListener,Object id) throws Exception;
   static interface TransactionEndListener
   {
     void execute(boolean success,Object id) throws Exception;
   }
}
