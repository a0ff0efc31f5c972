/*
 * Runs JdbcAccess against an in-memory H2 database. Statements run in their own connection or in
 * one the caller holds, and each callback's return value comes back as the result. A failing
 * statement comes out as IllegalStateException wrapping the SQLException. DB_CLOSE_DELAY=-1 keeps
 * the named memory database alive between the connections each call opens, so the table from the
 * first call is still there later.
 */
package com.adobe.sign.partner;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.sign.partner.jdbc.JdbcAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class JdbcAccessTest {

    @Test
    void statementsRunInAConnectionScopeAndSqlErrorsBecomeIllegalState() {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:partner;DB_CLOSE_DELAY=-1");
        JdbcAccess jdbc = new JdbcAccess(ds);
        jdbc.withStatement("CREATE TABLE t (id VARCHAR(10) PRIMARY KEY, n INT)", stmt -> stmt.executeUpdate());
        // Both inserts reuse one prepared statement inside one connection. The callback's count
        // becomes the result of withConnection.
        int inserted = jdbc.withConnection(conn -> jdbc.withStatement(conn, "INSERT INTO t VALUES (?, ?)", stmt -> {
            int n = 0;
            for (int i = 1; i <= 2; i++) {
                stmt.setString(1, "r" + i);
                stmt.setInt(2, i);
                n += stmt.executeUpdate();
            }
            return n;
        }));
        assertEquals(2, inserted);

        List<String> ids = jdbc.withStatement(String.class, "SELECT id FROM t WHERE n > ? ORDER BY id", stmt -> {
            stmt.setInt(1, 0);
            List<String> result = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) result.add(rs.getString(1));
            }
            return result;
        });
        // ORDER BY fixes the row order, so the list can be compared exactly.
        assertEquals(List.of("r1", "r2"), ids);

        // Inserting "r1" a second time breaks the primary key, so the test expects the driver's
        // SQLException as the cause.
        IllegalStateException ex = assertThrows(IllegalStateException.class,
                () -> jdbc.withStatement("INSERT INTO t VALUES (?, ?)", stmt -> {
                    stmt.setString(1, "r1");
                    stmt.setInt(2, 3);
                    return stmt.executeUpdate();
                }));
        assertTrue(ex.getCause() instanceof SQLException);
    }
}
