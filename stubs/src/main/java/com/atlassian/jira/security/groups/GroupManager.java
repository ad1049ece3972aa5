// Stand-in for the host's API: groups and memberships, read and written in the database.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.impl.ImmutableGroup;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory.execute;

public class GroupManager {
    public boolean groupExists(String groupName) {
        return getGroup(groupName) != null;
    }

    public Group getGroup(String groupName) {
        // Compares the name exactly, unlike Jira, where group names match whatever their case.
        return execute("SELECT ID FROM cwd_group WHERE group_name = ?", groupName).isEmpty() ? null : new ImmutableGroup(groupName);
    }

    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        List<ApplicationUser> users = new ArrayList<>();
        for (Object[] row : execute("SELECT child_name FROM cwd_membership WHERE parent_name = ? ORDER BY ID", groupName)) {
            users.add(new UserManager().getUserByName((String) row[0]));
        }
        return users;
    }

    public void addUserToGroup(ApplicationUser user, Group group)
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException, OperationFailedException {
        if (!groupExists(group.getName())) {
            throw new GroupNotFoundException(group.getName());
        }
        // Skips the user check, so there is no UserNotFoundException, which Jira gives for an
        // unknown user.
        execute("INSERT INTO cwd_membership (parent_name, child_name) VALUES (?, ?)", group.getName(), user.getUsername());
    }
}
