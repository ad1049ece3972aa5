/*
 * Checks the API token REST resource, its licence and server-time endpoints and the admin servlet
 * over HTTP, calling through the Http helpers with user:password credentials. All tests share one
 * server and database, so the tests that change state undo it: tokens are removed with DELETE all,
 * and the admin setting is switched back off.
 */
package com.zensavia.jira.example;

import java.net.http.HttpResponse;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static com.zensavia.jira.example.Http.call;
import static com.zensavia.jira.example.Http.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TokensHttpTest {
    private static final String BASE = "/rest/api-tokens/latest/";
    private static final String ADMIN_PAGE = "/plugins/servlet/api-tokens/admin";

    /**
     * The reply carries the password value but no label field; the label shows up as description
     * in the listing.
     */
    private static String createToken(String user, String body) throws Exception {
        JsonNode created = json(call("POST", BASE, user, body));
        assertNull(created.get("label"));
        return created.get("passwordValue").getTextValue();
    }

    @Test
    public void createListAndDeleteTokens() throws Exception {
        // The password value must be 35 characters long; the padded label should be listed
        // trimmed, and expiration 30 should give an expiry later than the creation time.
        assertEquals(35, createToken("user:user", "{\"label\":\" ci \",\"expiration\":30}").length());
        // Expiration 10001 should be listed with no expirationDate, as checked for the second
        // token below.
        createToken("user:user", "{\"label\":\"old\",\"expiration\":10001}");

        JsonNode tokens = json(call("GET", BASE, "user:user", null));
        assertEquals(2, tokens.size());
        assertEquals("ci", tokens.get(0).get("description").getTextValue());
        assertEquals(0, tokens.get(0).get("usageCount").getIntValue());
        assertTrue(tokens.get(0).get("expirationDate").getLongValue() > tokens.get(0).get("created").getLongValue());
        assertNull(tokens.get(1).get("expirationDate"));
        assertFalse(tokens.get(0).has("token") || tokens.get(0).has("index"));
        // Tokens are listed per owner, so the admin sees none.
        assertEquals(0, json(call("GET", BASE, "admin:admin", null)).size());

        String key = tokens.get(0).get("key").getTextValue();
        // Another user's key answers 404 like an unknown key and leaves the token in place for its
        // owner's delete.
        assertEquals(404, call("DELETE", BASE + key, "admin:admin", null).statusCode());
        assertEquals(404, call("DELETE", BASE + "asp_unknown", "user:user", null).statusCode());
        assertEquals(204, call("DELETE", BASE + key, "user:user", null).statusCode());
        assertEquals(1, json(call("GET", BASE, "user:user", null)).size());

        assertEquals(204, call("DELETE", BASE + "all", "user:user", null).statusCode());
        assertEquals(0, json(call("GET", BASE, "user:user", null)).size());
    }

    @Test
    public void licenceAndServerTime() throws Exception {
        // Without a licence the endpoint is expected to answer false.
        assertEquals("false", call("GET", BASE + "license", "user:user", null).body());
        long before = System.currentTimeMillis();
        long serverTime = Long.parseLong(call("GET", BASE + "server-time", "user:user", null).body());
        // The server time must lie between client clock reads taken before and after the call, so
        // both sides need one clock.
        assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());
    }

    @Test
    public void adminPageTogglesTheSettingThatRefusesPasswords() throws Exception {
        String tokenShaped = "user:" + "x".repeat(35);
        assertEquals(403, call("GET", ADMIN_PAGE, "user:user", null).statusCode());
        assertEquals(403, call("POST", ADMIN_PAGE, "user:user", null).statusCode());
        HttpResponse<String> page = call("GET", ADMIN_PAGE, "admin:admin", null);
        assertTrue(page.body(), page.body().contains("License: not valid") && page.body().contains("only): no"));
        // The session is kept because, once the setting is on, even the admin's password gets 403
        // and only this cookie can switch the setting back off.
        String session = page.headers().firstValue("Set-Cookie").get().split(";")[0];
        assertEquals(401, call("GET", BASE, tokenShaped, null).statusCode());

        assertTrue(call("POST", ADMIN_PAGE, "admin:admin", null).body().contains("only): yes"));
        HttpResponse<String> refused = call("GET", BASE, tokenShaped, null);
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains("/jira/secure/ViewProfile.jspa"));
        // With the setting on, the user's real password is refused too.
        assertEquals(403, call("GET", BASE, "user:user", null).statusCode());
        assertEquals(403, call("POST", ADMIN_PAGE, "admin:admin", null).statusCode());

        assertTrue(call("POST", ADMIN_PAGE, null, null, "Cookie", session).body().contains("only): no"));
        assertEquals(200, call("GET", BASE, "user:user", null).statusCode());
        assertEquals(401, call("GET", BASE, tokenShaped, null).statusCode());
    }

    @Test
    public void tokenLoginIsRefusedWithoutALicence() throws Exception {
        String token = createToken("user:user", "{\"label\":\"login\"}");
        // Without a licence the token fails both as a basic-auth password and in the session
        // login.
        assertEquals(401, call("GET", BASE, "user:" + token, null).statusCode());
        assertEquals(401, call("POST", "/rest/auth/1/session", null,
                "{\"username\":\"user\",\"password\":\"" + token + "\"}").statusCode());
        call("DELETE", BASE + "all", "user:user", null);
    }
}
