/*
 * Jackson serialises the two private final fields directly, since field visibility is ANY and the
 * class has no getters.
 */
package com.zensavia.jira.tokens.filters.dto;

import com.atlassian.jira.bc.security.login.LoginInfo;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Body of the answer to a session login: {"session":{..},"loginInfo":{..}}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AuthInfo {
  private final Session session;
  private final LoginInfo loginInfo;

  public AuthInfo(Session session, LoginInfo loginInfo) {
    this.session = session;
    this.loginInfo = loginInfo;
  }
}
