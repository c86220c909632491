/*
 * Sends one HTTP request described by an NMURLRequest through Apache's DefaultHttpClient and turns
 * the reply into an NMURLResponse. The class is a Runnable, so it can be handed to an Executor.
 * run passes the request to startRequest, which picks the request type by HTTP method, copies
 * headers and body, and gives the raw reply to parserResponse. The client's connection manager is
 * then shut down and the optional callback gets the result. stop shuts the client down from
 * outside and reports an unfinished call with a null response.
 */
package com.galdaro.nmcorekit.libs.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class NMURLConnection implements Runnable {

    /**
     * The request last sent; startRequest replaces it with its argument.
     */
    private NMURLRequest request;
    /**
     * Set only by run, so it stays null before run and after stop.
     */
    private NMURLResponse response;
    private DefaultHttpClient httpclient;
    private NMURLConnectionCallback callback;

    /**
     * The timeout is in milliseconds and limits both connecting and waiting for data, so the 30000
     * default allows 30 seconds for each.
     */
    private void init(int timeout) {
        httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
    }

    /**
     * The timeout is read from the request only here, so changing it on the request later has no
     * effect on this connection.
     */
    public NMURLConnection(NMURLRequest req) {
        init(req.getTimeoutInterval());
        this.request = req;
    }

    public NMURLConnection(NMURLRequest req, NMURLConnectionCallback callback) {
        init(req.getTimeoutInterval());
        this.request = req;
        this.callback = callback;
    }

    public static NMURLConnection connectionWithRequest(NMURLRequest req) {
        return new NMURLConnection(req);
    }

    public static NMURLConnection connectionWithRequest(NMURLRequest req, NMURLConnectionCallback callback) {
        return new NMURLConnection(req, callback);
    }

    /**
     * Returns null only for a null req. A failed or unsent request ends with status 500: the
     * response starts at 500, an IOException or bad URI resets it to 500, and a null method
     * matches no branch and leaves it at 500.
     */
    private NMURLResponse startRequest(NMURLRequest req) {
        if (req == null) {
            return null;
        }
        this.request = req;
        NMURLResponse responseLocal = new NMURLResponse(500);
        try {
            // A null URL goes through the URISyntaxException handler, so it ends as a 500
            // response, just like a malformed URL.
            if (request.getUrl() == null) {
                throw new URISyntaxException("", "URL is null");
            }
            // GET and DELETE send headers only, with no body.
            if (request.getHttpMethod() == NMURLRequest.HTTPMETHOD.GET) {
                HttpGet httpget = new HttpGet(new URI(request.getUrl()));
                // setHeader replaces any value already set under the same name.
                Set<String> headerKeys = request.getHttpHeaderFields().keySet();
                for (String key : headerKeys) {
                    httpget.setHeader(key, request.getHttpHeaderFields().get(key));
                }
                HttpResponse response = httpclient.execute(httpget);
                responseLocal = parserResponse(response);
            } else if (request.getHttpMethod() == NMURLRequest.HTTPMETHOD.POST) {
                HttpPost httpPost = new HttpPost(new URI(request.getUrl()));
                if (req.getHttpBody() != null) {
                    // The body is sent as a UTF-8 string entity; a null body gives a POST with no
                    // entity.
                    StringEntity stringEntity = new StringEntity(request.getHttpBody(), HTTP.UTF_8);
                    httpPost.setEntity(stringEntity);
                }
                Set<String> headerKeys = request.getHttpHeaderFields().keySet();
                for (String key : headerKeys) {
                    httpPost.setHeader(key, request.getHttpHeaderFields().get(key));
                }
                HttpResponse response = httpclient.execute(httpPost);
                responseLocal = parserResponse(response);
            } else if (request.getHttpMethod() == NMURLRequest.HTTPMETHOD.MULTIPART) {
                HttpPost httpPost = new HttpPost(new URI(request.getUrl()));
                // The multipart builder is built only here, at send time, so parts added to it
                // before run are included.
                if (req.getMultipartEntity() != null) {
                    HttpEntity httpEntity = request.getMultipartEntity().build();
                    httpPost.setEntity(httpEntity);
                }
                Set<String> headerKeys = request.getHttpHeaderFields().keySet();
                for (String key : headerKeys) {
                    httpPost.setHeader(key, request.getHttpHeaderFields().get(key));
                }
                HttpResponse response = httpclient.execute(httpPost);
                responseLocal = parserResponse(response);
            } else if (request.getHttpMethod() == NMURLRequest.HTTPMETHOD.PUT) {
                HttpPut httpput = new HttpPut(new URI(request.getUrl()));
                if (req.getHttpBody() != null) {
                    StringEntity stringEntity = new StringEntity(request.getHttpBody(), HTTP.UTF_8);
                    httpput.setEntity(stringEntity);
                }
                Set<String> headerKeys = request.getHttpHeaderFields().keySet();
                for (String key : headerKeys) {
                    httpput.setHeader(key, request.getHttpHeaderFields().get(key));
                }
                HttpResponse response = httpclient.execute(httpput);
                responseLocal = parserResponse(response);
            } else if (request.getHttpMethod() == NMURLRequest.HTTPMETHOD.DELETE) {
                HttpDelete httpDelete = new HttpDelete(new URI(request.getUrl()));
                Set<String> headerKeys = request.getHttpHeaderFields().keySet();
                for (String key : headerKeys) {
                    httpDelete.setHeader(key, request.getHttpHeaderFields().get(key));
                }
                HttpResponse response = httpclient.execute(httpDelete);
                responseLocal = parserResponse(response);
            }
        } catch (IOException ex) {
            // Both kinds of failure are logged at SEVERE and give status 500 with no body and no
            // headers.
            Logger.getLogger(NMURLConnection.class.getName()).log(Level.SEVERE, null, ex);
            responseLocal = new NMURLResponse(500);
        } catch (URISyntaxException ex) {
            Logger.getLogger(NMURLConnection.class.getName()).log(Level.SEVERE, null, ex);
            responseLocal = new NMURLResponse(500);
        }

        // Identifier and URL are copied from the request, so a shared callback can tell which
        // request a response belongs to.
        responseLocal.setIdentifier(req.getIdentifier());
        responseLocal.setUrl(req.getUrl());
        return responseLocal;
    }

    /**
     * Copies the status code, the whole body read into memory, and the headers into a new
     * NMURLResponse.
     */
    private NMURLResponse parserResponse(HttpResponse httpResponse) throws IllegalStateException, IOException {
        if (httpResponse == null) {
            return null;
        }
        NMURLResponse nmURLResponse = new NMURLResponse();
        nmURLResponse.setStatusCode(httpResponse.getStatusLine().getStatusCode());

        if (httpResponse.getEntity() != null) {
            InputStream content = httpResponse.getEntity().getContent();
            if (content != null) {
                byte[] bytes = IOUtils.toByteArray(content);
                nmURLResponse.setResponseBody(bytes);
            }
        }

        Header[] allHeaders = httpResponse.getAllHeaders();
        HashMap<String, String> httpHeader = new HashMap<String, String>();
        for (Header header : allHeaders) {
            // Names are uppercased with Locale.US, so "Content-Type" is stored as "CONTENT-TYPE"
            // and lookups must use uppercase keys; a repeated header keeps only its last value.
            httpHeader.put(header.getName().toUpperCase(Locale.US), header.getValue());
        }
        nmURLResponse.setHttpHeaderFields(httpHeader);
        return nmURLResponse;
    }

    public NMURLRequest getRequest() {
        return request;
    }

    public NMURLResponse getResponse() {
        return response;
    }

    public void setCallback(NMURLConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback gets true even when the response carries an error status, such as 500 after
        // a failed connection, so callers must check getStatusCode.
        this.response = startRequest(this.request);
        // Runs before the callback, so connections are released whatever the callback does.
        httpclient.getConnectionManager().shutdown();
        if (this.callback != null) {
            this.callback.onFinished(true, this.response);
        }
    }

    /**
     * Calls the callback with false and null on the calling thread; the response field is left as
     * it was.
     */
    public void stop() {
        if (httpclient != null) {
            httpclient.getConnectionManager().shutdown();
        }
        if (this.callback != null) {
            this.callback.onFinished(false, null);
        }
    }
}
