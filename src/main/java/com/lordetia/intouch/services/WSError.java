package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMWSError;

/**
 * Error of a web service call. The server sends its code and message in the X-Error-Code and
 * X-Error-Message headers; NMURLConnection upper-cases header names, so the tags are upper case.
 * A new WSError has no error until setResponse is given a failed response (or null).
 */
public class WSError extends NMWSError {

    public WSError() {
        super();
    }

    @Override
    public String getCodeTag() {
        return "X-ERROR-CODE";
    }

    @Override
    public String getMessageTag() {
        return "X-ERROR-MESSAGE";
    }

    @Override
    public String getDefaultErrorCode() {
        return "WS_COMMON_ERROR";
    }

    @Override
    public String getDefaultErrorMessage() {
        return "Cannot reach the server. Please check your connection and try again.";
    }
}
