// Stand-in for the host's API: a user's login count and last login time.
package com.atlassian.jira.bc.security.login;

public class LoginInfo {
    private final long loginCount;
    private final Long lastLoginTime;

    public LoginInfo(long loginCount, Long lastLoginTime) {
        this.loginCount = loginCount;
        this.lastLoginTime = lastLoginTime;
    }

    public long getLoginCount() {
        return loginCount;
    }

    public Long getLastLoginTime() {
        return lastLoginTime;
    }
}
