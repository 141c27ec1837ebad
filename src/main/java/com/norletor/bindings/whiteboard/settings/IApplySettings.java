/*
 * Declares how configurators push named settings: three applySetting overloads take a key plus a
 * String, int or float value and return a SettingsCode, and the String constants below are the
 * keys. DebugSettingsConfigurator, EraserSettingsConfigurator and HardwareToolSettingsConfigurator
 * each receive an implementation in configure, and they call only the int and float overloads.
 */
package com.norletor.bindings.whiteboard.settings;

import com.norletor.enw.whiteboardlite.settings.SettingsCode;

/**
 * Each key constant holds text identical to its own name, so the key an implementation receives
 * matches the identifier in source. Interface fields are implicitly public, static and final, and
 * these compile-time constants are inlined into callers, so a changed value reaches a caller only
 * after that caller is recompiled.
 */
public interface IApplySettings
{
    /**
     * None of the three configurators uses the String overload, and they discard every returned
     * SettingsCode, so no call's outcome is checked at those sites.
     */
    SettingsCode applySetting(String settingName, String settingValue);
    /**
     * On/off flags travel here as 1 or 0 because there is no boolean overload; callers convert
     * with a ternary such as enabled ? 1 : 0.
     */
    SettingsCode applySetting(String settingName, int settingValue);
    /**
     * There is no double overload, so a double such as 5.0 does not compile against this interface
     * and needs a float type such as 5.0f. An int argument picks the int overload instead, while a
     * long widens to float and lands here.
     */
    SettingsCode applySetting(String settingName, float settingValue);

    // Setting pan min/max value
    public static final String PAN_MAXIMUM_X = "PAN_MAXIMUM_X";
    public static final String PAN_MAXIMUM_Y = "PAN_MAXIMUM_Y";
    public static final String PAN_MINIMUM_X = "PAN_MINIMUM_X";
    public static final String PAN_MINIMUM_Y = "PAN_MINIMUM_Y";

    //Settings for Zoom min/max value
    public static final String ZOOM_MAXIMUM = "ZOOM_MAXIMUM";
    public static final String ZOOM_MINIMUM = "ZOOM_MINIMUM";

    //Settings for Grid lines
    public static final String GRID_LINE_STEP = "GRID_LINE_STEP";
    public static final String GRID_LINE_ALWAYS_VISIBLE = "GRID_LINE_ALWAYS_VISIBLE";
    public static final String GRID_LINE_WIDTH = "GRID_LINE_WIDTH";

    // Setting integer value for ENABLE_UNBOUND_WORKSPACE
    public static final String ENABLE_UNBOUND_WORKSPACE = "ENABLE_UNBOUND_WORKSPACE";

    // Settings for display size
    public static final String DISPLAY_PHYSICAL_WIDTH_MM = "DISPLAY_PHYSICAL_WIDTH_MM";
    public static final String DISPLAY_PHYSICAL_HEIGHT_MM = "DISPLAY_PHYSICAL_HEIGHT_MM";

    // Settings for horizontal/vertical pixel resolution
    public static final String DISPLAY_HORIZONTAL_RESOLUTION_PIXEL = "DISPLAY_HORIZONTAL_RESOLUTION_PIXEL";
    public static final String DISPLAY_VERTICAL_RESOLUTION_PIXEL = "DISPLAY_VERTICAL_RESOLUTION_PIXEL";

    // Settings for pixel density
    public static final String DISPLAY_PIXEL_DENSITY = "DISPLAY_PIXEL_DENSITY";

    // Settings for canvas bounds
    public static final String CANVAS_WIDTH_PER_PAGE = "CANVAS_WIDTH_PER_PAGE";
    public static final String CANVAS_HEIGHT_PER_PAGE = "CANVAS_HEIGHT_PER_PAGE";

    // Settings for debug flags
    public static final String DRAW_ANNOTATION_BOUNDING_BOX = "DRAW_ANNOTATION_BOUNDING_BOX";
    public static final String DRAW_ANNOTATION_GEOMETRIC_BOUNDING_BOX = "DRAW_ANNOTATION_GEOMETRIC_BOUNDING_BOX";
    public static final String DRAW_PAGE_METADATA = "DRAW_PAGE_METADATA";
    public static final String DRAW_CANVAS_POINT_OF_ORIGIN = "DRAW_CANVAS_POINT_OF_ORIGIN";
    public static final String TOGGLE_RENDER_STATISTIC_OUTPUT = "TOGGLE_RENDER_STATISTIC_OUTPUT";
    /**
     * DebugSettingsConfigurator sends this key on every configure call, as 1 when verbose logging
     * is enabled and as 0 otherwise.
     */
    public static final String INCLUDE_ADDITIONAL_DEBUG_TRACING = "INCLUDE_ADDITIONAL_DEBUG_TRACING";

    public static final String ENABLE_SINGLE_TAP_ANNOTATION = "ENABLE_SINGLE_TAP_ANNOTATION";
    public static final String ENABLE_DOUBLE_TAP_ANNOTATION = "ENABLE_DOUBLE_TAP_ANNOTATION";
    public static final String ENABLE_SINGLE_TAP_CANVAS = "ENABLE_SINGLE_TAP_CANVAS";
    public static final String ENABLE_DOUBLE_TAP_CANVAS = "ENABLE_DOUBLE_TAP_CANVAS";
    public static final String ENABLE_EXTENDABLE_BOUNDS = "ENABLE_EXTENDABLE_BOUNDS";
    public static final String ENABLE_BAR_ERASER_OUTLINE_DRAWING = "ENABLE_BAR_ERASER_OUTLINE_DRAWING";

    // Settings for image resource limits
    public static final String IMAGE_USE_SYS_MAX_TEXTURE_SIZE = "IMAGE_USE_SYS_MAX_TEXTURE_SIZE";
    public static final String IMAGE_MAX_MEMORY_USAGE = "IMAGE_MAX_MEMORY_USAGE";
    public static final String IMAGE_MAX_TEXTURE_SIZE = "IMAGE_MAX_TEXTURE_SIZE";
    public static final String IMAGE_MIN_TEXTURE_SIZE = "IMAGE_MIN_TEXTURE_SIZE";

    // Settings for wet ink overlay
    public static final String ENABLE_WET_INK_OVERLAY = "ENABLE_WET_INK_OVERLAY";

    // Setting for enabling GPU stencil testing
    public static final String ENABLE_GPU_STENCIL_TEST = "ENABLE_GPU_STENCIL_TEST";

    // Setting indicating whether horizontal only panning should be used, when in zoomed state
    public static final String USE_HORIZONTAL_PAN_ONLY = "USE_HORIZONTAL_PAN_ONLY";
    public static final String POST_PROCESS_FRICTION_COEF = "POST_PROCESS_FRICTION_COEF";
    public static final String FRICTION_DISTANCE_PAST_EDGE = "FRICTION_DISTANCE_PAST_EDGE";
    public static final String MAX_FRICTION_DISTANCE_PER_OFFSET = "MAX_FRICTION_DISTANCE_PER_OFFSET";

    public static final String BOUNDS_EXTENTION_DISTANCE = "BOUNDS_EXTENTION_DISTANCE";
    public static final String BOUNDS_EXTENTION_RESISTANCE = "BOUNDS_EXTENTION_RESISTANCE";
    public static final String BOUNDS_EXTENTION_INDICATOR_RESISTANCE = "BOUNDS_EXTENTION_INDICATOR_RESISTANCE";

    // Settings for gestures
    public static final String DOUBLE_TAP_DEBOUNCE_TIME = "DOUBLE_TAP_DEBOUNCE_TIME";

    // Setting to enable pan/zoom functionality
    public static final String ENABLE_PAN_AND_ZOOM = "ENABLE_PAN_AND_ZOOM";

    // Setting to enable pan and zoom when zoomed out completely
    public static final String ENABLE_PAN_AND_ZOOM_WHEN_ZOOMED_OUT_COMPLETELY = "ENABLE_PAN_AND_ZOOM_WHEN_ZOOMED_OUT_COMPLETELY";

    // Setting to make permanently locked annotations clickable
    public static final String ENABLE_CLICKABLE_PERMANENTLY_LOCKED_ANNOTATION = "ENABLE_CLICKABLE_PERMANENTLY_LOCKED_ANNOTATION";

    // Settings for auto grouping
    public static final String AUTO_GROUP_MIN_RADIUS = "AUTO_GROUP_MIN_RADIUS";
    public static final String AUTO_GROUP_MIN_DISTANCE_COEF_HORIZONTAL = "AUTO_GROUP_MIN_DISTANCE_COEF_HORIZONTAL";
    public static final String AUTO_GROUP_MIN_DISTANCE_COEF_VERTICAL = "AUTO_GROUP_MIN_DISTANCE_COEF_VERTICAL";
    public static final String AUTO_GROUP_EXPIRY_TIME_MS = "AUTO_GROUP_EXPIRY_TIME_MS";

    // Settings specific for hardware support
    public static final String ENABLE_HW_PEN_PRESSURE_SUPPORT = "ENABLE_HW_PEN_PRESSURE_SUPPORT";
    /**
     * HardwareToolSettingsConfigurator sets ENABLE_HW_PEN_PRESSURE_SUPPORT above and
     * EXPORT_PRESSURE_INK_AS_CALLIGRAPHIC_INK below. None of the three configurators sets the
     * block, penmagic or highlighter tool keys.
     */
    public static final String ENABLE_HW_BLOCK_TOOL_SUPPORT = "ENABLE_HW_BLOCK_TOOL_SUPPORT";
    public static final String ENABLE_HW_PENMAGIC_TOOL_SUPPORT = "ENABLE_HW_PENMAGIC_TOOL_SUPPORT";
    public static final String ENABLE_HW_HIGHLIGHTER_TOOL_SUPPORT = "ENABLE_HW_HIGHLIGHTER_TOOL_SUPPORT";
    /**
     * This is sent as 1 when the beta feature cwb_export_pressure_ink_as_calligraphic_ink is
     * enabled and as 0 otherwise, whatever the pen pressure support. A failed beta lookup sends
     * nothing.
     */
    public static final String EXPORT_PRESSURE_INK_AS_CALLIGRAPHIC_INK = "EXPORT_PRESSURE_INK_AS_CALLIGRAPHIC_INK";

    // Settings of polygonal erasing
    public static final String POLYGONAL_ERASER_BLOCKING_ANGLE_UPPER_THRESHOLD = "POLYGONAL_ERASER_BLOCKING_ANGLE_UPPER_THRESHOLD";
    /**
     * EraserSettingsConfigurator sets neither angle threshold nor
     * ENABLE_POLYGONAL_ERASER_BLOCKING_ANGLE_THRESHOLD. It sends just the two distance thresholds
     * and the minimum half diagonal, and only when its build and panel-size checks pass.
     */
    public static final String POLYGONAL_ERASER_BLOCKING_ANGLE_PASSING_THRESHOLD = "POLYGONAL_ERASER_BLOCKING_ANGLE_PASSING_THRESHOLD";
    /**
     * This is sent as 5.0 × 86 / panel size, e.g. about 5.73 on a 75 inch panel and exactly 5.0 on
     * an 86 inch one.
     */
    public static final String POLYGONAL_ERASER_BLOCKING_DISTANCE_UPPER_THRESHOLD = "POLYGONAL_ERASER_BLOCKING_DISTANCE_UPPER_THRESHOLD";
    /**
     * This value is not scaled but chosen by bracket: 20.08 for panels up to 65, 16.6 for 66 to
     * 85, and 13.0 for 86 and larger.
     */
    public static final String POLYGONAL_ERASER_BLOCKING_DISTANCE_PASSING_THRESHOLD = "POLYGONAL_ERASER_BLOCKING_DISTANCE_PASSING_THRESHOLD";
    /**
     * This is sent as 62.0 × 86 / panel size, so the minimum shrinks as the panel grows, e.g.
     * about 55.54 on a 96 inch panel.
     */
    public static final String POLYGONAL_ERASER_MINIMUM_HALF_DIAGONAL_IN_SCREEN_COORDINATE = "POLYGONAL_ERASER_MINIMUM_HALF_DIAGONAL_IN_SCREEN_COORDINATE";
    public static final String ENABLE_POLYGONAL_ERASER_BLOCKING_ANGLE_THRESHOLD = "ENABLE_POLYGONAL_ERASER_BLOCKING_ANGLE_THRESHOLD";

    // Settings for annotation hit test tolerance in different mode
    public static final String ERASER_TIP_MOVING_TOLERANCE = "ERASER_TIP_MOVING_TOLERANCE";
    public static final String ERASER_MOVING_TOLERANCE = "ERASER_MOVING_TOLERANCE";
    public static final String ERASER_FIST_MOVING_TOLERANCE = "ERASER_FIST_MOVING_TOLERANCE";
    public static final String ERASER_PALM_MOVING_TOLERANCE = "ERASER_PALM_MOVING_TOLERANCE";
    public static final String ERASER_TIP_THRESHOLD_SIZE = "ERASER_TIP_THRESHOLD_SIZE";
    public static final String ERASER_PALM_THRESHOLD_SIZE = "ERASER_PALM_THRESHOLD_SIZE";
    public static final String HIT_TEST_TOLERANCE = "HIT_TEST_TOLERANCE";

    // Setting for the single gesture detection mode of annotations
    public static final String ANNOTATION_ENABLE_SINGLE_GESTURE_DETECTION_MODE = "ANNOTATION_ENABLE_SINGLE_GESTURE_DETECTION_MODE";

    // Setting for panning while inking or erasing.
    public static final String ENABLE_PANNING_WHILE_INKING_OR_ERASING = "ENABLE_PANNING_WHILE_INKING_OR_ERASING";

    // Setting for enabling multitouch (stylus/touch/stylus+touch) inking
    public static final String ENABLE_MULTITOUCH_INKING = "ENABLE_MULTITOUCH_INKING";

    // Setting for enabling multitouch (stylus/touch/stylus+touch) erasing
    public static final String ENABLE_MULTITOUCH_ERASING = "ENABLE_MULTITOUCH_ERASING";

    // Setting for the number of annotation clones
    public static final String SET_ANNOTATION_CLONES_COUNT = "SET_ANNOTATION_CLONES_COUNT";

    // Setting for the visible objects count at which level of detail rendering is enabled
    public static final String VISIBLE_OBJECTS_COUNT_TO_ENABLE_LOD = "VISIBLE_OBJECTS_COUNT_TO_ENABLE_LOD";

    // Setting for total pages count in the workspace
    public static final String NUMBER_OF_PAGES = "NUMBER_OF_PAGES";

    // Setting for rendering wet ink to a frame buffer object
    public static final String RENDER_WET_INK_TO_FBO = "RENDER_WET_INK_TO_FBO";

    /**
     * None of the three configurators sends any of the keys from here to the end, so the overload
     * each key expects is fixed by the receiving implementation.
     */
    public static final String FRAMEBUFFEROBJECT_MULTISAMPLE_SIZE = "FRAMEBUFFEROBJECT_MULTISAMPLE_SIZE";
    public static final String WET_INK_RENDERING_GEOMETRY_OFFSET_PARAMETERS = "WET_INK_RENDERING_GEOMETRY_OFFSET_PARAMETERS";
    public static final String ZOOM_AWARE_INK_THICKNESS = "ZOOM_AWARE_INK_THICKNESS";

    public static final String DISABLE_WET_INKING_INPUT_PREDICTION_WHEN_ERASING_IS_IN_PROGRESS = "DISABLE_WET_INKING_INPUT_PREDICTION_WHEN_ERASING_IS_IN_PROGRESS";
    public static final String WET_INKING_INPUT_PREDICTION_ALGORITHM_CONFIG = "WET_INKING_INPUT_PREDICTION_ALGORITHM_CONFIG";
    public static final String WET_INKING_INPUT_PREDICTION_ALGORITHM = "WET_INKING_INPUT_PREDICTION_ALGORITHM";
    public static final String ENABLE_TOUCH_TOOLTYPE_WET_INKING_INPUT_PREDICTION = "ENABLE_TOUCH_TOOLTYPE_WET_INKING_INPUT_PREDICTION";

    public static final String TEXT_RENDERING_FIT_TEXT_TO_BOUND_HEURISTIC = "TEXT_RENDERING_FIT_TEXT_TO_BOUND_HEURISTIC";

    public static final String ENABLE_MANIPULATE_UNSELECTED_ANNOTATIONS_MODE = "ENABLE_MANIPULATE_UNSELECTED_ANNOTATIONS_MODE";

    public static final String ELAPSE_TIME_TO_UNBLOCK_CANVAS_PANNING_ZOOMING_AFTER_INKING_OR_ERASING_MS = "ELAPSE_TIME_TO_UNBLOCK_CANVAS_PANNING_ZOOMING_AFTER_INKING_OR_ERASING_MS";
    public static final String ENABLE_CANVAS_BACKGROUND_TRANSPARENCY = "ENABLE_CANVAS_BACKGROUND_TRANSPARENCY";
    public static final String MINIMUM_PANNING_TIME_TO_EXTEND_PAGE_BOUNDS_MS = "MINIMUM_PANNING_TIME_TO_EXTEND_PAGE_BOUNDS_MS";
    public static final String ENABLE_RENDER_GROUP_ANNO_TO_HW_SURFACE = "ENABLE_RENDER_GROUP_ANNO_TO_HW_SURFACE";

    public static final String CIRCLE_N_TAP_ERASING_GESTURE_MINIMUM_ERASER_PATH_POINT_COUNT = "CIRCLE_N_TAP_ERASING_GESTURE_MINIMUM_ERASER_PATH_POINT_COUNT";
    public static final String CIRCLE_N_TAP_ERASING_GESTURE_ERASER_PATH_EXPIRY_TIME_THRESHOLD = "CIRCLE_N_TAP_ERASING_GESTURE_ERASER_PATH_EXPIRY_TIME_THRESHOLD";
    public static final String CIRCLE_N_TAP_ERASING_GESTURE_TAP_DETECTION_ELAPSED_TIME_THRESHOLD = "CIRCLE_N_TAP_ERASING_GESTURE_TAP_DETECTION_ELAPSED_TIME_THRESHOLD";
    public static final String CIRCLE_N_TAP_ERASING_GESTURE_TAP_DETECTION_MAX_DISTANCE_THRESHOLD = "CIRCLE_N_TAP_ERASING_GESTURE_TAP_DETECTION_MAX_DISTANCE_THRESHOLD";
    public static final String ENABLE_CIRCLE_N_TAP_ERASING = "ENABLE_CIRCLE_N_TAP_ERASING";

}
