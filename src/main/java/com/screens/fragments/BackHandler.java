package com.screens.fragments;

/**
 * A fragment that handles the back button itself. True means the press was used.
 */
public interface BackHandler {
    boolean handleBackPress();
}
