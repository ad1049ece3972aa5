// Stand-in for the host's API: the keys stored in globalpermissionentry.PERMISSION.
package com.atlassian.jira.permission;

public enum GlobalPermissionKey {
    ADMINISTER,
    SYSTEM_ADMIN
}
