/*
 * Base for content rewriters: the table name selects the read and write SQL from
 * ReadWriteSQLQueryHolder, and each subclass supplies update to transform one stored text value.
 */
package com.zensavia.jira.grouprename.processors;

import com.zensavia.jira.grouprename.entities.GroupToBeRenamed;
import com.zensavia.jira.grouprename.sql.ReadWriteSQLQueryHolder;

public abstract class QueryProcessor
{
  private final String table;
  private final String field;

  public QueryProcessor(final String table, final String field)
  {
    this.table = table;
    this.field = field;
  }

  /**
   * Returns null for a table with no entry in the map.
   */
  public String getReadQuery()
  {
    return ReadWriteSQLQueryHolder.TABLE_READ_QUERY.get(table);
  }

  public String getWriteQuery()
  {
    return ReadWriteSQLQueryHolder.TABLE_WRITE_QUERY.get(table);
  }

  public String getTable()
  {
    return table;
  }

  public abstract String update(String value, GroupToBeRenamed groupToBeRenamed);
}
