/*
 * Unchecked exception type with no state beyond what RuntimeException provides.
 */
package com.galdaro.websocket.exceptions;

public class WebsocketNotConnectedException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
}
