/*
 * Fades a navigation control and a follow-host button in and out, and slides the button vertically
 * so it sits above the control while the control shows and near the parent's bottom while it is
 * hidden. Each show or hide method returns early if its own animation is already running,
 * otherwise cancels the opposite animation and builds a fresh one. Hide animations end by making
 * their view INVISIBLE, and show methods make the view VISIBLE again. A click or scroll on the
 * control while its hide animation runs reverses it, if the control allows showing. Offsets are
 * defined in dp and converted with the density of the button's display.
 */
package com.norletor.enw.kapp.navigation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

public class NavigationView {

    // Controls to change the visibility status of followHostButton and _navigationControl
    private NavigationControlView _navigationControl;
    private Button _followHostButton;
    private View _parent;

    private AnimatorSet _hideNavigationControlAnimation;
    private AnimatorSet _showNavigationControlAnimation;
    private ObjectAnimator _hideFollowHostButtonAnimation;
    private ObjectAnimator _showFollowHostButtonAnimation;
    /**
     * Durations in milliseconds, as passed to setDuration; hiding fades slower than showing.
     */
    public static long HIDE_DURATION = 1250;
    public static long SHOW_DURATION = 500;
    /**
     * Gap kept between the button and the top edge of the visible navigation control.
     */
    private static float FOLLOW_HOST_V_TRANSLATION_FROM_NAV_CONTROL_IN_DP = 20;
    /**
     * Height of the button above the parent's bottom edge when the navigation control is hidden.
     */
    private static float FOLLOW_HOST_V_TRANSLATION_FROM_BASE_IN_DP = 38;

    // Cstr: Stores controls and initializes
    public NavigationView(NavigationControlView navigationControl, Button followHostButton, View parent)
    {
        _navigationControl = navigationControl;
        _followHostButton = followHostButton;
        _parent = parent;

        // clicking on the navigation control while it is hiding shows it again
        _navigationControl.addPreviewClickedListener(new INavigationControlView.OnCanvasPreviewClickedListener() {
            public void onClick(int canvasPreviewIndex, float x, float y) {
                // show the view
                if(_hideNavigationControlAnimation.isRunning() && _navigationControl.allowToShowNavigationControl()){
                    showNavigationControl(SHOW_DURATION);
                }
            }
        });
        _navigationControl.addPreviewScrolledListener(new INavigationControlView.OnCanvasPreviewScrolledListener() {
            public void onScrolled(int xValue) {
                if(_hideNavigationControlAnimation.isRunning() && _navigationControl.allowToShowNavigationControl()){
                    showNavigationControl(SHOW_DURATION);
                }
            }
        });
        // Starting values only: these animators are never started here, but they give the
        // isRunning checks non-null objects before the first show or hide, which replaces them.
        _hideFollowHostButtonAnimation = ObjectAnimator.ofFloat(_followHostButton, "alpha", 0f,0f);
        _showFollowHostButtonAnimation = ObjectAnimator.ofFloat(_followHostButton, "alpha", 1f,1f);
        _hideNavigationControlAnimation = new AnimatorSet();
        _showNavigationControlAnimation  = new AnimatorSet();
    }

    public INavigationControlView getNavigationControl()
    {
        return _navigationControl;
    }
    public View getFollowHostControl()
    {
        return _followHostButton;
    }

    // Return true if navigation control is visible
    public boolean isNavigationControlVisible()
    {
        return _navigationControl.getVisibility() == View.VISIBLE;
    }

    public void showFollowHostButton()
    {
        // Returns early so repeated calls do not restart a fade-in that is already running.
        if(_showFollowHostButtonAnimation.isRunning())
            return;

        if(_hideFollowHostButtonAnimation.isRunning())
            _hideFollowHostButtonAnimation.cancel();

        //set the initial translation prior to animating upward.
        float verticalTranslation = calculateFollowHostVerticalTranslationInPixels();
        _followHostButton.setTranslationY(verticalTranslation);
        // Must come after the cancel above, because cancelling also delivers onAnimationEnd, whose
        // listener sets the button INVISIBLE.
        _followHostButton.setVisibility(View.VISIBLE);
        // With a single value the fade runs from the button's current alpha, so an interrupted
        // fade-out resumes smoothly to 1.
        _showFollowHostButtonAnimation = ObjectAnimator.ofFloat(_followHostButton, "alpha", 1f);
        // set the duration for the animation, this value will override the default settings
        _showFollowHostButtonAnimation.setDuration(SHOW_DURATION);
        _showFollowHostButtonAnimation.start();
    }


    public void hideFollowHostButton()
    {
        if(_hideFollowHostButtonAnimation.isRunning())
            return;
        if(_showFollowHostButtonAnimation.isRunning())
            _showFollowHostButtonAnimation.cancel();

        // fade out
        _hideFollowHostButtonAnimation = ObjectAnimator.ofFloat(_followHostButton, "alpha", 0f);
        // set the duration for the animation, this value will override the default settings
        _hideFollowHostButtonAnimation.setDuration(HIDE_DURATION);
        _hideFollowHostButtonAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs both when the fade completes and when showFollowHostButton cancels it; that
                // method sets VISIBLE afterwards.
                _followHostButton.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        _hideFollowHostButtonAnimation.start();

        }


    public void showNavigationControl(long duration)
    {
        if(_showNavigationControlAnimation.isRunning())
            return;

        if(_hideNavigationControlAnimation.isRunning())
            _hideNavigationControlAnimation.cancel();

        // Set after cancelling the hide, since its end listener makes the control INVISIBLE even
        // on cancel.
        _navigationControl.setVisibility(View.VISIBLE);


        // animation: fade in and recenter
        _showNavigationControlAnimation  = new AnimatorSet();
        ObjectAnimator navigationControlAnimation =
                ObjectAnimator.ofFloat(_navigationControl, "alpha", _navigationControl.getAlpha(), 1f);
        navigationControlAnimation.setDuration(duration);

        // The button is only moved when it is showing; a hidden button keeps its translation until
        // showFollowHostButton sets one.
        if (_followHostButton.getVisibility() == View.VISIBLE)
        {
            float verticalTranslation = calculateVerticalTranslationFromNavigationControlInPixels();
            ObjectAnimator followHostControlAnimation =
                    ObjectAnimator.ofFloat(_followHostButton, "translationY", verticalTranslation);
            followHostControlAnimation.setDuration(duration);
            _showNavigationControlAnimation.play(navigationControlAnimation).with(followHostControlAnimation);
        } else
        {
            _showNavigationControlAnimation.play(navigationControlAnimation);
        }

        _showNavigationControlAnimation.start();
    }

    public void hideNavigationControl(long duration)
    {
        if(_hideNavigationControlAnimation.isRunning())
            return;

        if(_showNavigationControlAnimation.isRunning())
            _showNavigationControlAnimation.cancel();

        // animation: fade out
        // animation: recenter
        _hideNavigationControlAnimation = new AnimatorSet();
        ObjectAnimator navigationControlAnimation =
                ObjectAnimator.ofFloat(_navigationControl, "alpha", _navigationControl.getAlpha(), 0f);
        navigationControlAnimation.setDuration(duration);

        if (_followHostButton.getVisibility() == View.VISIBLE)
        {
            float verticalTranslation = calculateVerticalTranslationFromBaseInPixels();
            ObjectAnimator followHostControlAnimation =
                    ObjectAnimator.ofFloat(_followHostButton, "translationY", verticalTranslation);
            followHostControlAnimation.setDuration(duration);
            _hideNavigationControlAnimation.play(navigationControlAnimation).with(followHostControlAnimation);
        } else
        {
            _hideNavigationControlAnimation.play(navigationControlAnimation);
        }
        _hideNavigationControlAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs when showNavigationControl cancels this set, before that method sets
                // VISIBLE again.
                _navigationControl.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        _hideNavigationControlAnimation.start();
        }

    /// calculates the vertical translation when it is needed.
    private float calculateFollowHostVerticalTranslationInPixels()
    {
        // A control that is still VISIBLE but fading out counts as hidden, so the button heads for
        // the base offset it is moving to.
        if ((_navigationControl.getVisibility() == View.VISIBLE) &&
                (!_hideNavigationControlAnimation.isRunning()))
        {
            return calculateVerticalTranslationFromNavigationControlInPixels();
        } else
        {
            return calculateVerticalTranslationFromBaseInPixels();
        }
    }

    // if user has navigation control up / visible / animating in,
    // the host button must be moved above it so it is not hidden
    private float calculateVerticalTranslationFromNavigationControlInPixels()
    {
        // Worked example: parent height 1000 px, control top at y 800 and density 2 give a
        // distance of 200 px, plus 40 px for 20 dp, so the translation is -240 px.
        float distanceFromBaseInPixels = _parent.getHeight() - _navigationControl.getY();
        return -1 * (distanceFromBaseInPixels + dpToPixels(FOLLOW_HOST_V_TRANSLATION_FROM_NAV_CONTROL_IN_DP));
    }

    // if user has navigation control retracted / hidden / animating out,
    // simply translate slightly to show
    private float calculateVerticalTranslationFromBaseInPixels()
    {
        // Negative because translationY moves upward when negative; at density 2 this gives -76
        // px.
        return -1 * dpToPixels(FOLLOW_HOST_V_TRANSLATION_FROM_BASE_IN_DP);
    }

    // converts value from DP to pixels
    private float dpToPixels(float dp)
    {
        // get the screen's density scale
        DisplayMetrics metrics = new DisplayMetrics();
        // The button must be attached to a window here, since getDisplay returns null otherwise;
        // the real metrics' density is the dp-to-pixel factor.
        _followHostButton.getDisplay().getRealMetrics(metrics);
        return metrics.density * dp;
    }
}
