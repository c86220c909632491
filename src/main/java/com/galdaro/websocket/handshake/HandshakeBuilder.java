/*
 * Handshake data whose header fields and body content can be set.
 */
package com.galdaro.websocket.handshake;

public interface HandshakeBuilder extends Handshakedata {
	public void put ( String name, String value );

	public void setContent ( byte[] content );
}
