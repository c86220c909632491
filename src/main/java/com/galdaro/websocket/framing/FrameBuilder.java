/*
 * Mutable counterpart of Framedata that lets a frame's fin flag, opcode, payload and masking flag
 * be set; setPayload may reject the data with InvalidDataException.
 */
package com.galdaro.websocket.framing;

import org.java_websocket.exceptions.InvalidDataException;

import java.nio.ByteBuffer;

public interface FrameBuilder extends Framedata {
	public abstract void setFin ( boolean fin );
	public abstract void setOptcode ( Opcode optcode );
	public abstract void setPayload ( ByteBuffer payload ) throws InvalidDataException;
	public abstract void setTransferemasked( boolean transferemasked );
}
