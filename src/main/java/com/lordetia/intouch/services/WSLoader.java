package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLRequest;
import com.galdaro.nmcorekit.libs.network.NMWSLoader;
import com.lordetia.intouch.objects.AuthObj;

import java.util.concurrent.Executor;

/**
 * Loader of the app's web services. Every request carries the logged-in user's token in
 * X-Auth-Token; before login (no AuthObj or no token) it goes without one.
 */
public class WSLoader extends NMWSLoader<WSError> {

    public WSLoader() {
        this(NMExecutorManager.getServiceExecutor());
    }

    public WSLoader(Executor executor) {
        super(WSError.class, executor);
    }

    /**
     * JSON request: the auth header plus Content-Type application/json.
     */
    @Override
    public NMURLRequest authRequest(String url, NMURLRequest.HTTPMETHOD method, String body) {
        NMURLRequest request = authMultipartRequest(url, method, body);
        request.setValueForHeaderField("Content-Type", "application/json");
        return request;
    }

    /**
     * Multipart request: only the auth header, the entity sets its own Content-Type.
     */
    @Override
    public NMURLRequest authMultipartRequest(String url, NMURLRequest.HTTPMETHOD method, String body) {
        NMURLRequest request = new NMURLRequest(url);
        request.setHttpMethod(method);
        request.setHttpBody(body);
        AuthObj authObj = AuthObj.load();
        if (authObj != null && authObj.authToken != null) {
            request.setValueForHeaderField("X-Auth-Token", authObj.authToken);
        }
        return request;
    }
}
