package com.norletor.cwbdocumentapi;

import com.norletor.smartgraphictypes.ColorConversion;
import com.norletor.smartgraphictypes.ColorF;

/**
 * Single-color brush; the packed int color is converted to float components once, at construction.
 */
public class SolidBrush implements Brush
{
  //////////
  // Public methods
  //////////
  public SolidBrush(SolidBrush brush_to_copy)
  {
    // Copy constructor, used by makeCopy().
    _cf = ColorF.copy(brush_to_copy._cf);
  }

  public SolidBrush(int pen_color)
  {
    _cf = ColorConversion.parseColorToFloats(pen_color);
  }

  public float red(){ return _cf.red; }
  public float green(){ return _cf.green; }
  public float blue(){ return _cf.blue; }
  public float alpha(){ return _cf.alpha; }

  @Override
  public Brush makeCopy(){ return new SolidBrush(this); }

  //////////
  // Private members
  //////////
  ColorF _cf; /** The ColorF defining the RGB and Alpha values for the brush */
}
