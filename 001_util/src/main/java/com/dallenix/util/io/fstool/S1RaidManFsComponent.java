/*
 * Pairs a group list string with a size, both held in public mutable fields.
 */
package com.dallenix.util.io.fstool;

public class S1RaidManFsComponent
{
  public String groupListStr;
  public long size;

  public S1RaidManFsComponent(String g, long s)
  {
    groupListStr = g;
    size = s;
  }
}
