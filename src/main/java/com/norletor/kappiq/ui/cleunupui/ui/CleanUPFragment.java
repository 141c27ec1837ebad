/*
 * Shows the confirmation prompt for a manual cleanup: a yes/no modal inflated into the layout,
 * plus an information label and button that fade out to reveal a description of what will be
 * cleaned. Yes hands control to the activity through PositiveButtonCallback, and cancel finishes
 * the activity. Both record an analytics event noting whether the help text was opened and whether
 * the user cancelled. onResume builds the description from the same browser and other-app flags
 * that the presenter checks, so the text matches the steps that will run.
 */
package com.norletor.kappiq.ui.cleunupui.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.ui.R;
import com.norletor.kappiq.ui.TypefaceProvider;
import com.norletor.kappiq.ui.cleunupui.model.CleanUpModel;
import com.norletor.kappiq.ui.common.utils.Utils;

public class CleanUPFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "CleanUPFragment";
    private PositiveButtonCallback callback;
    private TextView informationTextView;
    private TextView descriptionTextView;
    private TextView descriptionHeadTextView;
    private ImageButton informationBtn;
    /**
     * Both animations last 300 ms, and fill-after keeps the end alpha, so faded views stay
     * invisible rather than reappearing.
     */
    Animation fadeIn;
    Animation fadeOut;
    /**
     * Set when the help text is opened and reported in the analytics event as whether help was
     * invoked.
     */
    private boolean isInformationButtonClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(300);
        fadeIn.setFillAfter(true);
        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(300);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the info controls finish fading out, the description and its heading fade
                // in. The faded controls are made unclickable, so they cannot restart the
                // sequence.
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.startAnimation(fadeIn);
                descriptionHeadTextView.setVisibility(View.VISIBLE);
                descriptionHeadTextView.startAnimation(fadeIn);
                informationBtn.setClickable(false);
                informationTextView.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_cleanup, container, false);

        LinearLayout linearLayoutContainer = (LinearLayout)rootView.findViewById(R.id.linear_layout_container);
        // With attachToRoot true, inflate returns linearLayoutContainer itself, so the
        // CENTER_IN_PARENT rule centres that container in its RelativeLayout parent and the button
        // lookups search the container.
        View child = inflater.inflate(R.layout.new_modal_prompt_view, linearLayoutContainer, true);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)child.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        child.setLayoutParams(layoutParams);


        Button yesBtn = (Button)child.findViewById(R.id.prompt_button_yes);
        yesBtn.setText(getResources().getString(R.string.yes));
        yesBtn.setOnClickListener(this);
        Button cancelBtn = (Button)child.findViewById(R.id.prompt_button_cancel);
        cancelBtn.setOnClickListener(this);
        cancelBtn.setText(getResources().getString(R.string.no));
        Button noBtn = (Button)child.findViewById(R.id.prompt_button_no);
        // Only two buttons are used: yes and the cancel button, which is labelled with the "no"
        // string.
        noBtn.setVisibility(View.GONE);
        TextView titleTextView = (TextView)child.findViewById(R.id.prompt_body_text);
        titleTextView.setTypeface(TypefaceProvider.handwriting());
        titleTextView.setTextColor(getResources().getColor(R.color.white));

        titleTextView.setText(R.string.clean_up_dialog_title);

        informationTextView=(TextView)rootView.findViewById(R.id.information_label);
        informationTextView.setOnClickListener(this);
        informationBtn=(ImageButton)rootView.findViewById(R.id.infobtn);
        informationBtn.setOnClickListener(this);
        this.descriptionHeadTextView=(TextView)rootView.findViewById(R.id.description_of_cleanup_head);
        descriptionTextView=(TextView)rootView.findViewById(R.id.description_of_cleanup);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        CleanUpModel model = new CleanUpModel(getActivity());
        StringBuilder builder = new StringBuilder();
        boolean visible = false;
        // Example: browser on with reset enabled and other-app reset off gives part3 plus a
        // newline. If both are off, the info label and button are hidden and the description text
        // is left unchanged.
        if (Utils.isBrowserEnabled(getActivity()) && model.isBrowserResetEnabled()) {
            builder.append(getResources().getString(R.string.clean_app_description_part3));
            builder.append("\n");
            visible = true;
        }
        if (model.isOtherAppResetEnabled()) {
            builder.append(getResources().getString(R.string.clean_app_description_part4));
            visible = true;
        }
        if (visible) {
            String str = builder.toString();
            descriptionTextView.setText(str);
        }
        else {
            informationTextView.setVisibility(TextView.GONE);
            informationBtn.setVisibility(TextView.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "on activity created");
        // The hosting activity must implement PositiveButtonCallback, or this cast throws
        // ClassCastException.
        callback = (PositiveButtonCallback)getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        // The ids are tested in separate ifs, but each view has one id, so any click matches at
        // most one branch.
        if (buttonId == R.id.prompt_button_yes) {
            Log.d(TAG, "Button clicked yes");
            callback.onPositiveButtonClicked();
            // The metric is sent after the callback has started the process fragment, with
            // canceledByUser false.
            sendMetric(false);
        }
        if (buttonId == R.id.prompt_button_cancel) {
            Log.d(TAG, "button clicked cancel");
            sendMetric(true);
            getActivity().finish();
        }
        if (buttonId == R.id.infobtn||buttonId == R.id.information_label) {
            Log.d(TAG, "information label clicked");
            informationTextView.startAnimation(fadeOut);
            informationBtn.startAnimation(fadeOut);
            isInformationButtonClicked = true;
        }
    }

    public interface PositiveButtonCallback {
        void onPositiveButtonClicked();
    }

    /**
     * Sends the cleanup-invoked event with three parameters: how it was invoked (always the manual
     * value here), whether help was opened, and whether the user cancelled.
     */
    private void sendMetric(boolean canceledByUser) {
        MixPanelWrapper.track(getActivity(), R.string.mpevent_cleanup_invoked,
                Pair.create(R.string.mp_param_how, getResources().getString(R.string.mp_param_how_val_manually)),
                Pair.create(R.string.mp_param_help_invoked, isInformationButtonClicked),
                Pair.create(R.string.mp_param_canceled_by_user, canceledByUser));
    }
}
