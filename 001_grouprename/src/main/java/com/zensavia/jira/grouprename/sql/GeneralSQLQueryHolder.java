/*
 * Holds UPDATE statements, keyed by table name, that replace an old group name with a new one in
 * tables that refer to groups. Every statement takes two parameters: the first is bound to the new
 * name and the second to the old. The fixed entries sit in a static map built once, and the
 * constructor adds the board-admin statement with quoting chosen by database type.
 */
package com.zensavia.jira.grouprename.sql;

import java.util.HashMap;
import java.util.Map;

public class GeneralSQLQueryHolder
{
  /**
   * Double-brace initialization creates an anonymous HashMap subclass that is filled once when the
   * class loads.
   */
  private static final Map<String, String> TABLE_QUERY = new HashMap<String, String>()
  {
    {
      put("globalpermissionentry",
          "UPDATE  globalpermissionentry\n" +
              "  SET    GROUP_ID = ?\n" +
              "  WHERE  GROUP_ID = ?"
      );

      // Both parameters are lower-cased, so old name "Dev" matches a stored "dev" and the new name
      // is written in lower case.
      put("licenserolesgroup",
          "UPDATE  licenserolesgroup\n" +
              "  SET    GROUP_ID = LOWER(?)\n" +
              "  WHERE  GROUP_ID = LOWER(?)"
      );

      put("schemepermissions",
          "UPDATE schemepermissions\n" +
              "  SET   perm_parameter = ?\n" +
              "  WHERE perm_parameter = ?\n" +
              "    AND perm_type = 'group'"
      );

      put("sharepermissions",
          "UPDATE  sharepermissions\n" +
              "  SET    PARAM1 = ?\n" +
              "  WHERE  PARAM1 = ?\n" +
              "    AND  sharetype = 'group'"
      );

      put("projectroleactor",
          "UPDATE projectroleactor\n" +
              "  SET   ROLETYPEPARAMETER = ?\n" +
              "  WHERE ROLETYPEPARAMETER = ?\n" +
              "    AND ROLETYPE = 'atlassian-group-role-actor'"
      );

      // Uses LIKE rather than equality for both conditions, and only rows whose preference key
      // matches 'group' change.
      put("gadgetuserpreference",
          "UPDATE gadgetuserpreference\n" +
              "  SET   USERPREFVALUE = ?\n" +
              "  WHERE USERPREFVALUE like ?\n" +
              "    AND USERPREFKEY like 'group'"
      );

      put("filtersubscription",
          "UPDATE filtersubscription\n" +
              "  SET   groupname = ?\n" +
              "  WHERE groupname = ?"
      );

      put("schemeissuesecurities",
          "UPDATE schemeissuesecurities\n" +
              "  SET   sec_parameter = ?\n" +
              "  WHERE sec_parameter = ?\n" +
              "    AND sec_type = 'group'"
      );

      put("notification",
          "UPDATE notification\n" +
              "  SET   notif_parameter = ?\n" +
              "  WHERE notif_parameter = ?\n" +
              "    AND notif_type = 'Group_Dropdown'"
      );

      // The subquery limits the update to group picker and multi group picker custom fields, so
      // string values of other custom fields that equal the old name are left alone.
      put("customfieldvalue",
          "UPDATE customfieldvalue\n" +
              "  SET   STRINGVALUE = ?\n" +
              "  WHERE STRINGVALUE = ?\n" +
              "  AND   CUSTOMFIELD IN\n" +
              "    (SELECT ID FROM customfield\n" +
              "      WHERE CUSTOMFIELDTYPEKEY IN (\n" +
              "        'com.atlassian.jira.plugin.system.customfieldtypes:grouppicker',\n" +
              "        'com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker'\n" +
              "      )\n" +
              "    )"
      );

      put("userpickerfiltergroup",
          "UPDATE userpickerfiltergroup\n" +
              "  SET   groupname = ?\n" +
              "  WHERE groupname = ?"
      );
    }
  };

  /**
   * The map is static and shared by every instance, so each construction overwrites the
   * board-admin entry with the quoting for its own dbType. The comparison ignores case, and a null
   * dbType falls to the last branch.
   */
  public GeneralSQLQueryHolder(final String dbType)
  {
    // The board admins table needs identifier quoting that depends on the database type
    if ("mysql".equalsIgnoreCase(dbType))
    {
      TABLE_QUERY.put("AO_60DB71_BOARDADMINS",
          "UPDATE  AO_60DB71_BOARDADMINS\n" +
              "  SET   `KEY` = ?\n" +
              "  WHERE `KEY` = ?\n" +
              "    AND `TYPE` = 'GROUP'"
      );
    }
    else if ("postgresql".equalsIgnoreCase(dbType))
    {
      // PostgreSQL folds unquoted identifiers to lower case, so the upper-case table and column
      // names are quoted to keep their case.
      TABLE_QUERY.put("AO_60DB71_BOARDADMINS",
          "UPDATE  \"AO_60DB71_BOARDADMINS\"\n" +
              "  SET   \"KEY\" = ?\n" +
              "  WHERE \"KEY\" = ?\n" +
              "    AND \"TYPE\" = 'GROUP'"
      );
    }
    else
    {
      // Other databases get quoted column names but an unquoted table name.
      TABLE_QUERY.put("AO_60DB71_BOARDADMINS",
          "UPDATE  AO_60DB71_BOARDADMINS\n" +
              "  SET   \"KEY\" = ?\n" +
              "  WHERE \"KEY\" = ?\n" +
              "    AND \"TYPE\" = 'GROUP'"
      );
    }
  }

  /**
   * Returns the shared map itself, so a caller that changes it affects every instance.
   */
  public Map<String, String> getQueries()
  {
    return TABLE_QUERY;
  }
}
