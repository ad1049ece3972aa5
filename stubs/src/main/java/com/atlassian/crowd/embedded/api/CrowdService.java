// Stand-in for the host's API: adds groups to the first directory of the database.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.security.groups.GroupManager;

import static com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory.execute;

public class CrowdService {
    public void addGroup(Group group) throws OperationNotPermittedException, InvalidGroupException {
        // Matches the name exactly, whereas Crowd compares group names ignoring case.
        if (new GroupManager().groupExists(group.getName())) {
            throw new InvalidGroupException("Group already exists: " + group.getName());
        }
        execute("INSERT INTO cwd_group (group_name, directory_id) SELECT ?, MIN(ID) FROM cwd_directory", group.getName());
    }
}
