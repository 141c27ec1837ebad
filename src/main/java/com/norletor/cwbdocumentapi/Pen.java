package com.norletor.cwbdocumentapi;

import com.norletor.smartgraphictypes.ColorConversion;
import com.norletor.smartgraphictypes.ColorF;

/** 
 * Pen identifies the color and the width of a line.
 */
public class Pen
{
  //////////
  // Public methods
  //////////
  public Pen(Pen pen_to_copy)
  {
    _cf = ColorF.copy(pen_to_copy._cf);
    _width = pen_to_copy._width;
  }

  public Pen(int pen_color,
             float pen_width)
  {
    // The packed int color is converted once to float components, which red() through alpha()
    // return.
    _cf = ColorConversion.parseColorToFloats(pen_color);
    _width = pen_width;
  }

  public float red(){ return _cf.red; }
  public float green(){ return _cf.green; }
  public float blue(){ return _cf.blue; }
  public float alpha(){ return _cf.alpha; }

  public Pen setColor(int pen_color)
  {
    _cf = ColorConversion.parseColorToFloats(pen_color);
    return this;
  }
  
  /**
   * Setters return this so calls chain. Width is not range-checked, and setColor replaces the
   * whole ColorF.
   */
  public Pen setWidth(float pen_width)
  {
    _width = pen_width;
    return this;
  }

  public float width(){ return _width; }

  //////////
  // Private members
  //////////
  ColorF _cf;   /** The ColorF defining the RGB and Alpha values for the pen */
  float _width; /** The width of the pen */
}
