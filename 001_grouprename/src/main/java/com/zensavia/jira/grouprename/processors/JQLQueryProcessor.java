/*
 * Rewrites membersOf clauses in JQL text so that they name the new group instead of the old one.
 */
package com.zensavia.jira.grouprename.processors;

import com.zensavia.jira.grouprename.entities.GroupToBeRenamed;

public class JQLQueryProcessor extends QueryProcessor
{
  public JQLQueryProcessor(final String table, final String field)
  {
    super(table, field);
  }

  @Override
  public String update(final String value, final GroupToBeRenamed groupToBeRenamed)
  {
    // Text without "membersOf" is returned unchanged, skipping the three replace passes.
    if (!value.contains("membersOf"))
    {
      return value;
    }

    // Covers unquoted, single-quoted and double-quoted forms, e.g. membersOf('dev') becomes
    // membersOf('qa'); matching is exact and case-sensitive, so spaces inside the parentheses
    // prevent a rewrite.
    return value.replace("membersOf(" + groupToBeRenamed.getOldName() + ")", "membersOf(" + groupToBeRenamed.getNewName() + ")")
        .replace("membersOf('" + groupToBeRenamed.getOldName() + "')", "membersOf('" + groupToBeRenamed.getNewName() + "')")
        .replace("membersOf(\"" + groupToBeRenamed.getOldName() + "\")", "membersOf(\"" + groupToBeRenamed.getNewName() + "\")");
  }
}
