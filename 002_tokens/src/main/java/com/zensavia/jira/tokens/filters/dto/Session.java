package com.zensavia.jira.tokens.filters.dto;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * The session cookie's name and value, as written after a session login.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Session {
  private final String name;
  private final String value;

  public Session(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
