/*
 * Application subclass with no members, so it adds no behaviour of its own.
 */
package com.lorrania;

import android.app.Application;

public class MainApplication extends Application {
}
