/*
 * Translates pen colours between the service's "#RRGGBB" strings and the integer kinds 1 to 5 held
 * in standardColourMapping. toObjectKind parses a JSON "color" value and picks the nearest of the
 * five standard colours. toWebServiceColour maps a kind back to its string. toARGB returns the
 * parsed colour itself with full alpha. A missing or unparsable colour falls back to kind 1
 * (black) or ARGB 0.
 */
package com.norletor.kapp.webinterface;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ColourConverter {
    public static final String WEB_SERVICE_BLACK_COLOUR = "#000000";
    public static final String WEB_SERVICE_RED_COLOUR = "#FF0015";
    public static final String WEB_SERVICE_GREEN_COLOUR = "#28A049";
    public static final String WEB_SERVICE_BLUE_COLOUR = "#4896C1";
    public static final String WEB_SERVICE_YELLOW_COLOUR = "#FFFF00";

    public static final String DEFAULT_PEN_COLOUR = "#000000";

    /**
     * Order matters: getClosestPenColour keeps the earlier entry on equal distance, and
     * toWebServiceColour returns the first entry with a matching kind.
     */
    private static ColourEntry[] standardColourMapping = {
            new ColourEntry(1, WEB_SERVICE_BLACK_COLOUR),
            new ColourEntry(2, WEB_SERVICE_RED_COLOUR),
            new ColourEntry(4, WEB_SERVICE_BLUE_COLOUR),
            new ColourEntry(5, WEB_SERVICE_YELLOW_COLOUR),
            new ColourEntry(3, WEB_SERVICE_GREEN_COLOUR)
    };

    /**
     * Scans all five entries and keeps the smallest distance. An exact match scores 0, e.g.
     * 0xFF000000 returns kind 1.
     */
    static int getClosestPenColour(int colourARGB)
    {
        int closestObjectKind = 0;

        ColourEntry closestEntry = null;
        int closestDistance = Integer.MAX_VALUE;

        for (ColourEntry colourEntry : standardColourMapping)
        {
            // The first entry seeds the minimum, so the Integer.MAX_VALUE start value is never
            // compared.
            if (closestEntry == null)
            {
                closestEntry = colourEntry;
                closestObjectKind = colourEntry.getObjectKind();
                closestDistance = colorDistance(colourARGB, colourEntry.getColourInteger());
            }
            else
            {
                int dist = colorDistance(colourARGB, colourEntry.getColourInteger());

                if (dist < closestDistance)
                {
                    closestEntry = colourEntry;
                    closestObjectKind = colourEntry.getObjectKind();
                    closestDistance = dist;
                }
            }
        }

        return closestObjectKind;
    }

    //Sum of the squared, luma-weighted differences of the RGB components
    private static int colorDistance(int a, int b)
    {
        // The alpha byte is masked away, so colours that differ only in transparency have distance
        // 0.
        double aRed   = ((a >> 16) & 0xff);
        double aGreen = ((a >> 8) & 0xff);
        double aBlue  = (a & 0xff);

        double bRed   = ((b >> 16) & 0xff);
        double bGreen = ((b >> 8) & 0xff);
        double bBlue  = (b & 0xff);

        // Weights are applied before squaring, so green differences count most and blue least. For
        // white against black, each channel differs by 255: 76.245² + 149.685² + 29.07² ≈ 5813.30
        // + 22405.60 + 845.06 = 29063.96, truncated to 29063.
        double result = Math.pow((aRed-bRed) * 0.299, 2.0) + Math.pow((aGreen-bGreen) * 0.587, 2.0)
                + Math.pow((aBlue-bBlue) * 0.114, 2.0);

        return (int)result;
    }

    public static int toARGB(JSONObject jsonObject)
        throws JSONException
    {
        int argb = 0;

        try
        {
            // A missing "color" leaves argb at 0, the same value an unparsable string produces.
            if (jsonObject.has("color"))
            {
                String webServiceColour = jsonObject.getString("color");

                if (webServiceColour != null)
                {
                    argb = Color.parseColor(webServiceColour);
                    // Forces the alpha byte to 0xFF, so "#80FF0000" becomes 0xFFFF0000.
                    argb |= 0xFF000000;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // if we can't parse the colour then set it to 0
            argb = 0;
        }

        return argb;
    }

    public static int toObjectKind(JSONObject jsonObject)
        throws JSONException
    {
        int colour = 1;

        try
        {
            if (jsonObject.has("color"))
            {
                String webServiceColour = jsonObject.getString("color");

                if (webServiceColour != null)
                {
                    // No alpha forcing is needed here because colorDistance ignores the alpha
                    // byte.
                    int argb = Color.parseColor(webServiceColour);
                    colour = getClosestPenColour(argb);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // if we can't parse the colour then just set it to black
            colour = 1;
        }

        return colour;
    }

    public static String toWebServiceColour(int objectKind)
    {
        for (ColourEntry colourEntry : standardColourMapping)
        {
            if (colourEntry.getObjectKind() == objectKind)
            {
                return colourEntry.getColourString();
            }
        }

        // An unknown kind, such as 0 or 6, falls back to black.
        return WEB_SERVICE_BLACK_COLOUR;
    }

    private static class ColourEntry
    {
        private final int colourInteger;
        private final int kind;
        private final String htmlStr;

        public ColourEntry(int kind, String htmlStr)
        {
            this.kind = kind;
            this.htmlStr = htmlStr;
            // Parsed once when the static table is built, so lookups compare integers only.
            this.colourInteger = Color.parseColor(htmlStr);
        }

        public int getObjectKind() { return kind; }
        public String getColourString() { return htmlStr; }
        public int getColourInteger() { return colourInteger; }
    }
}
