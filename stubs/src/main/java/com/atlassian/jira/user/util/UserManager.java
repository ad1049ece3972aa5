// Stand-in for the host's API: users read from the database; names match whatever their case.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import static com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory.execute;

public class UserManager {
    public ApplicationUser getUserByName(String userName) {
        List<Object[]> rows = execute("SELECT user_name, active FROM cwd_user WHERE LOWER(user_name) = LOWER(?)", userName);
        return rows.isEmpty() ? null : new ApplicationUser((String) rows.get(0)[0], (Boolean) rows.get(0)[1]);
    }
}
