/*
 * Byte channel that also reports its blocking mode and whether reads or writes are pending, with
 * readMore and writeMore to process them.
 */
package com.galdaro.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import javax.net.ssl.SSLException;

public interface WrappedByteChannel extends ByteChannel {
	boolean isBlocking();
	int readMore( ByteBuffer dst ) throws SSLException;
	boolean isNeedRead();
	void writeMore() throws IOException;
	boolean isNeedWrite();
}
