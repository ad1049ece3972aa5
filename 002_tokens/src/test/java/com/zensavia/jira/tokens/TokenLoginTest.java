/*
 * Tests token lookup, token expiry and body handling in the token filter, using one in-memory H2
 * database shared by every test in the class. The @BeforeClass step loads the schema, adds user
 * ann and migrates the Token entity. It then builds one TokenDAO and one TokenFilter, which all
 * tests use, so tokens created by one test remain in the table while the others run. The last test
 * drives doFilter with proxy request and response objects and a lambda in place of the rest of the
 * chain.
 */
package com.zensavia.jira.tokens;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.zensavia.jira.tokens.filters.TokenFilter;
import com.zensavia.jira.tokens.persistance.Token;
import com.zensavia.jira.tokens.persistance.TokenDAO;
import com.zensavia.jira.tokens.security.LicenseManager;
import com.zensavia.jira.tokens.security.TokensEncryption;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TokenLoginTest {
    private static TokenDAO tokenDAO;
    private static TokenFilter tokenFilter;

    @BeforeClass
    public static void database() throws Exception {
        // A fixed database name with DB_CLOSE_DELAY=-1 keeps the data between the connections
        // opened by the factory and by ActiveObjects. The property is set before any connection is
        // made.
        System.setProperty("jira.db.url", "jdbc:h2:mem:tokens;DB_CLOSE_DELAY=-1");
        try (Connection conn = new DefaultOfBizConnectionFactory().getConnection()) {
            RunScript.execute(conn, new InputStreamReader(TokenLoginTest.class.getResourceAsStream("/jira-schema.sql")));
            conn.createStatement().execute("INSERT INTO cwd_user VALUES (1, 'ann', 'x', TRUE)");
        }
        ActiveObjects ao = new ActiveObjects();
        // Creates the Token table, which TokenDAO needs before any token can be stored.
        ao.migrate(Token.class);
        tokenDAO = new TokenDAO(ao);
        tokenFilter = new TokenFilter(new UserManager(), tokenDAO, new JiraAuthenticationContext(), null,
                new PluginSettingsFactory(), new LicenseManager(new PluginLicenseManager()));
    }

    @Test
    public void checkTokenFindsTheUsersTokenAlsoWhenTheIndexMisses() {
        // Each test uses a freshly generated plain token. The last argument of createToken is the
        // expiry, and null means none.
        String plain = TokensEncryption.generateToken();
        Token token = tokenDAO.createToken("ci", "ann", plain, null);

        assertEquals(token.getKey(), tokenDAO.checkToken("ann", plain).getKey());
        // The username is matched without regard to case, so "ANN" finds ann's token.
        assertEquals(token.getKey(), tokenDAO.checkToken("ANN", plain).getKey());
        // A token that was never stored, or a real token offered under another user's name, yields
        // null.
        assertNull(tokenDAO.checkToken("ann", TokensEncryption.generateToken()));
        assertNull(tokenDAO.checkToken("bob", plain));
    }

    @Test
    public void anExpiredTokenIsTold() {
        long now = System.currentTimeMillis();
        // An expiry one second in the past counts as expired. One minute ahead does not, and a
        // null expiry never does.
        assertTrue(tokenFilter.isTokenExpired(tokenDAO.createToken("old", "ann", "a", new Date(now - 1000))));
        assertFalse(tokenFilter.isTokenExpired(tokenDAO.createToken("new", "ann", "b", new Date(now + 60000))));
        assertFalse(tokenFilter.isTokenExpired(tokenDAO.createToken("ever", "ann", "c", null)));
    }

    @Test
    public void theSessionBodyStaysReadableDownTheChain() throws Exception {
        String plain = TokensEncryption.generateToken();
        tokenDAO.createToken("session", "ann", plain, null);
        // The JSON shape the session login endpoint reads, with the plain token given as the
        // password.
        String body = "{\"username\":\"ann\",\"password\":\"" + plain + "\"}";
        ByteArrayInputStream bytes = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream in = new ServletInputStream() {
            public boolean isFinished() {
                return bytes.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener readListener) {
            }

            public int read() {
                return bytes.read();
            }
        };
        // The proxy answers only the methods the filter needs here and returns null for every
        // other method.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // The URI lies under the /jira context path at the session login endpoint,
                        // so the filter handles the request as a session login.
                        case "getRequestURI": return "/jira/rest/auth/1/session";
                        case "getContextPath": return "/jira";
                        case "getMethod": return "POST";
                        case "getInputStream": return in;
                        default: return null;
                    }
                });
        AtomicReference<String> seen = new AtomicReference<>();

        // The chain reads the body twice, first as a byte stream and then through getReader. This
        // only works if the filter passes on a request whose body can be read again.
        tokenFilter.doFilter(request, (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> null),
                (req, res) -> seen.set(new Scanner(req.getInputStream(), "UTF-8").nextLine() + req.getReader().readLine()));

        // The body contains no line break, so nextLine and readLine each return all of it; seeing
        // it twice proves both reads got the full body.
        assertEquals(body + body, seen.get());
    }
}
