/*
 * Declares a single callback, onComplete, which takes no arguments and returns nothing.
 */
package com.lorrania.callback;

public interface CompletionCallback {
    void onComplete();
}
