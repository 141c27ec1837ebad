package com.norletor.commoncommandbar.themes;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The command bar's standard themes, and the upper-case names an app's manifest meta-data uses
 * for them.
 */
public class ThemeValues {
    public static final Collection<String> standartThemes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "CCBThemeDark", "CCBThemeTranslucent")));

    public static final Map<String, String> standartThemesFromManifest;

    static {
        Map<String, String> themes = new HashMap<>();
        themes.put("DARK", "CCBThemeDark");
        themes.put("TRANSLUCENT", "CCBThemeTranslucent");
        standartThemesFromManifest = Collections.unmodifiableMap(themes);
    }
}
