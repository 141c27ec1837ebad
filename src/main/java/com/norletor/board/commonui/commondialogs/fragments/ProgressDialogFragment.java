/*
 * Shows an indeterminate progress bar as the dialog body, tinted one fixed color. newInstance puts
 * the parameters into the fragment through the base class helper, onCreateView inflates the
 * layout, and onViewCreated finds the bar in that layout and recolors its spinning drawable.
 */
package com.norletor.board.commonui.commondialogs.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norletor.board.commonui.R;
import com.norletor.board.commonui.commondialogs.parameters.AlertDialogParameters;

/**
 * A fragment, displaying an indeterminate progress bar
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    public static final String TAG = ProgressDialogFragment.class.getSimpleName();

    /**
     * The parameters are handed to the base class helper only; nothing in this fragment reads them
     * back.
     */
    public static ProgressDialogFragment newInstance(AlertDialogParameters parameters) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        saveDialogParametersToArguments(parameters, fragment);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.commondialogs_progress_dialog_fragment,
                container, false);

        return view;
    }

    /**
     * Change the color of the indeterminate progress bar's drawable
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ProgressBar progressBar = view.findViewById(R.id.commonddialogs_progress_bar);
        // mutate() gives this bar its own drawable state, so the filter does not recolor other
        // views sharing that drawable resource; SRC_IN keeps the drawable's shape and replaces its
        // color.
        progressBar.getIndeterminateDrawable().mutate().setColorFilter(
                getResources().getColor(R.color.commondialogs_water_blue_color),
                PorterDuff.Mode.SRC_IN);
    }
}
