package oracle.goldengate.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's JDBC client: one connection, auto-commit off, through DriverManager.
 */
public class JDBCClient {
    private static final Logger logger = LoggerFactory.getLogger(JDBCClient.class);

    protected Connection connection;
    protected String identifierQuoteString;

    public JDBCClient(String driverClass, String connectionURL, String userName, String password) {
        try {
            Class.forName(driverClass);
            connection = DriverManager.getConnection(connectionURL, userName, password);
            connection.setAutoCommit(false);
            identifierQuoteString = connection.getMetaData().getIdentifierQuoteString();
        } catch (ClassNotFoundException | SQLException e) {
            throw new GGException("Unable to connect to [" + connectionURL + "] with driver [" + driverClass + "].", e);
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public int executeUpdate(PreparedStatement preparedStatement) throws SQLException {
        return preparedStatement.executeUpdate();
    }

    public int executeUpdate(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            return statement.executeUpdate(sql);
        }
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    /**
     * Runs the SQL and returns its statement, for the caller to read the result from and close.
     * Returns null on failure.
     */
    public Statement execute(String sql) {
        try {
            Statement statement = connection.createStatement();
            statement.execute(sql);
            return statement;
        } catch (SQLException e) {
            logger.error("Failed to run SQL[{}].", sql, e);
            return null;
        }
    }

    public void rollback() {
        try {
            connection.rollback();
        } catch (SQLException e) {
            logger.error("Rollback failed.", e);
        }
    }

    /**
     * Whether the table, named [schema.]table, exists. A name without a schema is looked up where
     * this session resolves it: its own temporary tables and its search path.
     */
    public boolean tableExists(String table) {
        int dot = table.lastIndexOf('.');
        String schema = (dot < 0) ? null : table.substring(0, dot);
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 WHERE to_regclass(?) IS NOT NULL")) {
            statement.setString(1, table);
            try (ResultSet resultSet = (dot < 0) ? statement.executeQuery()
                    : connection.getMetaData().getTables(null, schema, table.substring(dot + 1), null)) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            logger.error("Failed to look up table [{}].", table, e);
            return false;
        }
    }

    public String getTableName(String schema, String table) {
        return (schema == null) ? table : schema + "." + table;
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            logger.error("Failed to close the connection.", e);
        }
    }
}
