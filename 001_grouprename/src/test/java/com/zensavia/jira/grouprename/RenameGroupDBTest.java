/*
 * Tests the database rename and the recreate path against a new in-memory H2 database for each
 * test. Before each test, the schema script is loaded and rows are seeded that name group "dev"
 * across the group-bearing tables, a stored filter and a workflow descriptor. Decoys are mixed in:
 * a second group "developers", the case variant "Dev", a scheme permission of type 'user' and a
 * plain text custom field. The tests read values back through the column helper. The database URL
 * is passed through the system property jira.db.url, which connection() reads.
 */
package com.zensavia.jira.grouprename;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.zensavia.jira.grouprename.entities.GroupToBeRenamed;
import com.zensavia.jira.grouprename.sql.GeneralSQLQueryHolder;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.h2.tools.RunScript;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RenameGroupDBTest {
    /**
     * Counts the databases created so far. Each test gets a new name (rename1, rename2, ...), so
     * no test sees rows left by another.
     */
    private static int databases;

    /**
     * Contains three quoted forms of membersOf(dev), which must be rewritten. It also contains
     * membersOf(developers) and membersOf(Dev), which must stay as they are, because the name is
     * matched whole and case-sensitively.
     */
    private static final String JQL = "project = A AND assignee in membersOf(dev) OR reporter in membersOf('dev')"
            + " OR watcher in membersOf(\"dev\") OR x in membersOf(developers) OR y in membersOf(Dev)";
    /**
     * Here "dev" is the entire text of an element only once. The developers and Dev elements, the
     * attribute name="dev" and the text dev-x must all survive the rename.
     */
    private static final String WORKFLOW = "<arg name=\"group\">dev</arg><arg name=\"group\">developers</arg>"
            + "<arg name=\"group\">Dev</arg><meta name=\"dev\">dev-x</meta>";

    @Before
    public void database() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // later connections opened from the same URL still find the seeded data.
        System.setProperty("jira.db.url", "jdbc:h2:mem:rename" + ++databases + ";DB_CLOSE_DELAY=-1");
        try (Connection conn = connection()) {
            RunScript.execute(conn, new InputStreamReader(getClass().getResourceAsStream("/jira-schema.sql")));
            // Single quotes in the JQL are doubled so that they fit inside an SQL string literal.
            // Row 2 of schemepermissions is of type 'user', and value 2 of customfieldvalue
            // belongs to the text field, so both rows must keep 'dev'.
            RunScript.execute(conn, new StringReader(
                    "INSERT INTO cwd_directory VALUES (1, 'Internal');"
                    + "INSERT INTO cwd_user VALUES (1, 'ann', 'x', TRUE), (2, 'bob', 'x', TRUE);"
                    + "INSERT INTO cwd_group (group_name, directory_id) VALUES ('dev', 1), ('developers', 1);"
                    + "INSERT INTO cwd_membership (parent_name, child_name) VALUES ('dev', 'ann'), ('dev', 'bob'), ('developers', 'ann');"
                    + "INSERT INTO globalpermissionentry VALUES (1, 'ADMINISTER', 'dev'), (2, 'ADMINISTER', 'developers');"
                    + "INSERT INTO licenserolesgroup VALUES (1, 'dev');"
                    + "INSERT INTO schemepermissions VALUES (1, 'group', 'dev'), (2, 'user', 'dev');"
                    + "INSERT INTO sharepermissions VALUES (1, 'group', 'dev');"
                    + "INSERT INTO projectroleactor VALUES (1, 'atlassian-group-role-actor', 'dev');"
                    + "INSERT INTO gadgetuserpreference VALUES (1, 'group', 'dev');"
                    + "INSERT INTO filtersubscription VALUES (1, 'dev');"
                    + "INSERT INTO schemeissuesecurities VALUES (1, 'group', 'dev');"
                    + "INSERT INTO notification VALUES (1, 'Group_Dropdown', 'dev');"
                    + "INSERT INTO customfield VALUES (1, 'com.atlassian.jira.plugin.system.customfieldtypes:grouppicker'), (2, 'text');"
                    + "INSERT INTO customfieldvalue VALUES (1, 1, 'dev'), (2, 2, 'dev');"
                    + "INSERT INTO userpickerfiltergroup VALUES (1, 'dev');"
                    + "INSERT INTO AO_60DB71_BOARDADMINS VALUES (1, 'dev', 'GROUP');"
                    + "INSERT INTO searchrequest VALUES (1, '" + JQL.replace("'", "''") + "');"
                    + "INSERT INTO jiraworkflows VALUES (1, '" + WORKFLOW + "');"));
        }
    }

    @Test
    public void renamesTheGroupInEveryTableFilterAndWorkflowAndNothingElse() throws Exception {
        // A null result means the rename succeeded; on failure the method returns an error text,
        // as the next test shows.
        assertEquals(null, new RenameGroupDB().renameInCore(new GroupToBeRenamed("dev", "team")));

        // Each table in the H2 query map must hold a value exactly equal to "team". List.contains
        // compares whole values, not substrings.
        for (String table : new GeneralSQLQueryHolder("H2").getQueries().keySet()) {
            assertTrue(table, column("SELECT * FROM " + table).contains("team"));
        }
        // Ordering by ID fixes the expected order: only the 'dev' row changes, and 'developers' is
        // left untouched.
        assertEquals(Arrays.asList("team", "developers"), column("SELECT GROUP_ID FROM globalpermissionentry ORDER BY ID"));
        assertEquals(Arrays.asList("team", "dev"), column("SELECT perm_parameter FROM schemepermissions ORDER BY ID"));
        assertEquals(Arrays.asList("team", "dev"), column("SELECT STRINGVALUE FROM customfieldvalue ORDER BY ID"));
        // Each quoted form keeps its own quotes after the rename, and the developers and Dev
        // references are unchanged.
        assertEquals(Arrays.asList(JQL.replace("membersOf(dev)", "membersOf(team)").replace("membersOf('dev')", "membersOf('team')")
                .replace("membersOf(\"dev\")", "membersOf(\"team\")")), column("SELECT reqcontent FROM searchrequest"));
        assertEquals(Arrays.asList(WORKFLOW.replace(">dev<", ">team<")), column("SELECT DESCRIPTOR FROM jiraworkflows"));
    }

    @Test
    public void anSqlErrorRollsEveryTableBackAndNamesTheFailingTable() throws Exception {
        // Dropping a listed table makes its update fail partway through the rename.
        List<String> tables = new ArrayList<>(new GeneralSQLQueryHolder("H2").getQueries().keySet());
        String last = tables.get(tables.size() - 1);
        try (Connection conn = connection()) {
            conn.createStatement().execute("DROP TABLE " + last);
        }

        String error = new RenameGroupDB().renameInCore(new GroupToBeRenamed("dev", "team"));

        // The error text ends with "; Table: " followed by the failing table's name. No other
        // listed table may hold "team" afterwards, so rows changed before the failure must have
        // been undone.
        assertTrue(error, error.endsWith("; Table: " + last));
        for (String table : tables.subList(0, tables.size() - 1)) {
            assertFalse(table, column("SELECT * FROM " + table).contains("team"));
        }
    }

    @Test
    public void recreateMovesTheMembersToTheNewGroupAndDeletesTheOld() throws Exception {
        // Registered first, so that code which looks up the authentication context through
        // ComponentAccessor finds this instance.
        ComponentAccessor.register(JiraAuthenticationContext.class, new JiraAuthenticationContext());
        GroupManager groupManager = new GroupManager();

        // recreate returns true on success. The same GroupManager is used for the checks that
        // follow.
        assertTrue(new RecreateGroupService(new CrowdService(), new GroupService(), groupManager)
                .recreate(new GroupToBeRenamed("dev", "team")));

        assertFalse(groupManager.groupExists("dev"));
        // Both former members of dev now belong to team, in the order ann, bob.
        assertEquals(Arrays.asList("ann", "bob"), groupManager.getUsersInGroup("team").stream()
                .map(ApplicationUser::getUsername).collect(Collectors.toList()));
        // The membership of the other group, developers, must be left alone.
        assertEquals(Arrays.asList("ann"), column("SELECT child_name FROM cwd_membership WHERE parent_name = 'developers'"));
    }

    private static Connection connection() throws Exception {
        return DriverManager.getConnection(System.getProperty("jira.db.url"));
    }

    /**
     * Every value of every row the query answers, as text.
     */
    private static List<String> column(String query) throws Exception {
        // Flattens the result row by row into one list, with every column of a row added in order.
        // For example, two rows of three columns give six entries, and SQL NULLs become null
        // entries.
        List<String> values = new ArrayList<>();
        try (Connection conn = connection(); ResultSet rs = conn.createStatement().executeQuery(query)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getString(i));
                }
            }
        }
        return values;
    }
}
