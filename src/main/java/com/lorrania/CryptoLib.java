/*
 * Static names the request-building screens combine: an outer map under the action, token and
 * params keys is encrypted and posted as one form field to <domain>/api with the method below.
 * Every screen calls these getters, so changing a value here changes every request.
 */
package com.lorrania;

/**
 * The names and the AES key of the app's request protocol. The stand-in server uses the same values.
 */
public class CryptoLib {

    // The one form field every request is posted in (a constant, since ApiService's @Field needs one).
    public static final String DEFAULT_ACTION = "request";

    // The path under the server address that every request goes to: <domain>/api
    public static String getController() {
        return "api";
    }

    // Outer map key of the action name.
    public static String getAction() {
        return "action";
    }

    // Outer map key of the user's token.
    public static String getToken() {
        return "token";
    }

    // Outer map key of the inner parameter map (JSON text).
    public static String getParameter() {
        return "params";
    }

    public static String getMethod() {
        // Every request built from these names is sent with this method, and its payload goes in
        // the one form field.
        return "POST";
    }

    public static String getDefaultAction() {
        return DEFAULT_ACTION;
    }

    // AES/CBC initialisation vector, 16 characters.
    public static String getIVParam() {
        return "LorraniaAgent-IV";
    }

    // AES-128 key, 16 characters.
    public static String getSKey() {
        return "LorraniaAgentKey";
    }
}
