/*
 * Creates a WebSocket for an adapter and an already open socket, using either one protocol draft
 * or a list of candidate drafts.
 */
package com.galdaro.websocket;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.drafts.Draft;

import java.net.Socket;
import java.util.List;

public interface WebSocketFactory {
	public WebSocket createWebSocket( WebSocketAdapter adapter, Draft draft, Socket socket );
	public WebSocket createWebSocket( WebSocketAdapter adapter, List<Draft> drafts, Socket socket );
}
