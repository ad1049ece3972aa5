package com.zensavia.jira.grouprename;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.zensavia.jira.grouprename.entities.GroupToBeRenamed;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API for add-on
 * Checks and changes group name
 */
@Path("/")
public class RenameGroupAPI {
    private static final Logger log = LoggerFactory.getLogger(RenameGroupAPI.class);

    @ComponentImport
    private final GlobalPermissionManager globalPermissionManager;
    private final RenameGroupService renameGroupService;

    @Inject
    public RenameGroupAPI(
                          GlobalPermissionManager globalPermissionManager,
                          RenameGroupService renameGroupService) {
        this.globalPermissionManager = globalPermissionManager;
        this.renameGroupService = renameGroupService;
    }

    /**
     * A validation of the group for renaming. Which could have restrictions.
     *
     * @param renameCandidate A couple candidates for group-renaming
     * @return Response with status 200 and the check result as payload.
     */
    @POST
    @Path("check")
    @Produces({MediaType.APPLICATION_JSON})
    public Response check(GroupToBeRenamed renameCandidate) {
        // The user lookup is done only when trace logging is on. The check endpoints do not test
        // ADMINISTER; only rename and renameAll do.
        if (log.isTraceEnabled()) {
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            log.trace("User [{}] check group name [{}]", loggedInUser.getUsername(), renameCandidate);
        }

        // The body is whatever checkForErrors returns; the status is 200 even when errors are
        // reported.
        return Response.ok().entity(renameGroupService.checkForErrors(renameCandidate)).build();
    }

    /**
     * A validation of the group lists for renaming. Which could have restrictions.
     *
     * @param renameCandidates A couple candidates for group-renaming
     * @return Response with status 200 and the check results as payload.
     */
    @POST
    @Path("checkAll")
    @Produces({MediaType.APPLICATION_JSON})
    public Response checkAll(List<GroupToBeRenamed> renameCandidates) {
        if (log.isTraceEnabled()) {
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            log.trace("User [{}] check group names [{}]", loggedInUser.getUsername(), pairsToString(renameCandidates));
        }

        // The whole list is checked in one call to bulkCheckForErrors.
        return Response.ok().entity(renameGroupService.bulkCheckForErrors(renameCandidates)).build();
    }

    /**
     * Renames the group
     *
     * @param groupToBeRenamed A couple candidates for group-renaming
     * @return Response with status 200 and the rename result as payload.
     * 403 if the current user doesn't have ADMINISTER access.
     */
    @POST
    @Path("rename")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response rename(GroupToBeRenamed groupToBeRenamed) {
        final ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Permission is tested before any change, so a non-admin caller gets 403 with an empty
        // body and nothing is renamed.
        boolean admin = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser);
        if (!admin) {
            log.warn("User [{}] tries to rename group (old name [{}], new name [{}]), but has no Administrator access", loggedInUser.getUsername(), groupToBeRenamed.getOldName(), groupToBeRenamed.getNewName());
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        log.info("User [{}] rename group. Old name [{}], new name [{}]", loggedInUser.getUsername(), groupToBeRenamed.getOldName(), groupToBeRenamed.getNewName());
        // Status is 200 whatever the outcome; success or failure travels in the payload from the
        // rename service.
        return Response.ok().entity(renameGroupService.rename(groupToBeRenamed)).build();
    }

    /**
     * Renames the multiple groups
     *
     * @param groupsToBeRenamed A couple candidates for group-renaming
     * @return Response with status 200 and the rename results as payload.
     * 403 if the current user doesn't have ADMINISTER access.
     */
    @POST
    @Path("renameAll")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response renameAll(List<GroupToBeRenamed> groupsToBeRenamed) {
        final ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        boolean admin = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser);
        // Same gate as rename. The whole list is refused if the caller is not an administrator, so
        // nothing is partly applied.
        if (!admin) {
            log.warn("User [{}] tries to rename group ({}), but has no Administrator access", loggedInUser.getUsername(), pairsToString(groupsToBeRenamed));
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        log.info("User [{}] rename groups ({})", loggedInUser.getUsername(), pairsToString(groupsToBeRenamed));
        // The list goes to bulkRename as received; order and repeated pairs pass through
        // unchanged.
        return Response.ok().entity(renameGroupService.bulkRename(groupsToBeRenamed)).build();
    }

    /**
     * Joins each pair's toString with commas for logging; an empty list gives an empty string.
     */
    private String pairsToString(List<GroupToBeRenamed> groupsToBeRenamed) {
        return groupsToBeRenamed.stream()
                .map(GroupToBeRenamed::toString)
                .collect(Collectors.joining(","));
    }
}
