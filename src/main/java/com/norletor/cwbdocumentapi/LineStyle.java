package com.norletor.cwbdocumentapi;

/** 
 * LineStyle is used to specify line style information for annotations, including dash style and end caps.
 */
public class LineStyle {
  
  //////////
  // Public methods
  //////////
  
  /**
   * LineStyle constructor - initializes all values to default: Solid lines, no caps.
   */
  public LineStyle() {
    // Defaults are Solid with no cap at either end, so a fresh LineStyle draws a plain line.
    _dash_style = DashStyle.Solid;
    _start_cap = LineCap.None;
    _end_cap = LineCap.None;
  }
  
  /**
   * copy constructor for LineStyle
   * @param line_style - the line style to be copied
   */
  public LineStyle(LineStyle line_style) {
    // Copies field by field; enum constants are single instances, so sharing them needs no deep
    // copy. A null argument throws NullPointerException here.
    _dash_style = line_style._dash_style;
    _start_cap = line_style._start_cap;
    _end_cap = line_style._end_cap;
  }

  /**
   * sets the passed value and returns a reference to the LineStyle object to support the Builder pattern.
   * @param start_cap - LineCap to set as the start cap style.
   * @return self - the instance of LineStyle that was updated, to support the Builder pattern.
   */
  public LineStyle setStartCap( LineCap start_cap ) {
    // Setters store null unchanged, and the getter then returns it. Returning this lets calls
    // chain, e.g. new LineStyle().setStartCap(LineCap.Arrow).setEndCap(LineCap.Arrow).
    _start_cap = start_cap;
    return this;
  }
  
  /**
   * sets the passed value and returns a reference to the LineStyle object to support the Builder pattern.
   * @param end_cap - LineCap to set as the end cap style.
   * @return self - the instance of LineStyle that was updated, to support the Builder pattern.
   */
  public LineStyle setEndCap( LineCap end_cap ) {
    _end_cap = end_cap;
    return this;
  }
  
  /**
   * sets the passed value and returns a reference to the LineStyle object to support the Builder pattern.
   * @param dash_style - DashStyle to set as line style.
   * @return self - the instance of LineStyle that was updated, to support the Builder pattern.
   */
  public LineStyle setDashStyle( DashStyle dash_style ) {
    _dash_style = dash_style;
    return this;
  }
  
  /**
   * accessor for DashStyle
   * @return DashStyle value that specifies the dash style of this line.
   */
  public DashStyle dashStyle() {
    return _dash_style;
  }
  
  /**
   * accessor for Start LineCap
   * @return LineCap value that specifies the start cap style of this line.
   */
  public LineCap startCap() {
    return _start_cap;
  }
  
  /**
   * accessor for End LineCap
   * @return LineCap value that specifies the end cap style of this line.
   */
  public LineCap endCap() {
    return _end_cap;
  }
  
  /** 
   * _start_cap stores and encapsulates the data.
   */
  LineCap _start_cap;
  
  /** 
   * _end_cap stores and encapsulates the data.
   */
  LineCap _end_cap;
  
  /** 
  * _dash_style stores and encapsulates the data.
  */
  DashStyle _dash_style;
}
