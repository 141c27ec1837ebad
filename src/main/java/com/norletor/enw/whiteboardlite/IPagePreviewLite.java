/*
 * Renders a stroke history into a directly accessible bitmap asynchronously, each call returning a
 * Future<Boolean>. GenerationParameters bundles the canvas rectangle with optional background
 * image properties. The two shorter overloads are conveniences, one for the whole content and one
 * for a given canvas rectangle.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.RectF;

import java.util.concurrent.Future;

public interface IPagePreviewLite
{
    class GenerationParameters
    {
        /**
         * Leaves both the canvas rectangle and the background image properties null.
         */
        public GenerationParameters() {}

        /**
         * Sets no background image properties, so generation uses only the canvas rectangle.
         */
        public GenerationParameters(RectF canvas_rect)
        {
            _canvas_rect = canvas_rect;
            _background_image_properties = null;
        }

        public GenerationParameters(RectF                     canvas_rect,
                                    BackgroundImageProperties background_image_properties)
        {
            _canvas_rect                 = canvas_rect;
            _background_image_properties = background_image_properties;
        }

        /**
         * Package-private getters, so only code in this package can read the parameters back.
         */
        RectF                     getCavasRect                () { return _canvas_rect;                 }
        BackgroundImageProperties getBackgroundImageProperties() { return _background_image_properties; }

        private RectF                     _canvas_rect                 = null;
        private BackgroundImageProperties _background_image_properties = null;
    }

    Future<Boolean> generateCanvasImage(IStrokeHistory          stroke_history,
                                        GenerationParameters    generation_parameters,
                                        IDirectAccessBitmap     target_bitmap);

    // Convenience method for generating content in its entirety
    Future<Boolean> generateCanvasImage(IStrokeHistory            stroke_history,
                                        IDirectAccessBitmap       target_bitmap);

    // Convenience method for generating content within the given canvas rect
    Future<Boolean> generateCanvasImage(IStrokeHistory            stroke_history,
                                        RectF                     canvas_rect,
                                        IDirectAccessBitmap       target_bitmap);
}
