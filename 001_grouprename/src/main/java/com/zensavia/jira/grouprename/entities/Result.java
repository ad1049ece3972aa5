/*
 * Outcome of one rename request, serialized by Jackson straight from its private fields: the
 * request, a success flag and an error message.
 */
package com.zensavia.jira.grouprename.entities;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Result
{
  private String error;
  /**
   * Starts as success, and only a non-null error turns it off.
   */
  private boolean success = true;
  private GroupToBeRenamed groupToBeRenamed;

  public Result() {}

  public Result(final GroupToBeRenamed groupToBeRenamed)
  {
    this.groupToBeRenamed = groupToBeRenamed;
  }

  public String getError()
  {
    return error;
  }

  /**
   * Passing null leaves success unchanged, so clearing the error does not mark a failed result
   * successful; setSuccess sets the flag directly.
   */
  public void setError(final String error)
  {
    if (error != null)
    {
      success = false;
    }
    this.error = error;
  }

  public boolean isSuccess()
  {
    return success;
  }

  public void setSuccess(final boolean success)
  {
    this.success = success;
  }

  public GroupToBeRenamed getGroupToBeRenamed()
  {
    return groupToBeRenamed;
  }

  public void setGroupToBeRenamed(final GroupToBeRenamed groupToBeRenamed)
  {
    this.groupToBeRenamed = groupToBeRenamed;
  }
}
