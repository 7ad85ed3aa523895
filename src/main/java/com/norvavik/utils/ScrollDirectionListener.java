package com.norvavik.utils;

/**
 * Receives the direction in which a list is scrolled
 */
public interface ScrollDirectionListener {
    /**
     * Up and down arrive as separate callbacks that carry no scroll distance.
     */
    void onScrollUp();
    void onScrollDown();
}
