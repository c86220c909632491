/*
 * Mutable client handshake that also lets the resource descriptor be set.
 */
package com.galdaro.websocket.handshake;

public interface ClientHandshakeBuilder extends HandshakeBuilder, ClientHandshake {
	public void setResourceDescriptor ( String resourcedescriptor );
}
