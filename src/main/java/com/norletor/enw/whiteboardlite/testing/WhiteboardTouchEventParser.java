/*
 * Turns a recorded touch text file into a list of timed WhiteboardTouchEvents, to be used by
 * calling open, then parse, then close. parse first groups whitespace-split lines: a line starting
 * with ';' opens a new group and sets its delay, lines starting with '#' are skipped, and any
 * other line is a point. It then builds one event per group, mapping each point's fields through
 * MapActionField and MapToolTypeField, and pairs each event with its delay in a PlaybackEvent.
 */
package com.norletor.enw.whiteboardlite.testing;

import android.util.Log;
import android.view.MotionEvent;

import com.norletor.enw.whiteboardlite.WhiteboardTouchEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class WhiteboardTouchEventParser
{
    static String LOG_TAG = "WhiteboardLite";
    private BufferedReader _bufferedReader;

    /**
     * Initializes a new instance of this class.
     */
    WhiteboardTouchEventParser() {
    }

    /**
     * Initializes this parser for parsing the touch data input stream reader.
     *
     * @param inputStreamReader The input stream reader to parse from.
     */
    public void open(InputStreamReader inputStreamReader) {
        _bufferedReader = new BufferedReader(inputStreamReader);
    }

    /**
     * Matches the recorded action name case-insensitively and exactly to a MotionEvent action; any
     * other text gives -1, which is passed on unchanged.
     */
    private int MapActionField(String input) {
        if (input.compareToIgnoreCase("MOVE") == 0) {
            return MotionEvent.ACTION_MOVE;
        } else if (input.compareToIgnoreCase("DOWN") == 0) {
            return MotionEvent.ACTION_DOWN;
        } else if (input.compareToIgnoreCase("UP") == 0) {
            return MotionEvent.ACTION_UP;
        } else if (input.compareToIgnoreCase("POINTER_UP") == 0) {
            return MotionEvent.ACTION_POINTER_UP;
        } else if (input.compareToIgnoreCase("POINTER_DOWN") == 0) {
            return MotionEvent.ACTION_POINTER_DOWN;
        } else {
            return -1;
        }
    }

    /**
     * Same mapping for the tool type field; an unmatched name such as "PEN" gives -1.
     */
    private int MapToolTypeField(String input) {
        if (input.compareToIgnoreCase("ERASER") == 0) {
            return MotionEvent.TOOL_TYPE_ERASER;
        } else if (input.compareToIgnoreCase("FINGER") == 0) {
            return MotionEvent.TOOL_TYPE_FINGER;
        } else if (input.compareToIgnoreCase("MOUSE") == 0) {
            return MotionEvent.TOOL_TYPE_MOUSE;
        } else if (input.compareToIgnoreCase("STYLUS") == 0) {
            return MotionEvent.TOOL_TYPE_STYLUS;
        } else if (input.compareToIgnoreCase("UNKNOWN") == 0) {
            return MotionEvent.TOOL_TYPE_UNKNOWN;
        } else {
            return -1;
        }
    }

    /**
     * Parses all whiteboard touch events from the input.
     *
     * @return The parsed playback events, each with its delay.
     */
    public ArrayList<PlaybackEvent> parse() throws IOException {
        // One list of split point lines per group; touchEventTimings holds each group's delay at
        // the same index, because the delay is added when the group is opened.
        ArrayList<ArrayList<String[]>> playBackEvents = new ArrayList<ArrayList<String[]>>();
        ArrayList<Integer> touchEventTimings = new ArrayList<Integer>();
        ArrayList<String[]> currentEvents = null;

        String line;
        // Counts every line read, comments included, so the logged number is the file's 1-based
        // line.
        int count = 0;
        while ((line = _bufferedReader.readLine()) != null) {
            count++;
            if (line.startsWith("#"))// comment
                continue;
            else if (line.startsWith(";")) {
                String[] args = line.split("\\s+");
                // "; ElapsedTime 25" splits into ";", "ElapsedTime", "25" and gives 25 ms; any
                // other ';' line, such as ";ElapsedTime 25" with no space, gets 10 ms. A
                // non-numeric value throws NumberFormatException out of parse.
                if ((args.length >= 3) && (args[1].compareToIgnoreCase("ElapsedTime") == 0)) {
                    touchEventTimings.add(Integer.parseInt(args[2]));
                } else {
                    touchEventTimings.add(10);
                }

                // A group is closed when the next ';' line opens a new one; two ';' lines in a row
                // yield an empty group that still becomes an event.
                if (currentEvents != null) {
                    playBackEvents.add(currentEvents);
                }

                currentEvents = new ArrayList<String[]>();
            } else {
                // Point lines before any ';' line get their own group with the 10 ms default.
                if (currentEvents == null) {
                    Log.e(LOG_TAG, "Missing '; ElapsedTime' line, applying workaround");
                    currentEvents = new ArrayList<String[]>();
                    touchEventTimings.add(10);
                }

                String[] args = line.split("\\s+");
                // Fields 0 to 6 are read below
                if (args.length >= 7) {
                    // Field order is id, x, y, timestamp, action, tool type, pressure; any fields
                    // past these are kept but not read.
                    currentEvents.add(args);
                } else {
                    Log.e(LOG_TAG, "WhiteboardTouchEvent.parse():  Line " + count + " is invalid: '" + line + "'");
                }
            }
        }

        // The last group has no following ';' line to close it.
        if (currentEvents != null) {
            playBackEvents.add(currentEvents);
        }

        // Convert to whiteboard touch event
        ArrayList<PlaybackEvent> results = new ArrayList<PlaybackEvent>();

        Log.d(LOG_TAG, "Playback event: " + Integer.toString(playBackEvents.size()) + "  timing count: " + Integer.toString
            (touchEventTimings.size()));

        int index = 0;
        for (ArrayList<String[]> touchEvents : playBackEvents) {
            // Sized to the group's point count; constructionTimeIndex fills positions 0 to size-1
            // in file order.
            WhiteboardTouchEvent whiteboardTouchEvent = new WhiteboardTouchEvent(touchEvents.size());
            int constructionTimeIndex = 0;
            for (String[] touchEventStringArray : touchEvents) {
                // Set the x coordinate, y coordinate, id, timestamp,
                // action, tool type and pressure
                whiteboardTouchEvent.updatePointAtPosition(constructionTimeIndex, Float.parseFloat
                        (touchEventStringArray[1]),
                    Float.parseFloat(touchEventStringArray[2]), Integer.parseInt(touchEventStringArray[0]), Long
                    .parseLong
                        (touchEventStringArray[3]),
                    MapActionField(touchEventStringArray[4].replaceAll("(\\r|\\n)", "")), MapToolTypeField
                    (touchEventStringArray[5].replaceAll("(\\r|\\n)", "")),
                    Float.parseFloat(touchEventStringArray[6]));
                constructionTimeIndex++;
            }

            // Falls back to 10 ms if no delay was recorded for this group.
            int elaspleTime = 10;
            if (index < touchEventTimings.size()) {
                elaspleTime = touchEventTimings.get(index);
            }

            results.add(new PlaybackEvent(elaspleTime, whiteboardTouchEvent));
            index++;
        }

        return results;
    }

    /**
     * Shuts down this parser.
     */
    public void close() throws IOException {
        _bufferedReader.close();
    }

    /**
     * class for capturing playback event
     */
    class PlaybackEvent {
        /**
         * Wait before injecting touchEvent; the playback receiver passes it to postDelayed.
         */
        public final int delayInMs;
        public final WhiteboardTouchEvent touchEvent;

        public PlaybackEvent(int delayInMillisecond, WhiteboardTouchEvent touchEvent_) {
            delayInMs = delayInMillisecond;
            touchEvent = touchEvent_;
        }
    }
}
