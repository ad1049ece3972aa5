package com.zensavia.jira.tokens.filters;

import org.apache.commons.lang3.StringUtils;

/**
 * Username and token (or password) from a Basic auth header or the session endpoint's JSON body.
 */
public class UsernameTokenPair {
  private String username;
  private String password;

  @SuppressWarnings("unused")
  private UsernameTokenPair() {
  }

  public UsernameTokenPair(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public boolean notEmpty() {
    return StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password);
  }
}
