package com.zensavia.jira.grouprename.processors;

import com.zensavia.jira.grouprename.entities.GroupToBeRenamed;

public class WorkflowQueryProcessor extends QueryProcessor
{
  public WorkflowQueryProcessor(final String table, final String field)
  {
    super(table, field);
  }

  /**
   * Rewrites the group where it stands as the whole text of an element of the descriptor's XML,
   * e.g. {@code <arg name="group">name</arg>}. Matching is exact and case-sensitive; other text is
   * left alone.
   */
  @Override
  public String update(final String value, final GroupToBeRenamed groupToBeRenamed)
  {
    return value.replace(">" + groupToBeRenamed.getOldName() + "</", ">" + groupToBeRenamed.getNewName() + "</");
  }
}
