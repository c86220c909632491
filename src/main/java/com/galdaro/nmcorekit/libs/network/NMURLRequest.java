/*
 * A mutable description of one HTTP call that NMURLConnection reads when it sends: URL, method,
 * timeout, headers, an optional string body and an optional multipart builder, plus an identifier
 * that is copied onto the response.
 */
package com.galdaro.nmcorekit.libs.network;

import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public class NMURLRequest {

    /**
     * MULTIPART is sent as a POST whose entity comes from the multipart builder instead of the
     * string body.
     */
    public enum HTTPMETHOD {
        GET, POST, PUT, DELETE, MULTIPART
    }
    /**
     * In milliseconds; NMURLConnection uses it for both the connect timeout and the socket-read
     * timeout.
     */
    public static final int defaultTimeoutInterval = 30000;
    private String url;
    private int timeoutInterval;
    private HTTPMETHOD httpMethod;
    /**
     * Sent as UTF-8, and only for POST and PUT.
     */
    private String httpBody;
    /**
     * Never sent to the server; it is copied onto the NMURLResponse so callers can match replies,
     * and it is 0 by default.
     */
    private int identifier;
    private HashMap<String, String> httpHeaderFields;
    private MultipartEntityBuilder multipartEntity;

    /**
     * Defaults are GET, 30000 ms, an empty header map and identifier 0; URL, body and multipart
     * builder stay null.
     */
    private void init() {
        this.timeoutInterval = defaultTimeoutInterval;
        this.httpMethod = HTTPMETHOD.GET;
        this.httpHeaderFields = new HashMap<>();
        this.identifier = 0;
    }

    public NMURLRequest(String url) {
        init();
        this.url = url;
    }

    public NMURLRequest(String url, int timeoutInterval) {
        init();
        this.url = url;
        this.timeoutInterval = timeoutInterval;
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public static NMURLRequest requestWithURL(String url) {
        return new NMURLRequest(url);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTimeoutInterval() {
        return timeoutInterval;
    }

    public void setTimeoutInterval(int timeoutInterval) {
        this.timeoutInterval = timeoutInterval;
    }

    public HTTPMETHOD getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HTTPMETHOD httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getHttpBody() {
        return httpBody;
    }

    public void setHttpBody(String httpBody) {
        this.httpBody = httpBody;
    }

    public HashMap<String, String> getHttpHeaderFields() {
        return httpHeaderFields;
    }

    /**
     * Replaces the whole map, so headers set earlier through setValueForHeaderField are dropped.
     */
    public void setHttpHeaderFields(HashMap<String, String> httpHeaderFields) {
        this.httpHeaderFields = httpHeaderFields;
    }

    public void setValueForHeaderField(String headerField, String value) {
        this.httpHeaderFields.put(headerField, value);
    }

    public MultipartEntityBuilder getMultipartEntity() {
        return multipartEntity;
    }

    public void setMultipartEntity(MultipartEntityBuilder multipartEntity) {
        this.multipartEntity = multipartEntity;
    }
}
