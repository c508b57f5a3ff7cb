/*
 * Inherits ServiceLoader's fetch and its parsing of "operators" unchanged; the constructor only
 * passes both arguments up.
 */
package com.lorrania.loader;

import android.content.Context;

import com.lorrania.api.HttpRequest;

/**
 * Loads the card operators of PrepaidFragment. The reply has the same shape as ServiceLoader's:
 * data {"operators":[{"id":..,"name":..}]}.
 */
public class RequestLoader extends ServiceLoader {

    public RequestLoader(Context context, HttpRequest request) {
        super(context, request);
    }
}
