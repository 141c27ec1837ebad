/*
 * Shows a dialog that collects seven numbers for generating spiral ink strokes and passes them to
 * a caller-supplied handler. On creation it reads a semicolon-separated state string from the
 * fragment arguments and, when that string has exactly seven fields, copies them into the text
 * fields. On OK the text is parsed and reformatted into a new state string; if any field fails to
 * parse the listener returns early. Otherwise the handler receives the values. The caller must
 * provide an arguments bundle and call setHandler before OK is tapped, and can keep getState to
 * reopen the dialog with the same inputs.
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
 * Show a dialog to capture the required parameters for spiral ink generation.
 */
public class SpiralInkGenerationParametersDialog extends DialogFragment {

    /**
     * Interface to handle the creation
     */
    public interface Handler {
        /**
         * Integer and float arguments appear in the same order as the seven state fields.
         */
        void generate(SpiralInkGenerationParametersDialog dialog, int inkCount, int inkPerLine,
                      float rotateDegreeStep, float maxRotateDegree, float radiusStep, int initialLeft, int initialTop);
    }

    // Put current entered values to state\string
    private String _state;
    // Handler to generate ink with entered values
    private Handler _handler;
    /**
     * The inflated layout; the OK listener looks its fields up again from this view.
     */
    private View _theView;

    /**
     * Set up a handler
     */
    public void setHandler(Handler handler) {
        // Must be called before OK is tapped, because the OK listener calls the handler without
        // checking for null.
        _handler = handler;
    }

    /**
     * Retrieve state
     */
    public String getState() {
        // Returns the arguments value until OK succeeds, then the newly formatted string; it is
        // null before onCreateDialog runs.
        return _state;
    }

    /**
     * Arguments key for the state string, for example "100;10;5.00;720.00;2.00;0;0" in handler
     * order.
     */
    public static final String BUNDLE_STATE = "SPIRAL_INK_GEN_BUNDLE_STATE";

    @Override
    /**
     * Make a new dialog
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        _state = getArguments().getString(SpiralInkGenerationParametersDialog.BUNDLE_STATE, "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        _theView = inflater.inflate(R.layout.spiral_ink_generation_parameters_dialog, null);
        // Fill in the values
        if (!_state.isEmpty()) {
            String[] vals = _state.split(";");
            // split drops trailing empty strings, so a string with a blank last field has fewer
            // than seven parts and the layout defaults stay.
            if (vals.length == 7) {
                EditText inkCount = (EditText) _theView.findViewById(R.id.ink_count);
                EditText inkPerLine = (EditText) _theView.findViewById(R.id.ink_per_line);
                EditText rotateDegreeStep = (EditText) _theView.findViewById(R.id.rotate_degree_step);
                EditText maxRotateDegree = (EditText) _theView.findViewById(R.id.max_rotate_degree);
                EditText radiusStep = (EditText) _theView.findViewById(R.id.radius_step);
                EditText initialLeft = (EditText) _theView.findViewById(R.id.ink_left_position);
                EditText initialTop = (EditText) _theView.findViewById(R.id.ink_top_position);
                // The indexes follow the order of the format string in the OK listener.
                inkCount.setText(vals[0]);
                inkPerLine.setText(vals[1]);
                rotateDegreeStep.setText(vals[2]);
                maxRotateDegree.setText(vals[3]);
                radiusStep.setText(vals[4]);
                initialLeft.setText(vals[5]);
                initialTop.setText(vals[6]);
            }
        }

        builder.setView(_theView)
                // Add action buttons
                .setTitle("Generate spiral ink strokes")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EditText inkCount = (EditText) _theView.findViewById(R.id.ink_count);
                        EditText inkPerLine = (EditText) _theView.findViewById(R.id.ink_per_line);
                        EditText rotateDegreeStep = (EditText) _theView.findViewById(R.id.rotate_degree_step);
                        EditText maxRotateDegree = (EditText) _theView.findViewById(R.id.max_rotate_degree);
                        EditText radiusStep = (EditText) _theView.findViewById(R.id.radius_step);
                        EditText initialLeft = (EditText) _theView.findViewById(R.id.ink_left_position);
                        EditText initialTop = (EditText) _theView.findViewById(R.id.ink_top_position);
                        try {
                            // Locale.US writes a dot as the decimal separator, so Float.parseFloat
                            // can read the saved text back later. The three float fields keep two
                            // decimals, so a radius step typed as "2" is saved as "2.00".
                            _state = String.format(Locale.US, "%d;%d;%.2f;%.2f;%.2f;%d;%d",
                                    Integer.parseInt(inkCount.getText().toString()),
                                    Integer.parseInt(inkPerLine.getText().toString()),
                                    Float.parseFloat(rotateDegreeStep.getText().toString()),
                                    Float.parseFloat(maxRotateDegree.getText().toString()),
                                    Float.parseFloat(radiusStep.getText().toString()),
                                    Integer.parseInt(initialLeft.getText().toString()),
                                    Integer.parseInt(initialTop.getText().toString())
                            );
                        } catch (NumberFormatException e) {
                            // A field that fails to parse leaves _state at its previous value and
                            // skips the handler.
                            return;
                        }
                        // The handler gets the values parsed again from the text, at full
                        // precision rather than the two-decimal saved form. The same text parsed
                        // above, so this second parse does not fail.
                        _handler.generate(SpiralInkGenerationParametersDialog.this,
                                Integer.parseInt(inkCount.getText().toString()),
                                Integer.parseInt(inkPerLine.getText().toString()),
                                Float.parseFloat(rotateDegreeStep.getText().toString()),
                                Float.parseFloat(maxRotateDegree.getText().toString()),
                                Float.parseFloat(radiusStep.getText().toString()),
                                Integer.parseInt(initialLeft.getText().toString()),
                                Integer.parseInt(initialTop.getText().toString()));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling leaves the state unchanged and does not call the handler.
                        SpiralInkGenerationParametersDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }
}
