package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMWSLoader;

/**
 * Callback of a WSLoader request; onFinished gets a WSError that is never null.
 */
public abstract class WSLoaderCallback implements NMWSLoader.NMWSLoaderCallback<WSError> {

    public WSLoaderCallback() {
        super();
    }
}
