/*
 * Sets the resolved user on JiraAuthenticationContext only for the duration of the chain call and
 * clears it in finally. A thread reused for the next request therefore starts with no user, even
 * if the chain threw. Basic credentials are examined only when the session holds no user yet.
 */
package com.zensavia.jira.example;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.seraph.auth.DefaultAuthenticator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.mindrot.jbcrypt.BCrypt;

import static com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory.execute;

/**
 * The host's own password login (stand-in): the session's user, else HTTP Basic checked against the
 * user's stored password, whose user the session then keeps. A wrong password, or an anonymous call
 * to /rest/, answers 401.
 */
public class LoginFilter implements Filter {
    private final UserManager userManager;
    private final JiraAuthenticationContext authenticationContext;

    public LoginFilter(UserManager userManager, JiraAuthenticationContext authenticationContext) {
        this.userManager = userManager;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        // getSession(false) avoids creating a session just to look for a user.
        HttpSession session = request.getSession(false);
        ApplicationUser user = session == null ? null : (ApplicationUser) session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
        String header = request.getHeader("Authorization");
        // The scheme name "Basic " is compared case-insensitively over its 6 characters.
        if (user == null && header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            // Splits at the first colon only, so a password may itself contain colons: "ann:a:b"
            // gives ann and a:b. A header with no colon yields one part and is answered with 401.
            // Malformed Base64 makes the decoder throw.
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            // The user is looked up only after the password has matched.
            user = credentials.length == 2 && passwordMatches(credentials[0], credentials[1]) ? userManager.getUserByName(credentials[0]) : null;
            if (user == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // getSession() creates the session if needed, so later requests that carry the session
            // cookie skip the Basic check.
            request.getSession().setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, user);
        }
        // Anonymous requests are let through everywhere except under the context's /rest/ path.
        if (user == null && request.getRequestURI().startsWith(request.getContextPath() + "/rest/")) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        authenticationContext.setLoggedInUser(user);
        try {
            chain.doFilter(req, res);
        } finally {
            authenticationContext.setLoggedInUser(null);
        }
    }

    private boolean passwordMatches(String username, String password) {
        // Matches the name case-insensitively and only among active users. If several rows match,
        // the first row's credential is checked.
        List<Object[]> rows = execute("SELECT credential FROM cwd_user WHERE LOWER(user_name) = LOWER(?) AND active", username);
        // The stored credential is treated as a bcrypt hash, and checkpw hashes the given password
        // with that hash's salt before comparing.
        return !rows.isEmpty() && BCrypt.checkpw(password, (String) rows.get(0)[0]);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
