/*
 * Turns an NMURLResponse into an error code and message. Subclasses name the header keys to read
 * and give the fallback values. setResponse marks an error for a null response or for a status of
 * 400 or more, and takes the code and message from those headers when they are present.
 */
package com.galdaro.nmcorekit.libs.network;

public abstract class NMWSError {
    
    private boolean hasError;
    private String codeTag;
    private String messageTag;
    private String code;
    private String message;
    
    /**
     * These abstract methods run before any subclass field initializer, so they must not depend on
     * subclass instance fields.
     */
    public NMWSError() {
        this.codeTag = this.getCodeTag();
        this.messageTag = this.getMessageTag();
        
        this.code = this.getDefaultErrorCode();
        this.message = this.getDefaultErrorMessage();
    }
    
    public abstract String getCodeTag();
    
    public abstract String getMessageTag();
    
    public abstract String getDefaultErrorCode();
    
    public abstract String getDefaultErrorMessage();

    public boolean hasError() {
        return this.hasError;
    }
    
    public String getErrorCode() {
        return this.code;
    }
    
    public String getErrorMessage() {
        return this.message;
    }

    public void setResponse(NMURLResponse response) {
        if (response == null) { 
            this.hasError = true;
        } else {
            // A later successful response clears hasError but keeps any code and message read
            // earlier.
            this.hasError = (response != null) && response.getStatusCode() >= 400;
            
            if (this.hasError) {
                // NMURLConnection stores header names in uppercase, so the tags must be uppercase
                // to match.
                if (response.getHttpHeaderFields().containsKey(this.codeTag)) {
                    this.code = response.getHttpHeaderFields().get(this.codeTag);
                }
                
                if (response.getHttpHeaderFields().containsKey(this.messageTag)) {
                    this.message = response.getHttpHeaderFields().get(this.messageTag);
                }
            }
        }
    }
    
}
