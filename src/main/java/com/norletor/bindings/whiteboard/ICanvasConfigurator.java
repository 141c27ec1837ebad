/*
 * Declares canvas setup operations for bounds, bounds animation and colors, zooming and panning,
 * and pan momentum. Every method returns a Future, so a caller that needs a setting applied before
 * its next step must wait on the returned Future.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.norletor.bindings.cwbdocument.Animation.EasingFunctionID;

import java.util.concurrent.Future;

public interface ICanvasConfigurator
{
	/**
	 * The duration here is a long, while the two pan-restricting methods take their post-bounds
	 * duration as a float.
	 */
	Future<Void> setPostBoundsAnimationParam(EasingFunctionID postBoundsAnimationEasingFunctionId,
											long postBoundsAnimationDuration,
											float postBoundsAnimationVelocity);
											
	/**
	 * Takes the image width and height separately from the Bitmap that carries the pixels.
	 */
	Future<Void> setAttentionPointerImageAttributes(int ImageWidth, int ImageHeight, Bitmap ImagePixelBytes);
											
	Future<Void> centerCanvasOnAnchorPoint(PointF scaledAnchorPoint);
												
	Future<Void> setBoundsZoomedOutVertMargin(float topScreensMargin,
											float bottomScreensMargin);
	
	Future<Void> zoomAndPanToFitBounds();
								
	Future<Void> setBounds(RectF bounds);
	
	Future<Void> setExtendableBounds(RectF bounds, RectF maxExtendableBounds);

	Future<Void> setBoundsAnimationDuration(long boundsAnimationDuration);
	
	/**
	 * Takes the maximum duration as a float, unlike the long taken by setBoundsAnimationDuration,
	 * and also takes an int color.
	 */
	Future<Void> setBoundsAnimationProperties(float maximumDuration, int animationToRGBAColor);
	
	Future<Void> setBoundsAnimationType(EasingFunctionID boundsAnimationEasingFunctionId);
	
	Future<Void> zoomAndPanToFit(CanvasFittingType viewportFittingMode);

	Future<Void> setBoundsCornerQuality(float cornerCurveRadius, int cornerCurveSegments);
											
	/**
	 * Takes a single float zoom value, while zoomAndPanToFit instead takes a CanvasFittingType.
	 */
	Future<Void> zoomToAbsoluteZoom( float scaledAbsoluteZoom );

	Future<Void> setBoundsVisible(boolean isBoundsVisible);

	Future<Void> setBoundsOutsideBackgroundColor(int RGBAColor1, int RGBAColor2, int GradientSizeInPixels);

	/**
	 * Takes the same two int colors and gradient size as setBoundsOutsideBackgroundColor.
	 */
	Future<Void> setBoundsOutsideBackgroundColorWhenAnimationIsActive(int RGBAColor1, int RGBAColor2, int GradientSizeInPixels);
	
	Future<Void> setMomentumFrictionCoefficient(float momentumFrictionCoefficient);

	Future<Void> setMomentumPastPanBoundariesEnabled(boolean afterPanBoundariesMomentumEnabled);

	Future<Void> setMomentumPastPanBoundariesDistance(float afterPanBoundariesMomentumDistanceFactor);

	Future<Void> setMomentumPastPanBoundariesMaxSpeed(float afterPanBoundariesMaxVelocity);

	Future<Void> removeExtendableLowerBoundsLimits(boolean isReferenceCoordinateGlobal);

	/**
	 * Takes the same four parameters, in the same order, as restrictToHorizontalPanOnly.
	 */
	Future<Void> restrictToVerticalPanOnly(boolean afterPanBoundariesMomentumEnabled,
                                           float postBoundsAnimationDuration,
                                           float postBoundsAnimationVelocity,
                                           float afterPanBoundariesMomentumDistanceFactorInPixels);

	Future<Void> restrictToHorizontalPanOnly(boolean afterPanBoundariesMomentumEnabled,
                                             float postBoundsAnimationDuration,
                                             float postBoundsAnimationVelocity,
                                             float afterPanBoundariesMomentumDistanceFactorInPixels);
}
