// Stand-in for the host's API: a user holds a global permission through a group it belongs to.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import static com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory.execute;

public class GlobalPermissionManager {
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        return user != null && !execute("SELECT p.ID FROM globalpermissionentry p JOIN cwd_membership m ON m.parent_name = p.GROUP_ID"
                + " WHERE p.PERMISSION = ? AND LOWER(m.child_name) = LOWER(?)", permission.name(), user.getUsername()).isEmpty();
    }
}
