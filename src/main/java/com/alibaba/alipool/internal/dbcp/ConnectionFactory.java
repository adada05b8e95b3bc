package com.alibaba.alipool.internal.dbcp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * ConnectionFactory defines an internal pluggable ability to
 * create new JDBC Connection instances.
 *
 */
public interface ConnectionFactory {
    /**
     * Create a new JDBC Connection
     * @return a new JDBC Connection
     * @throws SQLException if an error occurs creating a Connection
     */
    Connection createConnection() throws SQLException;
}
