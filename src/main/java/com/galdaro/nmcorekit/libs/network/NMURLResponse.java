/*
 * Holds the result of an NMURLConnection call: status code, raw body bytes, headers with
 * uppercased names, the request's URL and identifier, and a free map where callers attach parsed
 * objects. Every constructor starts from status 500, a null body and empty maps, so a response
 * built without a reply reads as a server error.
 */
package com.galdaro.nmcorekit.libs.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class NMURLResponse {

    private String url;
    private int statusCode;
    private byte[] responseBody;
    /**
     * When NMURLConnection fills this map the keys are uppercase, such as "CONTENT-TYPE".
     */
    private HashMap<String, String> httpHeaderFields;
    /**
     * It is 0 unless set; NMURLConnection copies it from the request.
     */
    private int identifier;
    /**
     * NMURLConnection does not fill this map; it holds only what callers store through setObject.
     */
    private HashMap<String, Object> data;

    private void init() {
        this.statusCode = 500;
        this.responseBody = null;
        this.httpHeaderFields = new HashMap<>();
        this.data = new HashMap<>();
    }

    public NMURLResponse() {
        init();
    }

    public NMURLResponse(int statusCode) {
        init();
        this.statusCode = statusCode;
    }

    public NMURLResponse(int statusCode, byte[] responseBody) {
        init();
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public NMURLResponse(int statusCode, byte[] responseBody, HashMap<String, String> httpHeaderFields) {
        init();
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        // The given map is stored as it is, so passing null replaces the empty default with null.
        this.httpHeaderFields = httpHeaderFields;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    public HashMap<String, String> getHttpHeaderFields() {
        return httpHeaderFields;
    }

    public void setHttpHeaderFields(HashMap<String, String> httpHeaderFields) {
        this.httpHeaderFields = httpHeaderFields;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void setObject(String key, Object obj) {
        this.data.put(key, obj);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public Object getObject(String key) {
        if (this.data.containsKey(key)) {
            return this.data.get(key);
        }
        return null;
    }

    public String getResponseString() {
        if (this.responseBody != null && this.responseBody.length > 0) {
            // Decodes as UTF-8. Returns "" when the body is null or empty.
            return new String(this.responseBody, StandardCharsets.UTF_8);
        }
        return "";
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
