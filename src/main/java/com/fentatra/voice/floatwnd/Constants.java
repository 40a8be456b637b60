package com.fentatra.voice.floatwnd;

/**
 * Text colours of the float panels' rows (the panels have a dark background).
 */
public class Constants {
    /**
     * ARGB, both fully opaque (alpha 0xFF).
     */
    public static final int TEXT_SELECTED_COLOR = 0xFFFFC107;
    public static final int TEXT_UNSELECTED_COLOR = 0xFFFFFFFF;
}
