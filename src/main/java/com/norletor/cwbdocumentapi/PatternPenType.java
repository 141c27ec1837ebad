package com.norletor.cwbdocumentapi;

/** 
 * PatternPenType is used to specify the type of pattern painting to use when drawing with a pattern type pen and brush
 */
public enum PatternPenType{
  Crayon(0),               /**< Crayon pattern */
  Paintbrush(1),           /**< Paintbrush pattern */
  RadialGradient(2),       /**< Radial gradient pattern */
  Custom(3);               /**< A custom pattern. */
  
  //////////
  // Private methods/functions
  //////////
  PatternPenType(int my_value){
    // v keeps the explicit value, so reordering constants leaves each v unchanged.
    v = my_value;
  }
  
  int v;
}
