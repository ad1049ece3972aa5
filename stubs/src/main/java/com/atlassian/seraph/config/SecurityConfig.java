// Stand-in for the host's API.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;

public interface SecurityConfig {
    Authenticator getAuthenticator();
}
