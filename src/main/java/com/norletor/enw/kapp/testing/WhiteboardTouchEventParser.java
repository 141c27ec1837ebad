/*
 * Turns a recorded touch text file into timed WhiteboardTouchEvent objects. parse() reads the
 * stream given to open(), gathering each group that starts with a "; ElapsedTime N" header into a
 * list of split lines plus a parallel timing list, then builds one event per group, one point per
 * line, and pairs it with its delay. Lines starting with "#" are skipped, and close() closes the
 * reader, so open, parse and close go in that order.
 */
package com.norletor.enw.kapp.testing;

import android.util.Log;
import android.view.MotionEvent;

import com.norletor.enw.whiteboardlite.WhiteboardTouchEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class WhiteboardTouchEventParser {

    private BufferedReader _bufferedReader;

    WhiteboardTouchEventParser() {
    }

    public void open(InputStreamReader filestream) {
        _bufferedReader = new BufferedReader(filestream);
    }

    /**
     * Maps an action name, in any letter case, to the MotionEvent masked action constant; unknown
     * names give -1, as unknown tool type names do below.
     */
    private int MapActionField(String actionField) {
        int maskedAction = -1;
        if(actionField.compareToIgnoreCase("MOVE") == 0) {
            maskedAction = MotionEvent.ACTION_MOVE;
        }
        else if (actionField.compareToIgnoreCase("DOWN") == 0) {
            maskedAction = MotionEvent.ACTION_DOWN;
        }
        else if (actionField.compareToIgnoreCase("UP") == 0) {
            maskedAction = MotionEvent.ACTION_UP;
        }
        else if (actionField.compareToIgnoreCase("POINTER_UP") == 0) {
            maskedAction = MotionEvent.ACTION_POINTER_UP;
        }
        else if (actionField.compareToIgnoreCase("POINTER_DOWN") == 0) {
            maskedAction = MotionEvent.ACTION_POINTER_DOWN;
        }
        return maskedAction;
    }

    private int MapToolTypeField(String toolType) {
        int mappedToolType = -1;
        if (toolType.compareToIgnoreCase("ERASER") == 0) {
            mappedToolType = MotionEvent.TOOL_TYPE_ERASER;
        }
        else if (toolType.compareToIgnoreCase("FINGER") == 0) {
            mappedToolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        else if (toolType.compareToIgnoreCase("MOUSE") == 0) {
            mappedToolType = MotionEvent.TOOL_TYPE_MOUSE;
        }
        else if (toolType.compareToIgnoreCase("STYLUS") == 0) {
            mappedToolType = MotionEvent.TOOL_TYPE_STYLUS;
        }
        else if (toolType.compareToIgnoreCase("UNKNOWN") == 0) {
            mappedToolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        }
        return mappedToolType;
    }

    public ArrayList<PlaybackEvent> parse() throws IOException
    {
        String str;
        String fields[];
        
        int groupIndex = 0;
        ArrayList<ArrayList<String[]>> groupTable = new ArrayList<ArrayList<String[]>>();
        ArrayList<Integer> timingTable = new ArrayList<Integer>();

        ArrayList<String[]> group = null;
        int lineNumber = 0;
        while ((str = _bufferedReader.readLine()) != null)
        {
            lineNumber++;
            if (str.startsWith("#")) { // comment line
                continue;
            }

            else if (str.startsWith(";")) {  // start of a new group, collect the timing information
                // A header such as "; ElapsedTime 35" splits into three fields and records 35; a
                // header without that keyword records null and its group later gets the 10 ms
                // default, while a non-numeric value throws and ends the parse.
                fields = str.split("\\s+");
                Integer elapsedTime = null;
                if (fields.length >= 3) {
                    if (fields[1].compareToIgnoreCase("ElapsedTime") == 0) {
                        elapsedTime = Integer.parseInt(fields[2]);
                    }
                }
                // One timing entry is added each time a group starts, keeping timingTable and
                // groupTable index-aligned; a header followed directly by another header still
                // gives an empty group and an event with no points.
                timingTable.add(elapsedTime);

                if (group != null) {
                    groupTable.add(group);
                }
                group = new ArrayList<String[]>();
            }

            else {
                // Point lines before any header start an implicit group with a null timing, which
                // keeps the two tables aligned.
                if (group == null) {
                    Log.e("Whiteboard", "Missing '; ElapsedTime' line, applying workaround");
                    group = new ArrayList<String[]>();
                    timingTable.add(null);
                }

                fields = str.split("\\s+");
                // A point line needs at least seven whitespace-separated fields; shorter lines are
                // logged with their line number and skipped, and extra fields are ignored.
                if (fields.length >= 7) {
                    group.add(fields);
                }
                else {
                    Log.e("Whiteboard", "WhiteboardTouchEvent.parse():  Line " + lineNumber + " is invalid: '" + str + "'");
                }
            }
        }

        if (group != null) {
            groupTable.add(group);
        }

        ArrayList<PlaybackEvent> playbackEvents = new ArrayList<PlaybackEvent>();
        Log.d("Whiteboard", "Playback event: " + Integer.toString(groupTable.size()) + "  timing count: " + Integer.toString(timingTable.size()));
        for (ArrayList<String[]> groupLine : groupTable) {
            int index = 0;
            WhiteboardTouchEvent event = new WhiteboardTouchEvent(groupLine.size());
            for (String[] line : groupLine) {
                // Fields are read as: 0 an int, 1 and 2 floats, 3 a long, 4 the action name, 5 the
                // tool type name, 6 a float; the line's index within its group is the point
                // position, and a malformed number throws NumberFormatException out of parse.
                event.updatePointAtPosition(index, 
                        Float.parseFloat(line[1]), 
                        Float.parseFloat(line[2]),
                        Integer.parseInt(line[0]), 
                        Long.parseLong(line[3]), 
                        MapActionField(line[4].replaceAll("(\\r|\\n)","")),
                        MapToolTypeField(line[5].replaceAll("(\\r|\\n)","")),
                        Float.parseFloat(line[6]));

                index++;
            }

            int timing = 10;
            if (groupIndex < timingTable.size() && timingTable.get(groupIndex) != null) {
                timing = timingTable.get(groupIndex);
            }

            playbackEvents.add(new PlaybackEvent(timing, event));
            groupIndex++;
        }

        return playbackEvents;
    }

    public void close() throws IOException {
        _bufferedReader.close();
    }

    class PlaybackEvent {
        public PlaybackEvent(int delayInMs, WhiteboardTouchEvent touchEvent) {
            this.delayInMs = delayInMs;
            this.touchEvent = touchEvent;
        }

        public final int delayInMs;
        public final WhiteboardTouchEvent touchEvent;
    }
}
