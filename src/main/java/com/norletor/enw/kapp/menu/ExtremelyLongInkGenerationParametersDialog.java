/*
 * Shows a five-field form for the start position, point count, point spacing and maximum height of
 * one very long generated stroke, prefilled from a semicolon-separated state string in the
 * fragment arguments. When OK is pressed, all five fields are parsed as integers, written back as
 * the new state, and passed to the handler, which must be set before the dialog is shown. The
 * caller reads the updated state through getState.
 */
package com.norletor.enw.kapp.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norletor.enw.kapp.R;

public class ExtremelyLongInkGenerationParametersDialog extends DialogFragment
{
  /**
   * Argument key under which the caller stores the previous state string.
   */
  public static final String BUNDLE_STATE = "LONG_INK_GEN_BUNDLE_STATE";
  private String _state;
  private Handler _handler;
  private View _theView;
  
  public ExtremelyLongInkGenerationParametersDialog()
  {
    
  }
  
  public void setHandler(Handler handler)
  {
    _handler = handler;
  }
  
  public String getState()
  {
    return _state;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Reloaded each time the dialog is created; a missing key gives an empty state, so the fields
    // keep their layout values.
    _state = getArguments().getString(BUNDLE_STATE, "");
    
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    _theView = getActivity().getLayoutInflater().inflate(R.layout.extreme_long_ink_generation_parameters_dialog,  null);
    
    if (_state.isEmpty() == false)
    {
      String[] parameters = _state.split(";");
      
      // Only a state with exactly five parts fills the fields, in the order left, top, points,
      // spacing, height; any other count leaves them as laid out.
      if (parameters.length == 5)
      {
        EditText inkLeftPixels = (EditText)_theView.findViewById(R.id.ink_left_position);
        EditText inkTopPixels = (EditText)_theView.findViewById(R.id.ink_top_position);
        EditText pointsPerStroke = (EditText)_theView.findViewById(R.id.points_per_stroke);
        EditText stepPixels = (EditText)_theView.findViewById(R.id.ink_spacing);
        EditText maxStrokeHeight = (EditText)_theView.findViewById(R.id.max_height);
        
        inkLeftPixels.setText(parameters[0]);
        inkTopPixels.setText(parameters[1]);
        pointsPerStroke.setText(parameters[2]);
        stepPixels.setText(parameters[3]);
        maxStrokeHeight.setText(parameters[4]);
      }
    }
    
    builder.setView(_theView)
    .setTitle("Generate very long ink strokes")
    // Add action buttons
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        EditText inkLeftPixels = (EditText)_theView.findViewById(R.id.ink_left_position);
        EditText inkTopPixels = (EditText)_theView.findViewById(R.id.ink_top_position);
        EditText pointsPerStroke = (EditText)_theView.findViewById(R.id.points_per_stroke);
        EditText stepPixels = (EditText)_theView.findViewById(R.id.ink_spacing);
        EditText maxStrokeHeight = (EditText)_theView.findViewById(R.id.max_height);
        
        try {
        // Written before the handler runs so the handler can read it back; for example 100, 200,
        // 5000, 2 and 300 give "100;200;5000;2;300".
        _state = String.format("%d;%d;%d;%d;%d",
                               Integer.parseInt(inkLeftPixels.getText().toString()),
                              Integer.parseInt(inkTopPixels.getText().toString()),
                              Integer.parseInt(pointsPerStroke.getText().toString()),
                              Integer.parseInt(stepPixels.getText().toString()),
                              Integer.parseInt(maxStrokeHeight.getText().toString()));
        
        // The fields are parsed again for the handler, and the points-per-stroke field becomes its
        // pointCount argument.
        _handler.generate(ExtremelyLongInkGenerationParametersDialog.this,
                          Integer.parseInt(inkLeftPixels.getText().toString()),
                          Integer.parseInt(inkTopPixels.getText().toString()),
                          Integer.parseInt(pointsPerStroke.getText().toString()),
                          Integer.parseInt(stepPixels.getText().toString()),
                          Integer.parseInt(maxStrokeHeight.getText().toString()));
        } catch (NumberFormatException e) {
          // Invalid input is rejected; _state stays as loaded and the handler is not called.
        }
      }
    })
    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        ExtremelyLongInkGenerationParametersDialog.this.getDialog().cancel();
      }
    });
    
    // Create the AlertDialog object and return it
    return builder.create();
  }
  
  /**
   * Called only when OK is pressed and all five fields parse as integers.
   */
  public interface Handler
  {
    public void generate(ExtremelyLongInkGenerationParametersDialog dialogFragment,
                         int x,
                         int y,
                         int pointCount,
                         int stepPixels,
                         int maxStrokeHeight);
  }
}
