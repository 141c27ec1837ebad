/*
 * Describes a two-colour hatch brush. Two packed int colours are converted to float ColorF
 * channels and stored with an int hatch type and a pattern width and height. The three-argument
 * constructor uses a default size, the five-argument one takes a size, and the copy constructor
 * and makeCopy duplicate an existing brush. No method here changes a brush after construction.
 */
package com.norletor.cwbdocumentapi;

import com.norletor.smartgraphictypes.ColorConversion;
import com.norletor.smartgraphictypes.ColorF;

public class PatternBrush implements Brush
{
  //////////
  // Public methods
  //////////
  public PatternBrush(PatternBrush brush)
  {
    _color1 = ColorF.copy(brush._color1);
    _color2 = ColorF.copy(brush._color2);
    _hatchType = brush._hatchType;
    _pattern_width = brush._pattern_width;
    _pattern_height = brush._pattern_height;
  }

  public PatternBrush(int color1, int color2, int hatchType)
  {
    _color1 = ColorConversion.parseColorToFloats(color1);
    _color2 = ColorConversion.parseColorToFloats(color2);
    _hatchType = hatchType;
    // The size is fixed at 64 by 64 here; use the five-argument constructor to choose another
    // size.
    _pattern_width = 64;
    _pattern_height = 64;
  }

  public PatternBrush(int color1, int color2, int hatchType, int patternWidth, int patternHeight)
  {
    _color1 = ColorConversion.parseColorToFloats(color1);
    _color2 = ColorConversion.parseColorToFloats(color2);
    _hatchType = hatchType;
    _pattern_width = patternWidth;
    _pattern_height = patternHeight;
  }

  /**
   * Each channel is returned as the float produced by ColorConversion.parseColorToFloats in the
   * constructors.
   */
  public float color1_Red(){ return _color1.red; }
  public float color1_Green(){ return _color1.green; }
  public float color1_Blue(){ return _color1.blue; }
  public float color1_Alpha(){ return _color1.alpha; }

  public float color2_Red(){ return _color2.red; }
  public float color2_Green(){ return _color2.green; }
  public float color2_Blue(){ return _color2.blue; }
  public float color2_Alpha(){ return _color2.alpha; }

  /**
   * patternType returns the hatch type given at construction.
   */
  public int patternType() { return _hatchType; }
  public int patternWidth() { return _pattern_width; }
  public int patternHeight() { return _pattern_height; }

  /**
   * Goes through the copy constructor, so the copy carries both colours, the hatch type and the
   * size.
   */
  @Override
  public Brush makeCopy(){ return new PatternBrush(this); }

  //////////
  // Private members
  //////////
  ColorF _color1; /** The first color of the hatch pattern */
  ColorF _color2; /** The second color of the hatch pattern */
  int _hatchType; /** The hatch pattern type. */
  /**
   * Pattern size in integer units. It is 64 for each unless set by the five-argument constructor
   * or copied from another brush.
   */
  int _pattern_width;
  int _pattern_height;
}
