package com.norletor.cwbdocumentapi;

/** 
 * LineCap defines the enumeration values used to specify a cap shape for a pen, (e.g., a line)
 */
public enum LineCap {
  /** 
   * Line will be drawn with no special start or end caps.
   */
  None(0),
  
  /** 
   * Line will be drawn with a square cap at the start or end.  
   * The top of the square will be parallel to the angle of the line.
   */
  Square(1),
  
  /** 
   * Line will be drawn with a circular cap.
   */
  Circle(2),
  
  /** 
   * Line will be drawn with a diamond-shaped cap.
   */
  Diamond(3),
  
  /** 
   * Line will be drawn with an arrow (open-triangle) cap.
   */
  Arrow(4);
  
  //////////
  // Private members
  //////////
  /** 
   * LineCap stores and encapsulates an integer value for each instance 
   */
  int v;

  /** 
   * Constructor for LineCap enum.
   */
  LineCap(int arrow_head_type) {
    // v holds the explicit value given to each constant, not its ordinal, so reordering or
    // inserting constants leaves existing values unchanged.
    v = arrow_head_type;
  }
}
