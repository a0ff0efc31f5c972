/*
 * Runs SQL work against a DataSource through callbacks that receive a connection or prepared
 * statement, closing that resource when the callback returns or throws. The statement helpers that
 * take no connection open one with withConnection and nest the statement inside it, so the
 * statement closes before the connection. Checked SQLExceptions come back as
 * IllegalStateException, so callers can pass plain lambdas.
 */
package com.adobe.sign.partner.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

public class JdbcAccess {

    private final DataSource ds;

    public JdbcAccess(DataSource ds) {
        this.ds = ds;
    }

    public DataSource getDataSource() {
       return ds;
    }

    /* Provides a scope for the connection. */
    public <T> List<T> withConnection(Class<T> cls, SQLFunction<Connection, List<T>> fcn) {
       // Any SQLException from opening, the callback or closing is wrapped with the original kept
       // as the cause.
       try (Connection conn = ds.getConnection()) {
           return fcn.apply(conn);
       } catch (SQLException ex) {
           throw new IllegalStateException(ex);
       }
    }

    public Integer withConnection(SQLFunction<Connection, Integer> fcn) {
       try (Connection conn = ds.getConnection()) {
           return fcn.apply(conn);
       } catch (SQLException ex) {
           throw new IllegalStateException(ex);
       }
    }

    public <T> List<T> withStatement(Class<T> cls, Connection conn, String stmtStr, SQLFunction<PreparedStatement, List<T>> stmtExecutor) {
       // Only the statement is closed here; the caller's connection stays open for further
       // statements.
       try (PreparedStatement stmt = conn.prepareStatement(stmtStr)) {
           return stmtExecutor.apply(stmt);
       } catch (SQLException ex) {
           throw new IllegalStateException(ex);
       }
    }

    public <T> List<T> withStatement(Class<T> cls, String stmtStr, SQLFunction<PreparedStatement, List<T>> stmtExecutor) {
       // An IllegalStateException from the inner call is not an SQLException, so it passes through
       // the outer catch unchanged while the connection still closes.
       return withConnection(cls, conn -> withStatement(cls, conn, stmtStr, stmtExecutor));
    }

    public Integer withStatement(Connection conn, String stmtStr, SQLFunction<PreparedStatement, Integer> stmtExecutor) {
        try (PreparedStatement stmt = conn.prepareStatement(stmtStr)) {
            return stmtExecutor.apply(stmt);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public Integer withStatement(String stmtStr, SQLFunction<PreparedStatement, Integer> stmtExecutor) {
       return withConnection(conn -> withStatement(conn, stmtStr, stmtExecutor));
    }

    /**
     * Like Function, but apply may throw SQLException, which the helpers above catch and wrap.
     */
    @FunctionalInterface
    public static interface SQLFunction<T, R> {
        R apply(T t) throws SQLException;
    }

} // JdbcAccess
