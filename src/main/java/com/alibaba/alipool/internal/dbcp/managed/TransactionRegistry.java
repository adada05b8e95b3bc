package com.alibaba.alipool.internal.dbcp.managed;

/**
 * The registry of transactions, returned by XAConnectionFactory.
 *
 */
public class TransactionRegistry {
}
