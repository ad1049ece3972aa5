// Stand-in for the host's API: logs a user in by putting it in the session.
package com.atlassian.seraph.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultAuthenticator implements Authenticator {
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";

    protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal user) {
        request.getSession().setAttribute(LOGGED_IN_KEY, user);
        return true;
    }
}
