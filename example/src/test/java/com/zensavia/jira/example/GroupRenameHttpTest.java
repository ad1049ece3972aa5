/*
 * Calls the group-rename REST endpoints over HTTP on the example server, using Basic credentials
 * for "user" or "admin" through Http.call. All tests share the one server that Http starts. The
 * assertions expect the licence error from check and rename, so no group is actually renamed and
 * the outcome does not depend on the order the tests run in.
 */
package com.zensavia.jira.example;

import com.atlassian.jira.security.groups.GroupManager;
import com.zensavia.jira.grouprename.RenameGroupService;

import java.net.http.HttpResponse;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static com.zensavia.jira.example.Http.call;
import static com.zensavia.jira.example.Http.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GroupRenameHttpTest {
    private static final String BASE = "/rest/grouprename/1.0/";
    private static final String PAIR = "{\"oldName\":\"developers\",\"newName\":\"devs\"}";

    @Test
    public void checkAnswersTheLicenceErrorOrEmptyInput() throws Exception {
        // The check answer carries error, success and the pair it was given, echoed back as
        // groupToBeRenamed.
        JsonNode result = json(call("POST", BASE + "check", "user:user", PAIR));
        assertEquals(RenameGroupService.ERROR_LICENSE, result.get("error").getTextValue());
        assertFalse(result.get("success").getBooleanValue());
        assertEquals("developers", result.get("groupToBeRenamed").get("oldName").getTextValue());

        // A pair of null names is answered with ERROR_EMPTY_OBJECT rather than the licence error.
        result = json(call("POST", BASE + "check", "user:user", "{\"oldName\":null,\"newName\":null}"));
        assertEquals(RenameGroupService.ERROR_EMPTY_OBJECT, result.get("error").getTextValue());
    }

    @Test
    public void checkAllAnswersOneResultEachInOrder() throws Exception {
        // Three pairs produce three results, in the order the pairs were sent.
        JsonNode results = json(call("POST", BASE + "checkAll", "user:user",
                "[" + PAIR + ",{\"oldName\":null,\"newName\":null},{\"oldName\":\"testers\",\"newName\":\"qa\"}]"));
        assertEquals(3, results.size());
        assertEquals(RenameGroupService.ERROR_LICENSE, results.get(0).get("error").getTextValue());
        assertEquals(RenameGroupService.ERROR_EMPTY_OBJECT, results.get(1).get("error").getTextValue());
        // Even the third result echoes its own pair back.
        assertEquals("testers", results.get(2).get("groupToBeRenamed").get("oldName").getTextValue());
    }

    @Test
    public void renameAndRenameAllAreForAdministratorsOnly() throws Exception {
        HttpResponse<String> refused = call("POST", BASE + "rename", "user:user", PAIR);
        // A non-administrator gets 403 from both rename endpoints, and both groups stay exactly as
        // they were.
        assertEquals(403, refused.statusCode());
        assertEquals(403, call("POST", BASE + "renameAll", "user:user", "[" + PAIR + "]").statusCode());
        assertTrue(new GroupManager().groupExists("developers"));
        assertFalse(new GroupManager().groupExists("devs"));

        // The administrator passes the permission check and gets 200, but the answer still reports
        // the licence error.
        HttpResponse<String> renamed = call("POST", BASE + "rename", "admin:admin", PAIR);
        assertEquals(200, renamed.statusCode());
        assertEquals(RenameGroupService.ERROR_LICENSE, json(renamed).get("error").getTextValue());
        JsonNode results = json(call("POST", BASE + "renameAll", "admin:admin", "[" + PAIR + "]"));
        assertEquals(RenameGroupService.ERROR_LICENSE, results.get(0).get("error").getTextValue());
    }
}
