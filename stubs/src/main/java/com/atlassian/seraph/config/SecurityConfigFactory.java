// Stand-in for the host's API: the host's one authenticator.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;

public class SecurityConfigFactory {
    private static final Authenticator AUTHENTICATOR = new DefaultAuthenticator();

    public static SecurityConfig getInstance() {
        return () -> AUTHENTICATOR;
    }
}
