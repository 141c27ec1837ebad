/*
 * Describes a pen made of an ordered list of layers, where each layer is a solid color, a scaled
 * pattern or a tiled pattern. The list is stored as passed and returned as is, so changes the
 * caller makes through either reference show up here.
 */
package com.norletor.bindings.whiteboard.tools;

import android.graphics.Bitmap;

import com.norletor.bindings.cwbdocument.Pen;
import com.norletor.cwbdocumentapi.PenPatternData;
import com.norletor.bindings.cwbdocument.TiledPatternData;

import java.util.ArrayList;
import java.util.UUID;

public class LayeredPenProperties extends PenProperties
{

    ArrayList<Layer> _layers;

    public LayeredPenProperties(ArrayList<Layer> layers)
    {
        _layers = layers;
    }

    public ArrayList<Layer> getLayers()
    {
        return _layers;
    }

    // Layered Pen layers
    public interface Layer {

    }

    /**
     * Layer has no methods, so code reading getLayers must check the concrete class; this one
     * wraps a new Pen built from the given one.
     */
    public static class SolidColorLayer implements Layer {
        Pen _pen;
        public SolidColorLayer(Pen pen) { _pen = new Pen(pen); }
        public Pen getPen(){ return _pen; }
    }

    public static class PatternLayer implements Layer {
        PenPatternData _pattern_data;
        Pen _pen;
        /**
         * Builds a new Pen from the argument and a PenPatternData from the id, bitmap and scale;
         * the setter later replaces the pattern data whole.
         */
        public PatternLayer(Pen pen, UUID pattern_id, Bitmap pattern_bitmap, float pattern_scale)
        {
            _pen = new Pen(pen);
            _pattern_data = new PenPatternData(pattern_id, pattern_bitmap, pattern_scale);
        }
        public Pen getPen(){ return _pen; }
        public PenPatternData getPenPatternData(){ return _pattern_data; }
        public void setPenPatternData(PenPatternData data) { _pattern_data = data; }
    }

    public static class TiledPatternLayer implements Layer {
        TiledPatternData _pattern_data;
        float _thickness;

        /**
         * Unlike the other layers, this one keeps only a thickness and no Pen.
         */
        public TiledPatternLayer(float thickness, UUID pattern_id, Bitmap pattern_bitmap)
        {
            _thickness = thickness; 
            _pattern_data = new TiledPatternData(pattern_id, pattern_bitmap);
        }

        public float getThickness(){ return _thickness; }
        public TiledPatternData getTiledPatternData(){ return _pattern_data; }
        public void setTiledPatternData(TiledPatternData data){ _pattern_data = data; }
    }
}
