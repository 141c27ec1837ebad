/*
 * Shows a dialog for zoom limits, pan limits and an unbound-workspace flag, and passes the parsed
 * values to a caller-supplied handler. onCreateDialog caches the seven input views as fields and
 * fills them from a semicolon-separated state string in the arguments, if that string has exactly
 * seven parts. On OK, every numeric field is parsed first; only when all of them parse is the
 * state string rebuilt and the handler called. getState exposes that string so the caller can pass
 * it back when it reopens the dialog.
 */
package com.norletor.enw.kapp.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norletor.enw.kapp.R;

public class PanZoomParametersDialog extends DialogFragment {

    public interface Handler {
        /**
         * The order differs from the state string: the handler takes minPanX, minPanY, maxPanX,
         * maxPanY, which matches the stored order.
         */
        void handle(PanZoomParametersDialog dialog, float minZoom, float maxZoom, boolean unboundWorkspace,
                    int minPanX, int minPanY, int maxPanX, int maxPanY);
    }

    /**
     * Arguments key for the state string, laid out as min zoom; max zoom; checkbox; min pan X; min
     * pan Y; max pan X; max pan Y.
     */
    public static final String BUNDLE_STATE = "BUNDLE_STATE";

    /**
     * These are set in onCreateDialog and read directly by the OK listener, so they are valid only
     * after the dialog has been created.
     */
    private EditText minimum_zoom;
    private EditText maximum_zoom;
    private CheckBox unbound_workspace;
    private EditText minimum_pan_x;
    private EditText maximum_pan_x;
    private EditText minimum_pan_y;
    private EditText maximum_pan_y;

    private String _state;
    // Handler to apply the entered values
    private Handler _handler;
    View _theView;

    /**
     * Set up a handler
     */
    public void setHandler(Handler handler) {
        _handler = handler;
    }

    /**
     * Retrieve state
     */
    public String getState() {
        return _state;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        _state = getArguments().getString(PanZoomParametersDialog.BUNDLE_STATE, "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        _theView = inflater.inflate(R.layout.pan_zoom_parameters_dialog, null);
        // The views are looked up once here so the restore step and the OK listener share the same
        // references.
        minimum_zoom = _theView.findViewById(R.id.minimum_zoom);
        maximum_zoom = _theView.findViewById(R.id.maximum_zoom);
        unbound_workspace = _theView.findViewById(R.id.unbound_workspace);
        minimum_pan_x = _theView.findViewById(R.id.minimum_pan_x);
        minimum_pan_y = _theView.findViewById(R.id.minimum_pan_y);
        maximum_pan_x = _theView.findViewById(R.id.maximum_pan_x);
        maximum_pan_y = _theView.findViewById(R.id.maximum_pan_y);
        // Fill in the values
        if (!_state.isEmpty()) {
            String[] vals = _state.split(";");
            // Any other field count, including one caused by trailing empty fields that split
            // drops, leaves the layout defaults unchanged.
            if (vals.length == 7) {
                minimum_zoom.setText(vals[0]);
                maximum_zoom.setText(vals[1]);
                // Boolean.parseBoolean returns true only for "true" in any letter case, so any
                // other text leaves the box unchecked.
                unbound_workspace.setChecked(Boolean.parseBoolean(vals[2]));
                minimum_pan_x.setText(vals[3]);
                minimum_pan_y.setText(vals[4]);
                maximum_pan_x.setText(vals[5]);
                maximum_pan_y.setText(vals[6]);
            }
        }

        builder.setView(_theView)
                // Add action buttons
                .setTitle("Pan and Zoom options")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Parsing throws on empty or non-numeric text; then nothing is saved or
                        // applied. setHandler must have been called before OK is tapped.
                        float minZoom, maxZoom;
                        int minPanX, minPanY, maxPanX, maxPanY;
                        try {
                            // All fields are parsed into locals before anything is stored, so a
                            // bad entry leaves both the state and the handler untouched.
                            minZoom = Float.parseFloat(minimum_zoom.getText().toString());
                            maxZoom = Float.parseFloat(maximum_zoom.getText().toString());
                            minPanX = Integer.parseInt(minimum_pan_x.getText().toString());
                            minPanY = Integer.parseInt(minimum_pan_y.getText().toString());
                            maxPanX = Integer.parseInt(maximum_pan_x.getText().toString());
                            maxPanY = Integer.parseInt(maximum_pan_y.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // Fields are copied exactly as typed, once all of them parse.
                        _state = String.format("%s;%s;%b;%s;%s;%s;%s",
                                minimum_zoom.getText().toString(),
                                maximum_zoom.getText().toString(),
                                unbound_workspace.isChecked(),
                                minimum_pan_x.getText().toString(),
                                minimum_pan_y.getText().toString(),
                                maximum_pan_x.getText().toString(),
                                maximum_pan_y.getText().toString()
                        );
                        // The checkbox is read again here, while the numbers come from the locals
                        // parsed above.
                        _handler.handle(PanZoomParametersDialog.this,
                                minZoom,
                                maxZoom,
                                unbound_workspace.isChecked(),
                                minPanX,
                                minPanY,
                                maxPanX,
                                maxPanY);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling leaves the state unchanged and does not call the handler.
                        PanZoomParametersDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }
}
