/*
 * Reads wet-ink prediction options from the advanced settings provider and pushes them, together
 * with a fixed rendering-geometry string, into an IApplySettings sink. configure runs the
 * prediction step first and the rendering step second. Both steps only call applySetting and log,
 * and the only state kept is the provider passed in at construction. The algorithm name, the touch
 * flag and the erasing flag are applied on every call, while the algorithm config string is
 * applied only when pen or finger prediction is on.
 */
package com.norletor.bindings.whiteboard.settings;

import android.os.SMARTBuild;
import android.util.Log;
import com.norletor.bindings.magicmarker.utils.iQAdvancedSettingsProvider;
import java.util.Locale;

public class LowLatencyWetInkConfigurator
{
    iQAdvancedSettingsProvider _advancedSettingsProvider;

    /**
     * Human-readable keys for the two on/off switches; the three keys below are the numeric tuning
     * values that feed the algorithm config string.
     */
    private static final String CWB_ENABLE_LOW_LATENCY_WET_INK_KEY = "Enable Low Latency Wet Ink";
    private static final String CWB_ENABLE_LOW_LATENCY_FINGER_WET_INK_KEY = "Enable Low Latency Finger Wet Ink";

    private static final String CWB_WET_INK_ENABLE_PREDICTION_AVG_DST_THRESHOLD_KEY = "cwb_wet_ink_enable_prediction_avg_dst_threshold";
    private static final String CWB_WET_INK_PREDICT_DIR_FROM_X_PTS_KEY = "cwb_wet_ink_predict_dir_from_x_pts_threshold";
    private static final String CWB_WET_INK_PREDICTION_SCALER_KEY = "cwb_wet_ink_prediction_scaler";

    public LowLatencyWetInkConfigurator(iQAdvancedSettingsProvider advancedSettingsProvider)
    {
        _advancedSettingsProvider = advancedSettingsProvider;
    }

    public void configure(IApplySettings applySettings)
    {
        configurePredictiveInk(applySettings);

        configureRenderingSettings(applySettings);
    }

    private void configurePredictiveInk(IApplySettings applySettings)
    {
        boolean enablePredictiveInk = _advancedSettingsProvider.getBooleanSetting(CWB_ENABLE_LOW_LATENCY_WET_INK_KEY, false);
        boolean enableFingerPredictiveInk = _advancedSettingsProvider.getBooleanSetting(CWB_ENABLE_LOW_LATENCY_FINGER_WET_INK_KEY, false);
        boolean disableInputPredictionWhenErasing = disableLowLatencyWetInkWhenErasingIsInProgress();

        // The numeric tuning values are read even when prediction is off, but they reach the sink
        // only through the config string built below.
        float predictionScaler = _advancedSettingsProvider.getFloatSetting(CWB_WET_INK_PREDICTION_SCALER_KEY, 5.0f);
        float enableAvgDistThreshold = _advancedSettingsProvider.getFloatSetting(CWB_WET_INK_ENABLE_PREDICTION_AVG_DST_THRESHOLD_KEY, 1.0f);
        int startPredictingAfterReceivingXPoints = _advancedSettingsProvider.getIntegerSetting(CWB_WET_INK_PREDICT_DIR_FROM_X_PTS_KEY, 3);

        // Either switch selects the linear extrapolator; with both off, "None" is still passed, so
        // this setting is written on every call.
        String inputPredAlgorithm = "None";
        if(enablePredictiveInk || enableFingerPredictiveInk)
        {
            inputPredAlgorithm = "LinearExtrapolator";
        }
        applySettings.applySetting("WET_INKING_INPUT_PREDICTION_ALGORITHM", inputPredAlgorithm);
        applySettings.applySetting("ENABLE_TOUCH_TOOLTYPE_WET_INKING_INPUT_PREDICTION", enableFingerPredictiveInk ? 1 : 0);
        applySettings.applySetting("DISABLE_WET_INKING_INPUT_PREDICTION_WHEN_ERASING_IS_IN_PROGRESS", disableInputPredictionWhenErasing ? 1 : 0);
        Log.d("Whiteboard", String.format("Input Prediction Algorithm: %s", inputPredAlgorithm));

        if(enablePredictiveInk || enableFingerPredictiveInk)
        {
            // One point count fills both StartAfterReceivingXPoints and PredictionDirFromXPoints,
            // and Locale.ROOT keeps a dot as the decimal separator. With values 1.0, 3 and 5.0 the
            // string is
            // EnableAvgDstThreshold=1.000000;StartAfterReceivingXPoints=3;PredictionScaler=5.000000;PredictionDirFromXPoints=3.
            String inputPredAlgorithmConfig = String.format(Locale.ROOT, "EnableAvgDstThreshold=%f;StartAfterReceivingXPoints=%d;PredictionScaler=%f;PredictionDirFromXPoints=%d", enableAvgDistThreshold, startPredictingAfterReceivingXPoints, predictionScaler, startPredictingAfterReceivingXPoints);
            applySettings.applySetting("WET_INKING_INPUT_PREDICTION_ALGORITHM_CONFIG", inputPredAlgorithmConfig);
            Log.d("Whiteboard", String.format("Input Prediction Algorithm Config: %s", inputPredAlgorithmConfig));
            Log.d("Whiteboard", String.format("Enable Finger Ink Input Prediction: %b", enableFingerPredictiveInk));
            Log.d("Whiteboard", String.format("Disable Input Prediction during Erasing: %b", disableInputPredictionWhenErasing));
        }
    }

    private boolean disableLowLatencyWetInkWhenErasingIsInProgress()
    {
        return SMARTBuild.isPhantomTrain();
    }

    void configureRenderingSettings(IApplySettings applySettings) {
        {
            // Locale.ROOT formats this as 500.000000,0.000000,10000,10000,0.500000,0.000000, the
            // same string on every call.
            applySettings.applySetting("WET_INK_RENDERING_GEOMETRY_OFFSET_PARAMETERS",
                    String.format(Locale.ROOT, "%f,%f,10000,10000,%f,%f", 500f, 0.0f, 0.5f, 0.0f));
        }
    }
}
