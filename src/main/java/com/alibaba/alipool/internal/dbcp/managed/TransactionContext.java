package com.alibaba.alipool.internal.dbcp.managed;

/**
 * The context of a transaction, handed to TransactionContextListener on completion.
 *
 */
public class TransactionContext {
}
