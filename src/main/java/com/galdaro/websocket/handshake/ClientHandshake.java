/*
 * Client handshake data that adds the requested resource descriptor.
 */
package com.galdaro.websocket.handshake;

public interface ClientHandshake extends Handshakedata {
	public String getResourceDescriptor();
}
