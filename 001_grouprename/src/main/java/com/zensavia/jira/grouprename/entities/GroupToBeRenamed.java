/*
 * Carries the old and new name of one rename request and maps them to and from XML through JAXB;
 * swapOldNew builds the reverse request used for rollback.
 */
package com.zensavia.jira.grouprename.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GroupToBeRenamed
{
  // Default value marking a field that was not provided
  public static final String EMPTINESS_PLACEHOLDER = "{SHOULD NOT BE EMPTY}";


  /**
   * A field never set keeps the placeholder rather than null, which containsEmptyField can detect.
   */
  private String oldName = EMPTINESS_PLACEHOLDER;

  private String newName = EMPTINESS_PLACEHOLDER;

  /**
   * No-argument constructor for JAXB unmarshalling, which then fills the names through the
   * setters.
   */
  private GroupToBeRenamed() {}

  public GroupToBeRenamed(final String oldName, final String newName)
  {
    this.oldName = oldName;
    this.newName = newName;
  }

  @XmlElement
  public String getOldName()
  {
    return oldName;
  }

  public void setOldName(final String oldName)
  {
    this.oldName = oldName;
  }

  @XmlElement
  public String getNewName()
  {
    return newName;
  }

  public void setNewName(final String newName)
  {
    this.newName = newName;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("[oldName='").append(oldName).append('\'');
    sb.append(", newName='").append(newName).append('\'');
    sb.append(']');
    return sb.toString();
  }


  /**
   * True when either name still equals the placeholder; null or blank names are not detected here.
   */
  public boolean containsEmptyField()
  {
    return EMPTINESS_PLACEHOLDER.equals(oldName) || EMPTINESS_PLACEHOLDER.equals(newName);
  }

  /**
   * For example ("dev", "qa") gives a new ("qa", "dev"), and the original object is left
   * unchanged.
   */
  public GroupToBeRenamed swapOldNew()
  {
    return new GroupToBeRenamed(newName, oldName);
  }
}
