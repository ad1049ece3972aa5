// Stand-in for the host's API.
package com.atlassian.seraph.auth;

public interface Authenticator {
}
