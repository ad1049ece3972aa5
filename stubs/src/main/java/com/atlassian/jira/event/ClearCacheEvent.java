// Stand-in for the host's API.
package com.atlassian.jira.event;

public class ClearCacheEvent {
    public static final ClearCacheEvent INSTANCE = new ClearCacheEvent();
}
