package com.norletor.enw.kapp.lifeCycle;

import android.view.Window;

/**
 * Interface to handle application navigations and status bar. This is used to
 * hide/show the navigation and status bar
 */
public interface ISystemUISessionManager {
    // Manage Navigation Bar  
    boolean isNavigationBarVisible();
    boolean isNavigationBarVisible(Window window);
    void showNavigationBar();
    void hideNavigationBar();
    
    // Manage Status Bar
    boolean isStatusBarVisible();
    void showStatusBar();
    void hideStatusBar();
   
    // Manage System Session
    void endSession();
}
