package com.norletor.enw.whiteboardlite;

/// <summary>
/// To notify single tap gesture events            
/// </summary>
public interface ITapGestureListener
{
    ///Event for single tap gesture listener
    void onSingleTapCanvas(int pointer_id, boolean is_click, float x, float y);
    ///Event for single tap gesture listener
    void onSingleTapAnnotation(int annotation_id, float x, float y);

}
