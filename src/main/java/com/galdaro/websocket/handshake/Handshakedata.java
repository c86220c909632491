/*
 * Read access to a handshake's body bytes and its header fields, which can be looked up by name or
 * iterated.
 */
package com.galdaro.websocket.handshake;

import java.util.Iterator;

public interface Handshakedata {
	public byte[] getContent();
	public Iterator<String> iterateHttpFields();
	public String getFieldValue( String name );
	public boolean hasFieldValue( String name );
}
