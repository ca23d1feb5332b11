package com.calvodex.apminsight.framework.common;

/**
 * A piece of work run by a TransactionHandler.
 */
public interface Task {
    Object execute(Object callBackData) throws Exception;
}
