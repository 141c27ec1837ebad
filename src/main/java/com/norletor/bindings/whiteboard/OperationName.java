/*
 * Integer codes for operations on whiteboard content, with Unknown at -1 and the rest numbered 0
 * to 15 without gaps.
 */
package com.norletor.bindings.whiteboard;

public class OperationName {
  /**
   * Lies outside the 0 to 15 range used by the other codes.
   */
  public static final int Unknown = -1;
  public static final int Delete = 0;
  public static final int Cut = 1;
  public static final int Copy = 2;
  public static final int Paste = 3;
  public static final int Clone = 4;
  public static final int Group = 5;
  public static final int Ungroup = 6;
  public static final int Lock = 7;
  public static final int Unlock = 8;
  public static final int Expand = 9;
  public static final int Link = 10;
  public static final int Resize = 11;
  public static final int Rotate = 12;
  public static final int RecognizeText = 13;
  public static final int EditText = 14;
  public static final int DropDownMenu = 15;
}
