/*
 * Read view of a WebSocket frame: its opcode, fin and masking flags and payload, plus append to
 * merge a following frame into this one, which may throw InvalidFrameException.
 */
package com.galdaro.websocket.framing;

import org.java_websocket.exceptions.InvalidFrameException;

import java.nio.ByteBuffer;

public interface Framedata {
	public enum Opcode {
		CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
	}
	public abstract void append ( Framedata nextframe ) throws InvalidFrameException;
	public abstract boolean getTransfereMasked();

	public abstract Opcode getOpcode();

	public abstract ByteBuffer getPayloadData();

	public abstract boolean isFin();

}
