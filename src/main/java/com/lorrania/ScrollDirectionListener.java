/*
 * Callbacks that report a scroll's direction, up or down.
 */
package com.lorrania;

public interface ScrollDirectionListener {
    void onScrollUp();
    void onScrollDown();
}
