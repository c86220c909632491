/*
 * Server handshake data that adds the HTTP status code and message.
 */
package com.galdaro.websocket.handshake;

public interface ServerHandshake extends Handshakedata {
	public short getHttpStatus();
	public String getHttpStatusMessage();
}
