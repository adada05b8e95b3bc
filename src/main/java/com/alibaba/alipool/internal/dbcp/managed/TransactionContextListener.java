package com.alibaba.alipool.internal.dbcp.managed;

/**
 * Transaction life cycle callback interface used to get
 * notified of the transaction completion.
 * 
 */
public interface TransactionContextListener {

    /**
     * Invoked when the transaction completes
     * 
     * @param context
     *                   the TransactionContext which the transaction completion
     *                   event belongs to.
     * @param commited
     *                   the transaction is commited or not
     */
    void afterCompletion(TransactionContext context, boolean commited);
}
