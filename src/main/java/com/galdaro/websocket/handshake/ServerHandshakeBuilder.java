/*
 * Mutable server handshake that also lets the HTTP status code and message be set.
 */
package com.galdaro.websocket.handshake;

public interface ServerHandshakeBuilder extends HandshakeBuilder, ServerHandshake {
	public void setHttpStatusMessage ( String message );
	public void setHttpStatus ( short status );
}
