// Stand-in for the host's API: reads what the LoginStore recorded.
package com.atlassian.jira.bc.security.login;

import com.atlassian.jira.security.login.LoginStore;

public class LoginService {
    private final LoginStore loginStore;

    public LoginService(LoginStore loginStore) {
        this.loginStore = loginStore;
    }

    public LoginInfo getLoginInfo(String username) {
        return loginStore.getLoginInfo(username);
    }
}
