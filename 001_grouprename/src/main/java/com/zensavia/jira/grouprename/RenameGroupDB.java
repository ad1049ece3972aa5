/*
 * Renames a group directly in the Jira database within one transaction. renameInCore first runs
 * each per-table statement supplied for the detected database product, binding the new and old
 * names. It then reads id and text rows for each processor in READ_UPDATE_QUERIES, keeps those
 * containing the old name, lets the processor rewrite the text and writes it back by id. An
 * SQLException in these steps rolls back earlier changes, and the caller gets null on success or a
 * message naming the last table touched.
 */
package com.zensavia.jira.grouprename;

import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.zensavia.jira.grouprename.entities.GroupToBeRenamed;
import com.zensavia.jira.grouprename.processors.JQLQueryProcessor;
import com.zensavia.jira.grouprename.processors.QueryProcessor;
import com.zensavia.jira.grouprename.processors.WorkflowQueryProcessor;
import com.zensavia.jira.grouprename.sql.GeneralSQLQueryHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides Core rename service. Performs SQL-queries to rename groups.
 */
@Named
public class RenameGroupDB {
    private static final Logger log = LoggerFactory.getLogger(RenameGroupDB.class);

    /**
     * Each read query must return the row id in column 1 and the text in column 2, and each write
     * query takes the new text at placeholder 1 and the id at placeholder 2, as bound below.
     */
    public static final List<QueryProcessor> READ_UPDATE_QUERIES = Arrays.asList(
            new WorkflowQueryProcessor("jiraworkflows", "DESCRIPTOR"),
            new JQLQueryProcessor("searchrequest", "reqcontent")
    );

    /**
     * Renames the group in Jira core tables, workflows and saved filters within one transaction
     *
     * @param groupToBeRenamed old and new group names
     * @return null in case of success. Process description in case of failure.
     */
    public String renameInCore(GroupToBeRenamed groupToBeRenamed) {
        // Table last touched by a core query, read or write, used only in the error message.
        String currentTable = "none";
        try (Connection conn = getConnection()) {
            boolean oldAutoCommit = conn.getAutoCommit();
            // Auto-commit is turned off so the table statements and text rewrites commit together;
            // the previous setting is restored wherever the code commits or rolls back.
            conn.setAutoCommit(false);

            String dbType = conn.getMetaData().getDatabaseProductName();
            if (log.isTraceEnabled()) {
                log.trace("Data Base details. Product name [{}], Product Version [{}]", dbType, conn.getMetaData().getDatabaseProductVersion());
            }

            // Queries are chosen by the product name the driver reports, so their SQL can differ
            // per database; they run in the holder's map iteration order.
            GeneralSQLQueryHolder queries = new GeneralSQLQueryHolder(dbType);

            for (Map.Entry<String, String> tableQueryPair : queries.getQueries().entrySet()) {
                String table = tableQueryPair.getKey();
                String query = tableQueryPair.getValue();
                currentTable = table;
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    if (log.isTraceEnabled()) {
                        log.trace("Processing [{}]", table);
                    }

                    runQuery(stmt, groupToBeRenamed);
                } catch (SQLException ex) {
                    // Rolling back here also undoes statements already run for earlier tables, and
                    // rethrowing hands the error to the outer catch that builds the message.
                    conn.rollback();
                    conn.setAutoCommit(oldAutoCommit);
                    throw ex;
                }
            }

            for (QueryProcessor processor : READ_UPDATE_QUERIES) {
                // Matching rows are collected first and updated only after the result set is
                // closed, in the order they were read.
                Map<Long, String> idValuePairs = new LinkedHashMap<>();
                try (PreparedStatement stmt = conn.prepareStatement(processor.getReadQuery())) {
                    currentTable = processor.getTable();
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            // getLong returns 0 for a SQL NULL id.
                            Long id = rs.getLong(1);
                            String value = rs.getString(2);

                            if (log.isTraceEnabled()) {
                                log.trace("{} ID [{}]", processor.getReadQuery(), id);
                            }

                            // This is a plain substring match, so an old name of dev also selects
                            // text that only mentions devops; the processor decides what is
                            // actually rewritten.
                            if (value != null && value.contains(groupToBeRenamed.getOldName())) {
                                log.debug("Line from table [{}] with ID [{}] taken for processing", processor.getTable(), id);
                                idValuePairs.put(id, value);
                            }
                        }
                    }
                } catch (SQLException ex) {
                    conn.rollback();
                    conn.setAutoCommit(oldAutoCommit);
                    throw ex;
                }

                for (Map.Entry<Long, String> idValue : idValuePairs.entrySet()) {
                    Long id = idValue.getKey();
                    String value = idValue.getValue();
                    String updatedValue = processor.update(value, groupToBeRenamed);

                    // Text still containing the old name is written anyway and only logged; with
                    // old name dev, a value that also mentions devops could keep matching and
                    // trigger this warning.
                    if (updatedValue.contains(groupToBeRenamed.getOldName())) {
                        log.warn("Seems like a missed place for renaming in {}." +
                                        " Group [{}] has been found in entity with ID [{}], but wasn't renamed. Value [{}]",
                                processor.getTable(), groupToBeRenamed.getOldName(), id, updatedValue);
                    }

                    try (PreparedStatement stmt = conn.prepareStatement(processor.getWriteQuery())) {
                        stmt.setString(1, updatedValue);
                        stmt.setLong(2, id);
                        currentTable = processor.getTable();

                        if (log.isTraceEnabled()) {
                            log.trace(processor.getTable() + " " + id + ":" + updatedValue);
                        }

                        stmt.executeUpdate();
                    } catch (SQLException ex) {
                        conn.rollback();
                        conn.setAutoCommit(oldAutoCommit);
                        throw ex;
                    }
                }
            }

            conn.commit();
            conn.setAutoCommit(oldAutoCommit);
        } catch (SQLException e) {
            log.error("Unknown error while performing SQL", e);
            // The caller tells success from failure by null versus this string; currentTable names
            // the table of the last core query or processor reached before the failure.
            return "Unknown SQL error: " + e.getSQLState() + "/" + e.getMessage() + "; Table: " + currentTable;
        }

        return null;
    }

    /**
     * Renaming the group in a particular plugin; not supported.
     *
     * @param groupToBeRenamed old and new group names
     * @param pluginKey key of the plugin
     * @throws UnsupportedOperationException always
     */
    public void renameForPlugin(GroupToBeRenamed groupToBeRenamed, String pluginKey) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    private Connection getConnection() throws SQLException {
        DefaultOfBizConnectionFactory connectionFactory = new DefaultOfBizConnectionFactory();
        // Each call opens a fresh connection from Jira's OfBiz connection factory; renameInCore
        // closes it through try-with-resources.
        return connectionFactory.getConnection();
    }

    private void runQuery(PreparedStatement stmt, GroupToBeRenamed groupToBeRenamed) throws SQLException {
        // Binding follows list order, so each query from GeneralSQLQueryHolder must take the new
        // name at placeholder 1 and the old name at placeholder 2.
        List<Object> params = Arrays.asList(
                groupToBeRenamed.getNewName(),
                groupToBeRenamed.getOldName()
        );

        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            if (param instanceof Timestamp) {
                stmt.setTimestamp(i + 1, (Timestamp) param);
            } else {
                stmt.setString(i + 1, (String) param);
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("Parameters {}. Query {}", params, stmt.toString());
        }

        stmt.execute();
    }
}
