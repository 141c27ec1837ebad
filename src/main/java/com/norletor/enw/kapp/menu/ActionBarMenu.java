/*
 * Inflates the main options menu and routes each selected item to a whiteboard action. These
 * actions switch the touch or hardware pen tools, clear ink, save and load test snapshots,
 * broadcast touch recording and playback intents, move the workspace view, and open parameter
 * dialogs. The constructor wraps the whiteboard's remote ink service in one integrator bridge,
 * which both the snapshot generator and the snapshot processor use. Each parameter dialog receives
 * its last saved state string through its arguments Bundle. Its handler hands back a new state,
 * which this class keeps for the next opening, and sends the chosen values either to the settings
 * sink or to a workspace test probe.
 */
package com.norletor.enw.kapp.menu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norletor.boardtoolid.PreferredToolColorIndex;
import com.norletor.boardtoolid.ToolID;
import com.norletor.boardtoolid.ToolType;
import com.norletor.enw.kapp.MainActivity;
import com.norletor.enw.kapp.R;
import com.norletor.enw.kapp.menu.snapshots.KappWirelessProtocolMessageGenerator;
import com.norletor.enw.kapp.menu.snapshots.KappWirelessProtocolMessageProcessor;
import com.norletor.enw.whiteboardlite.IAsyncWorkspaceLite;
import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;
import com.norletor.enw.whiteboardlite.KappProtocolIntegratorBridge;
import com.norletor.enw.whiteboardlite.WorkspaceView;
import com.norletor.enw.whiteboardlite.settings.IApplySettings;
import com.norletor.kappiq.ui.IUIPresenter;
import com.norletor.whiteboard.tools.EraserProperties;
import com.norletor.whiteboard.tools.PenProperties;

public class ActionBarMenu
{
  private MainActivity _activity;
  private static final String TAG = ActionBarMenu.class.getSimpleName();
  private WorkspaceView _workspaceView;
  private IUIPresenter _uiPresenter;
  private IApplySettings _settings;
  private IProfilingCountersEnabler _profilingCountersEnabler;
  private IWhiteboardLite _whiteboard;
  private IKappProtocolIntegrator _kappProtocolIntegrator;
  private KappWirelessProtocolMessageProcessor _kappMessageProcessor;
  private KappWirelessProtocolMessageGenerator _kappMessageGenerator;
  /**
   * Each dialog state string outlives the dialog that produced it, so reopening a dialog shows the
   * last accepted values; an empty string means nothing has been accepted yet.
   */
  private String _gestureParametersDialogState = "";
  private String _panZoomParametersDialogState = "";
  private String _inkGenerationParametersDialogState = "";
  private String _spiralInkGenerationParametersDialogState = "";
  private String _extremelyLongInkGenerationParametersDialogState = "";
  /**
   * Thickness for the pens chosen through the touch tool items; the hardware pen items pass their
   * own, much smaller values to setPenProps.
   */
  final float LINE_THICKNESS_MEDIUM = 10f;

  public ActionBarMenu(MainActivity activity,
                       WorkspaceView workspaceView,
                       IApplySettings settings,
                       IWhiteboardLite whiteboard,
                       IUIPresenter uiPresenter,
                       IProfilingCountersEnabler profilingCountersEnabler)
  {
    _activity = activity;
    _workspaceView = workspaceView;
    _uiPresenter = uiPresenter;
    _settings = settings;
    _whiteboard = whiteboard;
    // One bridge backs both the snapshot generator and the processor, so saving and loading go
    // through the same remote ink service.
    _kappProtocolIntegrator = new KappProtocolIntegratorBridge(_whiteboard.getRemoteInkService());
    _kappMessageProcessor = new KappWirelessProtocolMessageProcessor(_kappProtocolIntegrator); 
    _kappMessageGenerator = new KappWirelessProtocolMessageGenerator(_kappProtocolIntegrator);
    _profilingCountersEnabler = profilingCountersEnabler;
  }
  
  /**
   * Replaces the processor built in the constructor; the generator keeps using the bridge created
   * there.
   */
  public void setKappMessageProcessor(KappWirelessProtocolMessageProcessor _kappMessageProcessor)
  {
    this._kappMessageProcessor = _kappMessageProcessor;
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Returning true lets the inflated menu be shown.
    _activity.getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  /**
   * Gives both the black and the red hardware pen style 0, the same first argument the regular
   * touch pen uses, at the given thickness; the touch tool is left unchanged.
   */
  private void setPenProps(float lineThickness)
  {
    PenProperties penProps = new PenProperties(0, Color.BLACK, lineThickness);
    _workspaceView.getToolChanger2().setHardwareToolProperties(new ToolID(ToolType.Pen, PreferredToolColorIndex.Black), penProps);
    penProps = new PenProperties(0, Color.RED, lineThickness);
    _workspaceView.getToolChanger2().setHardwareToolProperties(new ToolID(ToolType.Pen, PreferredToolColorIndex.Red), penProps);
  }

  /**
   * Returns true for every item, including unknown ids and the profiling toggle, which leave the
   * switch through break and reach the final return, so no item is reported as unhandled.
   */
  public boolean optionsItemSelected(MenuItem item)
  {
    // Handle item selection
    Integer zero = Integer.valueOf(0);
    
    switch (item.getItemId())
    {
    case R.id.clear_ink:
    {
    IAsyncWorkspaceLite workspace = _workspaceView.getWorkspace();
    Toast.makeText(_activity.getApplicationContext(), "Clearing ink will not propagate to connected session.  Connect after you clear ink.", Toast.LENGTH_LONG).show();
    // Clears only through the local async workspace; nothing here sends the clear to other
    // sessions, which is what the toast warns about.
    workspace.clear();
    return true;
    }

    case R.id.eraser:
    {
    // Only the touch tool becomes an eraser; hardware pen properties set by setPenProps stay as
    // they were.
    _workspaceView.getToolChanger2().switchTouchToolProperties(new EraserProperties());
    return true;
    }
    
    case R.id.finger:
    {
      // Uses the first tool changer, unlike the pen and eraser items, so touch pans and zooms
      // instead of inking.
      _workspaceView.getToolChanger().switchTouchToPanZoom();
    return true;
    }
    
    case R.id.calligraphic_pen:
    {
      // Differs from the regular pen only in the first argument, style 1 instead of 0; both are
      // black at LINE_THICKNESS_MEDIUM.
      PenProperties penProps = new PenProperties(1, Color.BLACK, LINE_THICKNESS_MEDIUM);
      _workspaceView.getToolChanger2().switchTouchToolProperties(penProps);
      return true;
    }
    
    case R.id.regular_pen:
    {
      PenProperties penProps = new PenProperties(0, Color.BLACK, LINE_THICKNESS_MEDIUM);
      _workspaceView.getToolChanger2().switchTouchToolProperties(penProps);
    return true;
    }

    // toggle display of profiling counters
    case R.id.toggle_profiling_counters:
    {
      LinearLayout profilingCountersContainerBar = (LinearLayout)_activity.findViewById(R.id.profiling_counters);
      // Treats INVISIBLE the same as GONE, so a bar hidden either way becomes visible and the
      // counters start; a visible bar collapses to GONE and the counters stop, keeping the bar and
      // the enabler in the same state.
      if (profilingCountersContainerBar.getVisibility() == View.GONE || profilingCountersContainerBar.getVisibility() == View.INVISIBLE) {
        profilingCountersContainerBar.setVisibility(View.VISIBLE);
        _profilingCountersEnabler.enableProfilingCounters();
      }
      else {
        profilingCountersContainerBar.setVisibility(View.GONE);
        _profilingCountersEnabler.disableProfilingCounters();
      }
    }
    // Leaves the switch and falls through to the shared return true at the end of the method.
    break;

    case R.id.save_snapshot_1:
       // Save the ink for testing
       _kappMessageGenerator.startMessageGeneration();
       _kappMessageGenerator.saveMessagesToFile("/sdcard/snapshot1.snapshot", true);
       _kappMessageGenerator.stopMessageGeneration();
       return true;

    case R.id.save_snapshot_2:
       // Save the ink for testing
       _kappMessageGenerator.startMessageGeneration();
       _kappMessageGenerator.saveMessagesToFile("/sdcard/snapshot2.snapshot", true);
       _kappMessageGenerator.stopMessageGeneration();
       return true;

    case R.id.save_snapshot_3:
       // Save the ink for testing
       _kappMessageGenerator.startMessageGeneration();
       _kappMessageGenerator.saveMessagesToFile("/sdcard/snapshot3.snapshot", true);
       _kappMessageGenerator.stopMessageGeneration();
       return true;
       
    case R.id.load_snapshot_1:
      // Load the ink
      Toast.makeText(_activity.getApplicationContext(), "Test snapshots will not inject to connected session.  Connect after you load snapshot.", Toast.LENGTH_LONG).show();
      _kappMessageProcessor.processKappWirlessProtocolMessages("/sdcard/snapshot1.snapshot");
      return true;

    case R.id.load_snapshot_2:
      // Load the ink
      Toast.makeText(_activity.getApplicationContext(), "Test snapshots will not inject to connected session.  Connect after you load snapshot.", Toast.LENGTH_LONG).show();
      _kappMessageProcessor.processKappWirlessProtocolMessages("/sdcard/snapshot2.snapshot");
      return true;

    case R.id.load_snapshot_3:
      // Load the ink
      Toast.makeText(_activity.getApplicationContext(), "Test snapshots will not inject to connected session.  Connect after you load snapshot.", Toast.LENGTH_LONG).show();
      _kappMessageProcessor.processKappWirlessProtocolMessages("/sdcard/snapshot3.snapshot");
      return true;
      
    case R.id.show_approach_experience:
    {
      _uiPresenter.forceShowApproachExperience();
      return true;
    }
    
    case R.id.start_recording1:
    {
        // Recording slots 1 to 3 pair with playback slots 1 to 3 through their shared file paths.
        startRecording("/sdcard/playback1.txt");
        return true;
    }
    
    case R.id.start_recording2:
    {
        startRecording("/sdcard/playback2.txt");
        return true;
    }
    
    case R.id.start_recording3:
    {
        startRecording("/sdcard/playback3.txt");
        return true;
    }
    
    case R.id.stop_recording:
    {
        // Uses the same action as startRecording, but sets Enable to the string "false" and adds
        // no RecordFile extra.
        Intent recordIntent = new Intent("com.norletor.enw.androidwhiteboard.intent.RECORD_TOUCHEVENT");
        recordIntent.putExtra("Enable", "false");
        _activity.getApplicationContext().sendBroadcast(recordIntent);
        return true;
    }
    
    case R.id.playback_recording1:
    {
        playbackRecording("/sdcard/playback1.txt");
        return true;
    }
    
    case R.id.playback_recording2:
    {
        playbackRecording("/sdcard/playback2.txt");
        return true;
    }
    
    case R.id.playback_recording3:
    {
        playbackRecording("/sdcard/playback3.txt");
        return true;
    }
    
    case R.id.gesture_options:
    {
      Bundle arguments = new Bundle();
      
      // On first opening, seeds the state in the order the dialog reads it, ink annotations; pinch
      // zoom; touch-and-hold menu, giving "false;false;false" so all three boxes start unchecked.
      if (_gestureParametersDialogState.isEmpty())
      {
        boolean enablePinchZoom = false;
        boolean enableInkAnnotations = false;
        boolean enableTouchAndHoldMenu = false;
        _gestureParametersDialogState = String.format("%s;%s;%s", Boolean.toString(enableInkAnnotations), Boolean.toString(enablePinchZoom), Boolean.toString(enableTouchAndHoldMenu));
      }
      
      arguments.putString(GestureParametersDialog.BUNDLE_STATE, _gestureParametersDialogState);
      
      GestureParametersDialog dialog = new GestureParametersDialog();
      dialog.setArguments(arguments);
      dialog.setHandler(new GestureParametersDialog.Handler() {
        @Override
        public void handle(GestureParametersDialog dialogFragment,
                           boolean enableInkAnnotations,
                           boolean enablePinchZoom,
                           boolean enableTouchAndHoldMenu) {
          // Saves the dialog's state before applying the settings, so the next opening restores
          // these boxes.
          _gestureParametersDialogState = dialogFragment.getState();
          // Each box maps to an integer setting, 1 when checked and 0 when not: the touch-and-hold
          // box drives ENABLE_SINGLE_TAP_CANVAS, the pinch-zoom box ENABLE_DOUBLE_TAP_CANVAS and
          // the ink-annotation box ENABLE_SINGLE_TAP_ANNOTATION.
          _settings.applySetting("ENABLE_SINGLE_TAP_CANVAS", enableTouchAndHoldMenu ? 1 : 0);
          _settings.applySetting("ENABLE_DOUBLE_TAP_CANVAS", enablePinchZoom ? 1 : 0);
          _settings.applySetting("ENABLE_SINGLE_TAP_ANNOTATION", enableInkAnnotations ? 1 : 0);
        }
      });
      dialog.show(_activity.getFragmentManager(), "gesture_parameters_dialog");
    }
    return true;
    
    case R.id.pan_zoom_options:
    {
      Bundle arguments = new Bundle();
      
      // The default is min zoom; max zoom; unbound; min pan X; min pan Y; max pan X; max pan Y,
      // the same order as the handler parameters. It yields "0.25;4.00;false;0;0;3000;2000" in a
      // form that Float.parseFloat reads back in any locale.
      if (_panZoomParametersDialogState.isEmpty())
        _panZoomParametersDialogState = String.format(java.util.Locale.ROOT, "%.2f;%.2f;%b;%d;%d;%d;%d",
                                                      0.25f,
                                                      4.0f,
                                                      false,
                                                      zero,
                                                      zero,
                                                      3000,
                                                      2000);
      
      arguments.putString("BUNDLE_STATE", _panZoomParametersDialogState);
      
      PanZoomParametersDialog dialog = new PanZoomParametersDialog();
      dialog.setArguments(arguments);
      dialog.setHandler(new PanZoomParametersDialog.Handler() {
        public void handle(PanZoomParametersDialog dialogFragment,
                       float minimumZoomFactor,
                       float maximumZoomFactor,
                       boolean enableUnboundWorkspace,
                       int minimumPanX,
                       int minimumPanY,
                       int maximumPanX,
                       int maximumPanY) {
          // Stores the dialog's state, then passes the zoom floats and pan integers unchanged and
          // the unbound flag as 1 or 0.
          _panZoomParametersDialogState = dialogFragment.getState();
          _settings.applySetting("ZOOM_MINIMUM", minimumZoomFactor);
          _settings.applySetting("ZOOM_MAXIMUM", maximumZoomFactor);
          _settings.applySetting("ENABLE_UNBOUND_WORKSPACE", enableUnboundWorkspace ? 1 : 0);
          _settings.applySetting("PAN_MINIMUM_X", minimumPanX);
          _settings.applySetting("PAN_MINIMUM_Y", minimumPanY);
          _settings.applySetting("PAN_MAXIMUM_X", maximumPanX);
          _settings.applySetting("PAN_MAXIMUM_Y", maximumPanY);
        }
      });
      dialog.show(_activity.getFragmentManager(), "pan_zoom_parameters_dialog");                                         
    }
    return true;
    
    case R.id.load_testing:
    {
      Bundle arguments = new Bundle();
      // On first use the empty state goes through as it is; unlike the gesture and pan-zoom items,
      // no default is built here.
      arguments.putString("INK_GEN_BUNDLE_STATE", _inkGenerationParametersDialogState);
      
      InkGenerationParametersDialog dialog = new InkGenerationParametersDialog();
      dialog.setArguments(arguments);
      dialog.setHandler(new InkGenerationParametersDialog.Handler() {
        public void generate(InkGenerationParametersDialog dialogFragment,
                             int inkLength,
                             int pointsPerStroke,
                             int inksPerLine,
                             float rotationDeltaInDegrees,
                             float scaleDelta,
                             int startLeft,
                             int startTop) {
            // The probe arguments are semicolon-joined key=value pairs; for example 100 inks, 20
            // points, 10 per line, rotate 5, scale 0.1, left 0 and top 0 give
            // "inkCount=100;pointsPerStroke=20;inkPerLine=10;rotate=5.000000;scale=0.100000;left=0;top=0",
            // since %f prints six decimals (shown with a dot as the decimal mark).
            _workspaceView.getTestProbes().dispatchProbe(0,
                                                 "generateInks",
                                                 String.format("inkCount=%d;pointsPerStroke=%d;inkPerLine=%d;rotate=%f;scale=%f;left=%d;top=%d",
                                                               inkLength,
                                                               pointsPerStroke,
                                                               inksPerLine,
                                                               rotationDeltaInDegrees,
                                                               scaleDelta,
                                                               startLeft,
                                                               startTop));
            
            // The state is kept only after the probe has been dispatched.
            _inkGenerationParametersDialogState = dialogFragment.getState();
          }  
      });
      dialog.show(_activity.getFragmentManager(), "ink_generation_parameters_dialog");
    }
    return true;
    
    case R.id.erasing_load_testing:
    {
      Bundle arguments = new Bundle();
      arguments.putString("SPIRAL_INK_GEN_BUNDLE_STATE", _spiralInkGenerationParametersDialogState);
      
      SpiralInkGenerationParametersDialog dialog = new SpiralInkGenerationParametersDialog();
      dialog.setArguments(arguments);
      dialog.setHandler(new SpiralInkGenerationParametersDialog.Handler() {
        public void generate(SpiralInkGenerationParametersDialog dialogFragment,
                             int inkLength,
                             int inkPerRow,
                             float rotationDeltaInDegrees,
                             float maximumRotationInDegrees,
                             float radiusDelta,
                             int startLeft,
                             int startTop) {
            // Unlike the handler's parameter order, the probe string starts with the position, and
            // maxRadius is fixed at 500 whatever the dialog returns.
            _workspaceView.getTestProbes().dispatchProbe(0,
                                                 "generateSpiralInks",
                                                 String.format("x=%d;y=%d;maxRadius=500;radiusStep=%f;rotateDegreeStep=%f;maxRotateDegree=%f;inkCount=%d;inkPerRow=%d",
                                                               startLeft,
                                                               startTop,
                                                               radiusDelta,
                                                               rotationDeltaInDegrees,
                                                               maximumRotationInDegrees,
                                                               inkLength,
                                                               inkPerRow));
            
            _spiralInkGenerationParametersDialogState = dialogFragment.getState();
          }
      });
      dialog.show(_activity.getFragmentManager(), "spiral_ink_generation_parameters_dialog"); 
    }
    return true;
    
    case R.id.long_ink_testing:
    {
      Bundle arguments = new Bundle();
      arguments.putString(ExtremelyLongInkGenerationParametersDialog.BUNDLE_STATE, _extremelyLongInkGenerationParametersDialogState);
      
      ExtremelyLongInkGenerationParametersDialog dialog = new ExtremelyLongInkGenerationParametersDialog();
      dialog.setArguments(arguments);
      dialog.setHandler(new ExtremelyLongInkGenerationParametersDialog.Handler() {
        public void generate(ExtremelyLongInkGenerationParametersDialog dialogFragment,
                             int x,
                             int y,
                             int pointCount,
                             int stepPixels,
                             int maxStrokeHeight) {
            // The dialog's stepPixels becomes spacing and pointCount becomes points; x 100, y 200,
            // 5000 points, step 2 and height 300 give
            // "x=100;y=200;spacing=2;points=5000;max_height=300".
            _workspaceView.getTestProbes().dispatchProbe(0,
                                                 "generateExtremelyLongInk",
                                                 String.format("x=%d;y=%d;spacing=%d;points=%d;max_height=%d",
                                                               x,
                                                               y,
                                                               stepPixels,
                                                               pointCount,
                                                               maxStrokeHeight));
            
            _extremelyLongInkGenerationParametersDialogState = dialogFragment.getState();
          }
      });
      dialog.show(_activity.getFragmentManager(), "long_ink_generation_parameters_dialog"); 
    }
    return true;
    
    case R.id.goto_origin:
    {
      // Both navigation targets share y 540; the page 2 target sits 1920 units to the right of
      // this one at x 960.
      PointF whereToLook = new PointF(960f, 540f);
      _workspaceView.getWorkspaceNavigator().navigateToAnchorPoint(whereToLook, false);
    }
    return true;

    case R.id.goto_page2:
    {
      PointF whereToLook = new PointF(2880f, 540f);
      _workspaceView.getWorkspaceNavigator().navigateToAnchorPoint(whereToLook, false);
    }
    return true;
    
    // Each thickness item resets both hardware pens; the values run from 0.3 to 2.0, all below the
    // touch pens' 10.
    case R.id.pen_thickness_A:  setPenProps(0.3f); return true;
    case R.id.pen_thickness_B:  setPenProps(0.5f); return true;
    case R.id.pen_thickness_C:  setPenProps(0.7f); return true;
    case R.id.pen_thickness_D:  setPenProps(1.0f); return true;
    case R.id.pen_thickness_E:  setPenProps(2.0f); return true;
    

    default:
      break;
    }

    return true;
  }
  
  /**
   * Sent as an app-context broadcast rather than a direct call; Enable travels as the string
   * "true", not a boolean, and the target path goes in RecordFile.
   */
  public void startRecording(String filePath)
  {
    Intent recordIntent = new Intent("com.norletor.enw.androidwhiteboard.intent.RECORD_TOUCHEVENT");
    recordIntent.putExtras(new Bundle());
    recordIntent.putExtra("Enable", "true");
    recordIntent.putExtra("RecordFile", filePath);
    _activity.getApplicationContext().sendBroadcast(recordIntent);
  }
  
  public void playbackRecording(String filePath)
  {     
    // Playback uses its own action and sends only the file path, which matches the path the
    // corresponding start_recording item records to.
    Intent recordIntent = new Intent("com.norletor.enw.androidwhiteboard.intent.PLAYBACK_TOUCHEVENT");
    recordIntent.putExtra("RecordFile", filePath);
    _activity.getApplicationContext().sendBroadcast(recordIntent);
  }
  
  /**
   * Implemented by the owner so that the profiling toggle can start or stop the counters at the
   * moment it shows or hides their bar.
   */
  public interface IProfilingCountersEnabler {
    public void enableProfilingCounters();
    public void disableProfilingCounters();
  }
}
