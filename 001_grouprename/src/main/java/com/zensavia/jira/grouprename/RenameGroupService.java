/*
 * Validates and performs group renames. Each request is checked by checkForErrors, and only
 * requests with no error are renamed in the database through RenameGroupDB and then recreated
 * through RecreateGroupService. If recreation fails, the database rename is reversed by renaming
 * the new name back to the old one. Results come back in input order, one per request, each
 * holding the first error found or success. A cache-clear event is published after each request is
 * handled.
 */
package com.zensavia.jira.grouprename;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.zensavia.jira.grouprename.entities.GroupToBeRenamed;
import com.zensavia.jira.grouprename.entities.Result;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class RenameGroupService
{

  private static final Logger log = LoggerFactory.getLogger(RenameGroupService.class);

  /**
   * An old name is refused only when it equals one of these strings exactly, since List.contains
   * compares with equals and is case-sensitive.
   */
  public static final List<String> SYSTEM_GROUPS =
      Arrays.asList("jira-administrators",
          "jira-core-users",
          "jira-software-users",
          "jira-servicedesk-users",
          "system-administrators",
          "confluence-administrators",
          "confluence-users",
          "crowd-administrators");

  /**
   * Each message is stored as the error of a Result, and storing a non-null error also marks that
   * Result as failed.
   */
  public static final String ERROR_LICENSE = "Invalid plugin license. Please check the license for 'Rename Group in Jira' plugin";
  public static final String ERROR_EMPTY_OBJECT = "Input data should not be empty";
  public static final String ERROR_EMPTY_OLD_NAME = "Old name should not be empty";
  public static final String ERROR_EMPTY_NEW_NAME = "New name should not be empty";
  public static final String ERROR_LONG_NEW_NAME = "New name should be less then 255 symbols";
  public static final String ERROR_OLD_NAME_NOT_EXIST = "Old name is not exist";
  public static final String ERROR_DIRECTORY_READ_ONLY = "Directory containing the group does not allow to UPDATE_GROUP";
  public static final String ERROR_NEW_NAME_EXIST = "New name is already present";
  public static final String ERROR_SYSTEM_GROUP = "Rename system groups is forbidden";

  @ComponentImport
  private final PluginLicenseManager pluginLicenseManager;
  @ComponentImport
  private final GroupManager groupManager;
  @ComponentImport
  private final DirectoryManager directoryManager;
  @ComponentImport
  private final EventPublisher eventPublisher;

  private final RenameGroupDB db;
  private final RecreateGroupService recreateService;

  @Inject
  public RenameGroupService(
      final PluginLicenseManager pluginLicenseManager,
      final GroupManager groupManager,
      final DirectoryManager directoryManager,
      final EventPublisher eventPublisher,
      final RenameGroupDB db,
      final RecreateGroupService recreateService)
  {
    this.pluginLicenseManager = pluginLicenseManager;
    this.groupManager = groupManager;
    this.directoryManager = directoryManager;
    this.eventPublisher = eventPublisher;
    this.db = db;
    this.recreateService = recreateService;
  }

  /**
   * Returns one Result per candidate in the same order, so output index i answers input index i; a
   * null list throws NullPointerException.
   */
  public List<Result> bulkCheckForErrors(final List<GroupToBeRenamed> renameCandidates)
  {
    List<Result> results = new LinkedList<>();

    for (GroupToBeRenamed renameCandidate : renameCandidates)
    {
      results.add(checkForErrors(renameCandidate));
    }

    return results;
  }

  /**
   * The checks run in a fixed order and stop at the first failure, so each Result holds at most
   * one error, and later checks such as the directory lookups are skipped once an earlier one
   * fails.
   */
  public Result checkForErrors(final GroupToBeRenamed renameCandidate)
  {
    Result result = new Result(renameCandidate);

    // A candidate with only one null name passes here and is caught below by the empty-name
    // checks.
    if (renameCandidate == null || (renameCandidate.getOldName() == null && renameCandidate.getNewName() == null))
    {
      result.setError(ERROR_EMPTY_OBJECT);
      return result;
    }

    if (!validLicense())
    {
      result.setError(ERROR_LICENSE);
    }
    else if (empty(renameCandidate.getOldName()))
    {
      result.setError(ERROR_EMPTY_OLD_NAME);
    }
    else if (empty(renameCandidate.getNewName()))
    {
      result.setError(ERROR_EMPTY_NEW_NAME);
    }
    else if (renameCandidate.getNewName().length() > 255)
    {
      result.setError(ERROR_LONG_NEW_NAME);
    }
    else if (!groupManager.groupExists(renameCandidate.getOldName()))
    {
      result.setError(ERROR_OLD_NAME_NOT_EXIST);
    }
    else if (hasDirectoriesWithWriteRestrictions(renameCandidate.getOldName()))
    {
      result.setError(ERROR_DIRECTORY_READ_ONLY);
    }
    else if (SYSTEM_GROUPS.contains(renameCandidate.getOldName()))
    {
      result.setError(ERROR_SYSTEM_GROUP);
    }
    else if (groupManager.groupExists(renameCandidate.getNewName()))
    {
      result.setError(ERROR_NEW_NAME_EXIST);
    }
    return result;
  }

  /**
   * The whole batch is validated first, then each valid entry is renamed; a failure on one entry
   * does not stop the others.
   */
  public List<Result> bulkRename(final List<GroupToBeRenamed> renames)
  {
    List<Result> results = bulkCheckForErrors(renames);

    for (Result result : results)
    {
      if (result.isSuccess())
      {
        String dbError = db.renameInCore(result.getGroupToBeRenamed());
        // A null return leaves the result successful, because setError records failure only for a
        // non-null message; any non-null string marks it failed and skips recreation.
        result.setError(dbError);
        if (result.isSuccess())
        {
          boolean recreateResult = recreateService.recreate(result.getGroupToBeRenamed());
          if (!recreateResult)
          {
            // Roll back the core rename when the group cannot be recreated
            db.renameInCore(result.getGroupToBeRenamed().swapOldNew());
            // The error string returned by the reverse rename is not read; the result carries this
            // message in its place.
            result.setError("Cannot recreate group. Please check logs");
          }
        }
      }
      // Published once per result, including results that failed validation, so a batch of three
      // requests publishes three events.
      eventPublisher.publish(ClearCacheEvent.INSTANCE);
    }

    return results;
  }

  /**
   * Single-request form of bulkRename; get(0) always exists because validation adds one Result per
   * input.
   */
  public Result rename(final GroupToBeRenamed groupToBeRenamed)
  {
    List<Result> results = bulkRename(Collections.singletonList(groupToBeRenamed));
    return results.get(0);
  }

  /**
   * Whitespace-only names such as "  " count as empty.
   */
  private boolean empty(final String s)
  {
    return (s == null || s.trim().isEmpty());
  }

  /**
   * Counts the directories in which the group is found and returns true only when there are two or
   * more; a failed lookup is logged and counted as absent.
   */
  private boolean hasDuplicates(final String oldName)
  {
    int duplicates = 0;
    for (final Directory d : directoryManager.findAllDirectories())
    {
      try
      {
        final Group group = directoryManager.findGroupByName(d.getId(), oldName);
        if (group != null)
        {
          duplicates++;
        }
      }
      catch (final GroupNotFoundException ignored) {}
      catch (final DirectoryNotFoundException | OperationFailedException e)
      {
        log.error("Unknown error while searching for group in directories. Directory ID [" + d.getId() + "] Directory name [" + d.getName() + "]; Group was looking for [" + oldName + "]", e);
      }
    }
    return duplicates > 1;
  }

  /**
   * Returns true as soon as one directory holding the group lacks UPDATE_GROUP. Directories where
   * the group is missing or the lookup fails are skipped, so the answer rests only on directories
   * that answered.
   */
  private boolean hasDirectoriesWithWriteRestrictions(final String oldName)
  {
    for (final Directory d : directoryManager.findAllDirectories())
    {
      try
      {
        final Group group = directoryManager.findGroupByName(d.getId(), oldName);
        if (group != null)
        {
          boolean allowed = d.getAllowedOperations().contains(OperationType.UPDATE_GROUP);
          if (!allowed)
          {
            return true;
          }
        }
      }
      catch (final GroupNotFoundException e)
      {
        // The guard avoids building the argument array when trace logging is off.
        if (log.isTraceEnabled())
        {
          log.trace("Group not found exception. GroupName [{}], directoryId [{}], directoryName [{}]", new Object[] {oldName, d.getId(), d.getName()});
        }
      }
      catch (final DirectoryNotFoundException | OperationFailedException e)
      {
        log.error("Unknown error while searching for group in directories. Directory ID [" + d.getId() +
            "] Directory name [" + d.getName() + "]; Group was looking for [" + oldName + "]", e);
      }
    }
    return false;
  }

  /**
   * Valid only when a license is present and carries no error, so a missing license counts as
   * invalid.
   */
  private boolean validLicense()
  {
    boolean licenseValidity = false;
    if (pluginLicenseManager.getLicense().isDefined() && !pluginLicenseManager.getLicense().get().getError().isDefined())
    {
      licenseValidity = true;
    }
    return licenseValidity;
  }

}
