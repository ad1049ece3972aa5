/*
 * Renames a group by building a replacement: recreate snapshots the old group's members, creates
 * an empty group under the new name through the Crowd service, deletes the old group through
 * Jira's group service with the new name as swap target, then adds the snapshotted members. The
 * order matters, since members must be read before the delete and the new group must exist before
 * the delete names it.
 */
package com.zensavia.jira.grouprename;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.impl.ImmutableGroup;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.zensavia.jira.grouprename.entities.GroupToBeRenamed;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class RecreateGroupService {
    private static final Logger log = LoggerFactory.getLogger(RecreateGroupService.class);
    @ComponentImport
    private final CrowdService crowdService;
    @ComponentImport
    private final GroupService groupService;
    @ComponentImport
    private final GroupManager groupManager;

    @Inject
    public RecreateGroupService(
            CrowdService crowdService,
            GroupService groupService,
            GroupManager groupManager) {
        this.crowdService = crowdService;
        this.groupService = groupService;
        this.groupManager = groupManager;
    }

    public boolean recreate(GroupToBeRenamed groupToBeRenamed) {
        // Members are read now because the old group is already deleted by the time they are
        // copied.
        Collection<ApplicationUser> users = groupManager.getUsersInGroup(groupToBeRenamed.getOldName());

        boolean success = createNewGroup(groupToBeRenamed.getNewName());
        if (success) {
            // Runs only if creation worked; if this returns false, the new empty group created
            // just before stays in place and no users are copied.
            success = deleteAndSwapOldGroup(groupToBeRenamed.getOldName(), groupToBeRenamed.getNewName());
            if (success) {
                // The group is looked up again by name, so a null here reaches copyUsers, which
                // only logs and copies nothing while recreate still returns true.
                Group newGroup = groupManager.getGroup(groupToBeRenamed.getNewName());
                copyUsers(users, newGroup);
            }
        }

        return success;
    }

    private void copyUsers(Collection<ApplicationUser> users, Group group) {
        if (group != null) {
            for (ApplicationUser user : users) {
                try {
                    // Each user is added separately and a failure is only printed, so one failing
                    // user neither stops the loop nor changes the result of recreate.
                    groupManager.addUserToGroup(user, group);
                } catch (GroupNotFoundException | UserNotFoundException | OperationNotPermittedException | OperationFailedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            log.error("Cannot copy users to the group cause it's not exist");
        }
    }

    private boolean createNewGroup(String newGroupName) {
        log.debug("Create new group [" + newGroupName + "]");

        try {
            crowdService.addGroup(new ImmutableGroup(newGroupName));
            return true;
        } catch (OperationNotPermittedException | InvalidGroupException | com.atlassian.crowd.exception.runtime.OperationFailedException e) {
            log.error("Error occurred adding group : " + newGroupName, e);
            return false;
        }
    }

    private boolean deleteAndSwapOldGroup(String oldName, String newName) {
        log.debug("Swap group from [" + oldName + "] to [" + newName + "]");
        JiraAuthenticationContext context = ComponentAccessor.getJiraAuthenticationContext();
        ApplicationUser user = context.getLoggedInUser();
        JiraServiceContext jsc = new JiraServiceContextImpl(user);

        // The delete runs as the logged-in user with newName as the swap group for both validation
        // and delete; failed validation skips the delete and returns false.
        if (groupService.validateDelete(jsc, oldName, newName)) {
            return groupService.delete(jsc, oldName, newName);
        } else {
            log.error("Cannot validate group swapping from [" + oldName + "] to [" + newName + "]");
            return false;
        }
    }
}
