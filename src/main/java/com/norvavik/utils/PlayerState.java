package com.norvavik.utils;

/**
 * Represents state of media playback
 */
public class PlayerState {
    /**
     * These are int codes, not an enum, so the values must stay distinct.
     */
    public static final int LOADING = 0;
    public static final int PLAY = 1;
    public static final int STOP = 2;
}
