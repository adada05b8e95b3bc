package com.alibaba.alipool.internal.dbcp.managed;

import com.alibaba.alipool.internal.dbcp.ConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * XAConnectionFactory defines an internal subclass of ConnectionFactory that
 * provides access to the TransactionRegistry.
 * 
 */
public interface XAConnectionFactory extends ConnectionFactory {

    /**
     * Returns the TransactionRegistry associated with the XAConnectionFactory
     * @return the associated TransactionRegistry.
     */
    public TransactionRegistry getTransactionRegistry();
    
    /**
     * Create a new JDBC Connection
     * @return a new JDBC Connection
     * @throws SQLException if an error occurs creating a Connection
     */
    Connection createConnection() throws SQLException;
}
