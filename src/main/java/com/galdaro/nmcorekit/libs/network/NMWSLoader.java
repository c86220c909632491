/*
 * Builds authenticated HTTP requests (GET, POST, PUT, DELETE, multipart) through the subclass
 * methods authRequest and authMultipartRequest, adds the caller's headers, and runs each request
 * as an NMURLConnection task. When a connection finishes, work is posted to
 * NMExecutorManager.getDatabaseExecutor(). That work creates a fresh T by reflection, stores the
 * response in it and passes both to the callback. The callback, the latest connection and the
 * executor are instance state shared by every call. The callback used is whichever one is set when
 * the response arrives, and cancel reaches only the most recently started connection.
 */
package com.galdaro.nmcorekit.libs.network;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Subclasses decide how requests are authenticated. T needs an accessible no-argument constructor,
 * since startRequest creates it with Class.newInstance.
 */
public abstract class NMWSLoader<T extends NMWSError> {

    private Class<T> clazz;
    /**
     * Holds only the connection from the latest startRequest; earlier connections can no longer be
     * stopped through cancel.
     */
    private NMURLConnection connection;
    /**
     * May be null, in which case startRequest runs each request on its own short-lived pool.
     */
    private final Executor executor;
    private NMWSLoaderCallback<T> callback;

    public NMWSLoader(Class<T> clazz,Executor executor){
        this.clazz = clazz;
        this.executor = executor;
    }

    /**
     * Overloads that take a callback replace the shared field before sending, so the new callback
     * also receives responses for earlier requests still pending.
     */
    public void get(String url, HashMap<String, String> httpHeaderFields, NMWSLoaderCallback<T> callback){
        this.callback = callback;
        get(url, httpHeaderFields);
    }

    public void get(String url, HashMap<String, String> httpHeaderFields){

        NMURLRequest request = authRequest(url, NMURLRequest.HTTPMETHOD.GET, null);
        // A null header map means no extra headers. Caller headers are applied after authRequest
        // has built the request.
        if(httpHeaderFields != null){
            for (String key : httpHeaderFields.keySet()){
                request.setValueForHeaderField(key, httpHeaderFields.get(key));
            }
        }

        startRequest(request);
    }

    public void get(String url, HashMap<String, String> httpHeaderFields, int identifier, NMWSLoaderCallback<T> callback){
        this.callback = callback;
        get(url, httpHeaderFields, identifier);
    }

    public void get(String url, HashMap<String, String> httpHeaderFields, int identifier){

        NMURLRequest request = authRequest(url, NMURLRequest.HTTPMETHOD.GET, null);
        if(httpHeaderFields != null){
            for (String key : httpHeaderFields.keySet()){
                request.setValueForHeaderField(key, httpHeaderFields.get(key));
            }
        }

        // The identifier travels with the request; the other GET overloads leave it unset.
        request.setIdentifier(identifier);

        startRequest(request);
    }

    public void post(String url, String httpBody, HashMap<String, String> httpHeaderFields){

        NMURLRequest request = authRequest(url, NMURLRequest.HTTPMETHOD.POST, httpBody);
        if(httpHeaderFields != null){
            for (String key : httpHeaderFields.keySet()){
                request.setValueForHeaderField(key, httpHeaderFields.get(key));
            }
        }

        // Method and body are applied again after authRequest, so the request is a POST carrying
        // this body whatever authRequest set; a null body keeps whatever authRequest put there.
        request.setHttpMethod(NMURLRequest.HTTPMETHOD.POST);
        if(httpBody != null) {
            request.setHttpBody(httpBody);
        }

        startRequest(request);
    }

    public void post(String url, String httpBody, HashMap<String, String> httpHeaderFields, NMWSLoaderCallback<T> callback){
        this.callback = callback;
        post(url, httpBody, httpHeaderFields);
    }

    public void put(String url, String httpBody, HashMap<String, String> httpHeaderFields){

        NMURLRequest request = authRequest(url, NMURLRequest.HTTPMETHOD.PUT, httpBody);
        if(httpHeaderFields != null){
            for (String key : httpHeaderFields.keySet()){
                request.setValueForHeaderField(key, httpHeaderFields.get(key));
            }
        }

        // As in post, PUT and a non-null body are reapplied after authRequest.
        request.setHttpMethod(NMURLRequest.HTTPMETHOD.PUT);
        if(httpBody != null) {
            request.setHttpBody(httpBody);
        }

        startRequest(request);
    }

    public void put(String url, String httpBody, HashMap<String, String> httpHeaderFields,NMWSLoaderCallback<T> callback){
        this.callback = callback;
        put(url, httpBody, httpHeaderFields);
    }

    public void delete(String url, HashMap<String, String> httpHeaderFields){

        NMURLRequest request = authRequest(url, NMURLRequest.HTTPMETHOD.DELETE, null);
        if(httpHeaderFields != null){
            for (String key : httpHeaderFields.keySet()){
                request.setValueForHeaderField(key, httpHeaderFields.get(key));
            }
        }

        request.setHttpMethod(NMURLRequest.HTTPMETHOD.DELETE);

        startRequest(request);
    }

    public void delete(String url, HashMap<String, String> httpHeaderFields,NMWSLoaderCallback<T> callback){
        this.callback = callback;
        delete(url,httpHeaderFields);
    }

    public void multipartPost(String url,MultipartEntityBuilder entity,HashMap<String, String> httpHeaderFields){

        // The multipart content comes only from the entity builder; authMultipartRequest gets a
        // null body, and a null entity is skipped.
        NMURLRequest request = authMultipartRequest(url, NMURLRequest.HTTPMETHOD.MULTIPART, null);
        if(httpHeaderFields != null){
            for (String key : httpHeaderFields.keySet()){
                request.setValueForHeaderField(key, httpHeaderFields.get(key));
            }
        }

        request.setHttpMethod(NMURLRequest.HTTPMETHOD.MULTIPART);
        if(entity != null) {
            request.setMultipartEntity(entity);
        }

        startRequest(request);
    }

    public void multipartPost(String url,MultipartEntityBuilder entity,HashMap<String, String> httpHeaderFields,NMWSLoaderCallback<T> callback){
        this.callback = callback;
        multipartPost(url,entity,httpHeaderFields);
    }

    /**
     * Does nothing before the first request has started.
     */
    public void cancel(){
        if (connection != null){
            connection.stop();
        }
    }

    private void startRequest(NMURLRequest request){

        connection = NMURLConnection.connectionWithRequest(request, new NMURLConnectionCallback() {
            @Override
            public void onFinished(boolean successfully, final NMURLResponse response) {
                NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // With no callback registered, the response is dropped. If T cannot be
                        // instantiated, the exceptions are ignored and the callback is not called.
                        if(callback != null) {
                            try {
                                T t = clazz.newInstance();
                                t.setResponse(response);

                                callback.onFinished(t, response);

                            }catch (InstantiationException | IllegalAccessException ignored){}
                        }
                    }
                });
            }
        });

        // Without an executor, each request gets a new pool of ten threads. Calling shutdown right
        // after execute lets the one submitted connection finish, and then the pool's threads end.
        if(executor!=null) {
            executor.execute(connection);
        }else{
            ExecutorService executor = Executors.newFixedThreadPool(10);
            executor.execute(connection);
            executor.shutdown();
        }
    }

    /**
     * Read again when each response arrives, so setting it after a request has started still takes
     * effect.
     */
    public void setCallback(NMWSLoaderCallback<T> callback) {
        this.callback = callback;
    }

    /**
     * Returns the request for url and method. The body is null for GET and DELETE and may be null
     * for POST and PUT.
     */
    public abstract NMURLRequest authRequest(String url, NMURLRequest.HTTPMETHOD method, String body);

    public abstract NMURLRequest authMultipartRequest(String url, NMURLRequest.HTTPMETHOD method, String body);

    /**
     * Receives T with the response already stored in it, together with that same response.
     */
    public interface NMWSLoaderCallback<T extends NMWSError>{
        void onFinished(T loadedObject, NMURLResponse response);
    }
}
