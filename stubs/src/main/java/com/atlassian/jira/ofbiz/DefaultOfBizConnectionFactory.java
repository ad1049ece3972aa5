// Stand-in for the host's API: opens the one database, at the setting jira.db.url (default H2 in memory).
package com.atlassian.jira.ofbiz;

import com.atlassian.crowd.exception.runtime.OperationFailedException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DefaultOfBizConnectionFactory {
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("jira.db.url", "jdbc:h2:mem:jira;DB_CLOSE_DELAY=-1"));
    }

    /**
     * Runs one statement of the stand-in on its own connection: the rows of a query, none after an update.
     */
    public static List<Object[]> execute(String sql, Object... params) {
        try (Connection conn = new DefaultOfBizConnectionFactory().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            List<Object[]> rows = new ArrayList<>();
            if (stmt.execute()) {
                try (ResultSet rs = stmt.getResultSet()) {
                    while (rs.next()) {
                        Object[] row = new Object[rs.getMetaData().getColumnCount()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new OperationFailedException(e);
        }
    }
}
