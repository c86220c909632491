/*
 * Receives the outcome of an NMURLConnection: true and the response after run, or false and null
 * after stop.
 */
package com.galdaro.nmcorekit.libs.network;

public interface NMURLConnectionCallback {
    void onFinished(boolean isFinished, NMURLResponse response);
}
