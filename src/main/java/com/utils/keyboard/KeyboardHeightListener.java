package com.utils.keyboard;

/**
 * Told the keyboard height in pixels (0 when hidden) and the screen orientation.
 */
public interface KeyboardHeightListener {
    void onKeyboardHeightChanged(int height, int orientation);
}
