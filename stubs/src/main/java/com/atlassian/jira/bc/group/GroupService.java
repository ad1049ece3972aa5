// Stand-in for the host's API: deletes a group and its memberships; the swap group must exist.
package com.atlassian.jira.bc.group;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.security.groups.GroupManager;

import static com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory.execute;

public class GroupService {
    public boolean validateDelete(JiraServiceContext context, String groupName, String swapGroup) {
        GroupManager groupManager = new GroupManager();
        return !groupName.equals(swapGroup) && groupManager.groupExists(groupName) && groupManager.groupExists(swapGroup);
    }

    /**
     * Ignores swapGroup; Jira moves the group's comment and worklog restrictions onto it.
     */
    public boolean delete(JiraServiceContext context, String groupName, String swapGroup) {
        execute("DELETE FROM cwd_membership WHERE parent_name = ?", groupName);
        execute("DELETE FROM cwd_group WHERE group_name = ?", groupName);
        return true;
    }
}
