package com.norletor.commoncommandbar.buttons;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Ids of the buttons the command bar knows. Global buttons belong to the whole board and go
 * through the persistent registration; every button this app uses, the back button included, is
 * a regular one, so none is global here.
 */
public class ButtonValues {
    public static final Collection<String> standartButtons = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "button_pen_tool", "button_wb_snapshot", "button_add_new", "button_lobby", "button_id_back")));

    public static final Collection<String> globalButtons = Collections.emptySet();
}
