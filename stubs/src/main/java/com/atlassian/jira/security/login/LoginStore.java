// Stand-in for the host's API: counts each user's logins, in memory.
package com.atlassian.jira.security.login;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginStore {
    private final Map<String, LoginInfo> logins = new ConcurrentHashMap<>();

    public void recordLoginAttempt(ApplicationUser user, boolean authenticated) {
        // Failed attempts are not counted here, unlike Jira, which tracks them too.
        if (authenticated) {
            long now = System.currentTimeMillis();
            logins.merge(user.getUsername(), new LoginInfo(1, now),
                    (last, first) -> new LoginInfo(last.getLoginCount() + 1, now));
        }
    }

    public LoginInfo getLoginInfo(String username) {
        return logins.getOrDefault(username, new LoginInfo(0, null));
    }
}
