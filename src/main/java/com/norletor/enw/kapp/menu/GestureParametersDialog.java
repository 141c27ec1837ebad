/*
 * Shows three checkboxes for ink annotations, pinch zoom and the touch-and-hold menu, restored
 * from a "true"/"false" state string in the fragment arguments. On OK, the box states are joined
 * into a new state string and passed to the handler, which must be set before the dialog is shown;
 * the caller reads the new state through getState.
 */
package com.norletor.enw.kapp.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.norletor.enw.kapp.R;

public class GestureParametersDialog extends DialogFragment
{
  /**
   * Argument key for the saved state; the caller uses the same constant to pass it in.
   */
  public static final String BUNDLE_STATE = "BUNDLE_STATE";
  private String _state;
  private Handler _handler;
  private View _theView;
  
  public GestureParametersDialog()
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
    // A missing key gives an empty state, and the boxes then keep their layout defaults.
    _state = getArguments().getString(BUNDLE_STATE, "");
    
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    _theView = getActivity().getLayoutInflater().inflate(R.layout.gesture_parameters_dialog, null);
    
    if (_state.isEmpty() == false)
    {
      String[] parameters = _state.split(";");
      
      // Only a three-part state is applied, and Boolean.parseBoolean reads anything but "true"
      // (ignoring case) as false, so "yes;no;TRUE" checks only the third box.
      if (parameters.length == 3)
      {
        CheckBox enableInkAnnotations = (CheckBox)_theView.findViewById(R.id.enable_tap_to_select);
        CheckBox enablePinchZoom = (CheckBox)_theView.findViewById(R.id.enable_double_tap);
        CheckBox enableTouchAndHoldMenu = (CheckBox)_theView.findViewById(R.id.enable_touch_and_hold_menu);
        
        enableInkAnnotations.setChecked(Boolean.parseBoolean(parameters[0]));
        enablePinchZoom.setChecked(Boolean.parseBoolean(parameters[1]));
        enableTouchAndHoldMenu.setChecked(Boolean.parseBoolean(parameters[2]));
      }
    }
    
    builder.setView(_theView)
    .setTitle("Gesture options")
    // Add action buttons
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        CheckBox enableInkAnnotations = (CheckBox)_theView.findViewById(R.id.enable_tap_to_select);
        CheckBox enablePinchZoom = (CheckBox)_theView.findViewById(R.id.enable_double_tap);
        CheckBox enableTouchAndHoldMenu = (CheckBox)_theView.findViewById(R.id.enable_touch_and_hold_menu);
        
        // Written before the handler runs, in the same order the restore step reads, so the
        // handler can copy it through getState.
        _state = String.format("%s;%s;%s",
                               Boolean.toString(enableInkAnnotations.isChecked()),
                               Boolean.toString(enablePinchZoom.isChecked()),
                               Boolean.toString(enableTouchAndHoldMenu.isChecked()));
 
        _handler.handle(GestureParametersDialog.this,
                        enableInkAnnotations.isChecked(),
                        enablePinchZoom.isChecked(),
                        enableTouchAndHoldMenu.isChecked());
      }
    })
    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Cancel leaves _state as it was loaded and does not call the handler.
        GestureParametersDialog.this.getDialog().cancel();
      }
    });
    
    // Create the AlertDialog object and return it
    return builder.create();
  }
  
  public interface Handler
  {
    public void handle(GestureParametersDialog dialogFragment,
                       boolean enableInkAnnotations,
                       boolean enablePinchZoom,
                       boolean enableTouchAndHoldMenu);
  }
}
