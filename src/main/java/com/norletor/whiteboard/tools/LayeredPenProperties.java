/*
 * Describes a pen built from a list of layers, where each layer is a solid pen, a pen with a
 * repeating pattern image, or a tiled pattern with its own thickness. The constructor stores the
 * given list itself and getLayers returns that same list, so changes the caller makes to it show
 * through. Pattern data can be replaced later through each pattern layer's setter.
 */
package com.norletor.whiteboard.tools;

import android.graphics.Bitmap;

import com.norletor.cwbdocumentapi.Pen;
import com.norletor.cwbdocumentapi.PenPatternData;
import com.norletor.cwbdocumentapi.TiledPatternData;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stores tool properties for layered pens.
 */
public class LayeredPenProperties extends PenProperties {
    /**
     * Declares no methods, so code reading a layer has to check its concrete class to get at its
     * pen or pattern.
     */
    public interface Layer {
    }

    public static class SolidColorLayer implements Layer {
        Pen _pen;

        public SolidColorLayer(Pen rhs) {
            // Stores a Pen built from the argument rather than the argument itself.
            _pen = new Pen(rhs);
        }

        public Pen getPen() {
            return _pen;
        }
    }

    public static class PatternLayer implements Layer {
        Pen _pen;
        PenPatternData _pattern_data;

        public PatternLayer(Pen pen, UUID id, Bitmap bmp, float repeat) {
            _pen = new Pen(pen);
            // Builds the pattern data from id, bitmap and repeat; setPenPatternData can replace it
            // afterwards.
            _pattern_data = new PenPatternData(id, bmp, repeat);
        }

        public Pen getPen() {
            return _pen;
        }

        public PenPatternData getPenPatternData() {
            return _pattern_data;
        }

        public void setPenPatternData(PenPatternData pattern_data) {
            _pattern_data = pattern_data;
        }
    }

    public static class TiledPatternLayer implements Layer {
        float _thickness;
        TiledPatternData _pattern_data;

        public TiledPatternLayer(float thickness, UUID id, Bitmap bmp) {
            _thickness = thickness;
            _pattern_data = new TiledPatternData(id, bmp);
        }

        public float getThickness() {
            return _thickness;
        }

        public TiledPatternData getTiledPatternData() {
            return _pattern_data;
        }

        public void setTiledPatternData(TiledPatternData pattern_data) {
            _pattern_data = pattern_data;
        }
    }

    ArrayList<Layer> _layers;

    public LayeredPenProperties(ArrayList<Layer> layers) {
        // The base pen fields take PenProperties' no-argument defaults: a black regular pen of
        // thickness 6.
        super();
        _layers = layers;
    }

    public ArrayList<Layer> getLayers() {
        return _layers;
    }
}
