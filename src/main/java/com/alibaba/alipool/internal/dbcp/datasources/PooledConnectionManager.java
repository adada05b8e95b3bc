package com.alibaba.alipool.internal.dbcp.datasources;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * The internal interface for managing pooled connections.
 *
 */
interface PooledConnectionManager {

    /** invalidates a pooled connection.
     */
    void invalidate(PooledConnection pc) throws SQLException;

    /** allows for password updates.
     */
    void setPassword(String password);

    /** closes the connection pool being maintained by
     * this PooledConnectionManager.
     */
    void closePool(String userName) throws SQLException;
}
