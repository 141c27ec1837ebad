package com.norletor.enw.whiteboardlite.settings;

public interface IApplySettings
{
    // Rendering Settings constants
    public final static String RENDERING_MULTISAMPLING_LEVEL = "RENDERING_MULTISAMPLING_LEVEL";

    // Annotation Settings constants
    public final static String ENABLE_MULTITOUCH_INKING = "ENABLE_MULTITOUCH_INKING";
    public final static String ENABLE_MULTITOUCH_ERASING = "ENABLE_MULTITOUCH_ERASING";
    public final static String ENABLE_DOUBLE_TAP_CANVAS = "ENABLE_DOUBLE_TAP_CANVAS";
    public final static String DOUBLE_TAP_DEBOUNCE_TIME = "DOUBLE_TAP_DEBOUNCE_TIME";
    public final static String ENABLE_SINGLE_TAP_CANVAS = "ENABLE_SINGLE_TAP_CANVAS";
    public final static String ENABLE_SINGLE_TAP_ANNOTATION = "ENABLE_SINGLE_TAP_ANNOTATION";
    public final static String ANNOTATION_ENABLE_SINGLE_GESTURE_DETECTION_MODE = "ANNOTATION_ENABLE_SINGLE_GESTURE_DETECTION_MODE";
    public final static String ENABLE_STROKE_CURVE_FITTING = "ENABLE_STROKE_CURVE_FITTING";
    public final static String ENABLE_BAR_ERASER_OUTLINE_DRAWING = "ENABLE_BAR_ERASER_OUTLINE_DRAWING";
    public final static String ZOOM_AWARE_INK_THICKNESS = "ZOOM_AWARE_INK_THICKNESS";

    // Workspace layout Settings
    public final static String ENABLE_UNBOUND_WORKSPACE = "ENABLE_UNBOUND_WORKSPACE";
    public final static String CANVAS_WIDTH_PER_PAGE = "CANVAS_WIDTH_PER_PAGE";
    public final static String CANVAS_HEIGHT_PER_PAGE = "CANVAS_HEIGHT_PER_PAGE";
    public final static String NUMBER_OF_PAGES = "NUMBER_OF_PAGES";
    public final static String USE_HORIZONTAL_PAN_ONLY = "USE_HORIZONTAL_PAN_ONLY";

    // Pan and Zoom Settings constants
    public final static String USE_PAN_AND_ZOOM_OPTIMIZATION = "USE_PAN_AND_ZOOM_OPTIMIZATION";

    public final static String ENABLE_PAN_AND_ZOOM = "ENABLE_PAN_AND_ZOOM";
    public final static String ZOOM_MINIMUM = "ZOOM_MINIMUM";
    public final static String ZOOM_MAXIMUM = "ZOOM_MAXIMUM";
    public final static String PAN_MINIMUM_X = "PAN_MINIMUM_X";
    public final static String PAN_MINIMUM_Y = "PAN_MINIMUM_Y";
    public final static String PAN_MAXIMUM_X = "PAN_MAXIMUM_X";
    public final static String PAN_MAXIMUM_Y = "PAN_MAXIMUM_Y";
    public final static String ENABLE_PANNING_WHILE_INKING_OR_ERASING = "ENABLE_PANNING_WHILE_INKING_OR_ERASING";
    public final static String FRICTION_DISTANCE_PAST_EDGE = "FRICTION_DISTANCE_PAST_EDGE";

    // Circle and Tap Eraser Settings
    public final static String ENABLE_CIRCLE_N_TAP_ERASING = "ENABLE_CIRCLE_N_TAP_ERASING";
    public final static String CIRCLE_N_TAP_ERASING_GESTURE_ERASER_PATH_EXPIRY_TIME_THRESHOLD = "CIRCLE_N_TAP_ERASING_GESTURE_ERASER_PATH_EXPIRY_TIME_THRESHOLD";
    public final static String CIRCLE_N_TAP_ERASING_GESTURE_TAP_DETECTION_MAX_DISTANCE_THRESHOLD = "CIRCLE_N_TAP_ERASING_GESTURE_TAP_DETECTION_MAX_DISTANCE_THRESHOLD";
    public final static String CIRCLE_N_TAP_ERASING_GESTURE_TAP_DETECTION_ELAPSED_TIME_THRESHOLD = "CIRCLE_N_TAP_ERASING_GESTURE_TAP_DETECTION_ELAPSED_TIME_THRESHOLD";
    public final static String CIRCLE_N_TAP_ERASING_GESTURE_MINIMUM_ERASER_PATH_POINT_COUNT = "CIRCLE_N_TAP_ERASING_GESTURE_MINIMUM_ERASER_PATH_POINT_COUNT";

    // Eraser Tolerance Settings
    public final static String ERASER_MOVING_TOLERANCE = "ERASER_MOVING_TOLERANCE";
    public final static String ERASER_PATH_EXPIRY_TIME_MS = "ERASER_PATH_EXPIRY_TIME_MS";
    public final static String ENABLE_ERASER_PATH_TIMESTAMP_CHECK = "ENABLE_ERASER_PATH_TIMESTAMP_CHECK";
    public final static String ENABLE_PAN_ZOOM_OPTIMIZATION_AUTOMATIC_DOWNSAMPLING = "ENABLE_PAN_ZOOM_OPTIMIZATION_AUTOMATIC_DOWNSAMPLING";

    // Stylus Tool shape Settings
    public final static String ERASER_TIP_MOVING_TOLERANCE = "ERASER_TIP_MOVING_TOLERANCE";
    public final static String ERASER_FIST_MOVING_TOLERANCE = "ERASER_FIST_MOVING_TOLERANCE";
    public final static String ERASER_PALM_MOVING_TOLERANCE = "ERASER_PALM_MOVING_TOLERANCE";
    public final static String ERASER_TIP_THRESHOLD_SIZE = "ERASER_TIP_THRESHOLD_SIZE";
    public final static String ERASER_PALM_THRESHOLD_SIZE = "ERASER_PALM_THRESHOLD_SIZE";

    // Stroke ink path settings
    public final static String POST_PROCESS_FRICTION_COEF = "POST_PROCESS_FRICTION_COEF";
    public final static String MAX_FRICTION_DISTANCE_PER_OFFSET = "MAX_FRICTION_DISTANCE_PER_OFFSET";

    // Test Settings constants
    public final static String INK_INJECTION_REDRAW_FREQUENCY_MS = "INK_INJECTION_REDRAW_FREQUENCY_MS";
    public final static String INK_PATH_SEND_FREQUENCY_MS = "INK_PATH_SEND_FREQUENCY_MS";

    // Display Settings constants
    public final static String DISPLAY_PHYSICAL_WIDTH_MM = "DISPLAY_PHYSICAL_WIDTH_MM";
    public final static String DISPLAY_PHYSICAL_HEIGHT_MM = "DISPLAY_PHYSICAL_HEIGHT_MM";
    public final static String DISPLAY_HORIZONTAL_RESOLUTION_PIXEL = "DISPLAY_HORIZONTAL_RESOLUTION_PIXEL";
    public final static String DISPLAY_VERTICAL_RESOLUTION_PIXEL = "DISPLAY_VERTICAL_RESOLUTION_PIXEL";

    // hit test tolerance settings
    public final static String HIT_TEST_TOLERANCE = "HIT_TEST_TOLERANCE";

    // image memory settings
    public final static String IMAGE_MAX_MEMORY_USAGE = "IMAGE_MAX_MEMORY_USAGE";
    public final static String IMAGE_MAX_TEXTURE_SIZE = "IMAGE_MAX_TEXTURE_SIZE";
    public final static String IMAGE_MIN_TEXTURE_SIZE = "IMAGE_MIN_TEXTURE_SIZE";
    public final static String IMAGE_USE_SYS_MAX_TEXTURE_SIZE = "IMAGE_USE_SYS_MAX_TEXTURE_SIZE";

    /**
     * Applies a setting to the whiteboard.
     *
     * @param fieldName Field name of the setting to apply
     * @param value     Value of the setting to be applied on the whiteboard.
     * @return Status Code of applying a setting.
     */
    SettingsCode applySetting(String fieldName, String value);

    /**
     * Applies a setting to the whiteboard.
     *
     * @param fieldName Field name of the setting to apply
     * @param value     Value of the setting to be applied on the whiteboard.
     * @return Status Code of applying a setting.
     */
    SettingsCode applySetting(String fieldName, float value);

    /**
     * Applies a setting to the whiteboard.
     *
     * @param fieldName Field name of the setting to apply
     * @param value     Value of the setting to be applied on the whiteboard.
     * @return Status Code of applying a setting.
     */
    SettingsCode applySetting(String fieldName, int value);
}
