// Stand-in for the host's API: the user logged in for the request on this thread.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public class JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }
}
