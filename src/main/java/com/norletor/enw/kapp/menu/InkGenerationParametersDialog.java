/*
 * Shows a dialog that collects seven numbers for generating vertical ink strokes and passes them
 * to a caller-supplied handler. On creation it reads a semicolon-separated state string from the
 * fragment arguments and, if it has exactly seven fields, pre-fills the text fields with it. When
 * OK is tapped, the entered text is parsed, reformatted into a new state string, and passed as
 * numbers to the handler. The caller must supply an arguments bundle and call setHandler before
 * the user can tap OK. Passing getState back as the argument the next time reopens the dialog with
 * the same values.
 */
package com.norletor.enw.kapp.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.norletor.enw.kapp.R;

import java.util.Locale;

/**
 * Show a dialog to capture the required parameters for verticals ink generation.
 */
public class InkGenerationParametersDialog extends DialogFragment {

    /**
     * Interface to handle the creation
     */
    public interface Handler {
        /**
         * The arguments come in the same order as the fields of the state string, and each is
         * parsed from the matching text field.
         */
        void generate(InkGenerationParametersDialog dialog, int inkCount, int ptsPerStroke, int inkPerLine,
                      float rotation, float scale, int initialLeft, int initialTop);
    }

    // Put current entered values to state\string
    private String _state;
    // Handler to generate ink with entered values
    private Handler _handler;
    /**
     * The layout inflated in onCreateDialog; the OK listener looks its text fields up again when
     * it runs.
     */
    private View _theView;

    /**
     * Set up a handler
     */
    public void setHandler(Handler handler) {
        // Must be called before OK is tapped, because the OK listener calls the handler without a
        // null check.
        _handler = handler;
    }

    /**
     * Retrieve state
     */
    public String getState() {
        // Returns the string read from the arguments until OK succeeds, then the newly formatted
        // one; it is null if onCreateDialog has not run yet.
        return _state;
    }

    /**
     * Arguments key for the state string, which holds seven fields separated by semicolons in
     * handler order, for example "10;20;5;0.00;1.00;0;0".
     */
    public static final String BUNDLE_STATE = "INK_GEN_BUNDLE_STATE";

    @Override
    /**
     * Make a new dialog
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        _state = getArguments().getString(InkGenerationParametersDialog.BUNDLE_STATE, "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        _theView = inflater.inflate(R.layout.ink_generation_parameters_dialog, null);
        // Fill in the values
        if (!_state.isEmpty()) {
            // split drops trailing empty strings, so "1;2;3;4;5;6;" gives six parts and no field
            // is filled.
            String[] vals = _state.split(";");
            // Any other field count leaves the layout's own defaults in place.
            if (vals.length == 7) {
                EditText inkCount = (EditText) _theView.findViewById(R.id.ink_count);
                EditText ptsPerStroke = (EditText) _theView.findViewById(R.id.points_per_stroke);
                EditText inkPerLine = (EditText) _theView.findViewById(R.id.ink_per_line);
                EditText rotation = (EditText) _theView.findViewById(R.id.rotation);
                EditText scale = (EditText) _theView.findViewById(R.id.scale);
                EditText initialLeft = (EditText) _theView.findViewById(R.id.ink_left_position);
                EditText initialTop = (EditText) _theView.findViewById(R.id.ink_top_position);
                // The indexes match the field order written by the format string in the OK
                // listener.
                inkCount.setText(vals[0]);
                ptsPerStroke.setText(vals[1]);
                inkPerLine.setText(vals[2]);
                rotation.setText(vals[3]);
                scale.setText(vals[4]);
                initialLeft.setText(vals[5]);
                initialTop.setText(vals[6]);
            }
        }

        builder.setView(_theView)
                // Add action buttons
                .setTitle("Generate vertical ink strokes")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EditText inkCount = (EditText) _theView.findViewById(R.id.ink_count);
                        EditText ptsPerStroke = (EditText) _theView.findViewById(R.id.points_per_stroke);
                        EditText inkPerLine = (EditText) _theView.findViewById(R.id.ink_per_line);
                        EditText rotation = (EditText) _theView.findViewById(R.id.rotation);
                        EditText scale = (EditText) _theView.findViewById(R.id.scale);
                        EditText initialLeft = (EditText) _theView.findViewById(R.id.ink_left_position);
                        EditText initialTop = (EditText) _theView.findViewById(R.id.ink_top_position);
                        try {
                        // Locale.US keeps the decimal separator a dot, which Float.parseFloat
                        // needs when this string is restored later. Floats are kept to two
                        // decimals, so a rotation typed as "1.5" is saved as "1.50".
                        _state = String.format(Locale.US, "%d;%d;%d;%.2f;%.2f;%d;%d",
                                Integer.parseInt(inkCount.getText().toString()),
                                Integer.parseInt(ptsPerStroke.getText().toString()),
                                Integer.parseInt(inkPerLine.getText().toString()),
                                Float.parseFloat(rotation.getText().toString()),
                                Float.parseFloat(scale.getText().toString()),
                                Integer.parseInt(initialLeft.getText().toString()),
                                Integer.parseInt(initialTop.getText().toString())
                        );
                        // The handler gets the values parsed again from the text, at full float
                        // precision rather than the rounded saved form. It is reached only if all
                        // seven fields parsed above.
                        _handler.generate(InkGenerationParametersDialog.this,
                                Integer.parseInt(inkCount.getText().toString()),
                                Integer.parseInt(ptsPerStroke.getText().toString()),
                                Integer.parseInt(inkPerLine.getText().toString()),
                                Float.parseFloat(rotation.getText().toString()),
                                Float.parseFloat(scale.getText().toString()),
                                Integer.parseInt(initialLeft.getText().toString()),
                                Integer.parseInt(initialTop.getText().toString()));
                        } catch (NumberFormatException e) {
                            // Keep the previous state; the handler is not called.
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling leaves the state unchanged and does not call the handler.
                        InkGenerationParametersDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }
}
