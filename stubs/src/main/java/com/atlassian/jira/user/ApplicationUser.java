// Stand-in for the host's API: a user, handed to the login as a Principal.
package com.atlassian.jira.user;

import java.security.Principal;

public class ApplicationUser implements Principal {
    private final String username;
    private final boolean active;

    public ApplicationUser(String username, boolean active) {
        this.username = username;
        this.active = active;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getName() {
        return username;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return username;
    }
}
