/*
 * Statement pairs for tables whose stored text embeds group names. The read query returns each
 * row's ID and text, and the write query under the same table key binds the new text first and the
 * ID second.
 */
package com.zensavia.jira.grouprename.sql;

import java.util.HashMap;
import java.util.Map;

public class ReadWriteSQLQueryHolder
{
  public static final Map<String, String> TABLE_READ_QUERY = new HashMap<String, String>()
  {
    {
      put("searchrequest",
          "SELECT ID, reqcontent\n" +
              "  FROM searchrequest"
      );

      put("jiraworkflows",
          "SELECT ID, DESCRIPTOR\n" +
              "  FROM jiraworkflows"
      );

    }
  };

  public static final Map<String, String> TABLE_WRITE_QUERY = new HashMap<String, String>()
  {
    {
      put("searchrequest",
          "UPDATE searchrequest\n" +
              "  SET   reqcontent = ?\n" +
              "  WHERE ID = ?"
      );

      put("jiraworkflows",
          "UPDATE  jiraworkflows\n" +
              "  SET   DESCRIPTOR = ?\n" +
              "  WHERE ID = ?"
      );
    }
  };

}
