// Stand-in for the host's API: directories, their allowed operations and groups, read from the database.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableGroup;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.group.Group;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import static com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory.execute;

public class DirectoryManager {
    public List<Directory> findAllDirectories() {
        List<Directory> directories = new ArrayList<>();
        for (Object[] row : execute("SELECT ID, directory_name FROM cwd_directory ORDER BY ID")) {
            Set<OperationType> operations = EnumSet.noneOf(OperationType.class);
            for (Object[] operation : execute("SELECT operation_type FROM cwd_directory_operation WHERE directory_id = ?", row[0])) {
                operations.add(OperationType.valueOf((String) operation[0]));
            }
            directories.add(new Directory((Long) row[0], (String) row[1], operations));
        }
        return directories;
    }

    public Group findGroupByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException {
        // An unknown directory ID also gives GroupNotFoundException here, never the
        // DirectoryNotFoundException Crowd throws for it.
        if (execute("SELECT ID FROM cwd_group WHERE directory_id = ? AND group_name = ?", directoryId, groupName).isEmpty()) {
            throw new GroupNotFoundException(groupName);
        }
        return new ImmutableGroup(groupName);
    }
}
