package com.lordetia.intouch.services;

import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.MessageObj;

import java.net.URI;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The live socket of one chat, at CompanyObj.chatAPIUrl + chatId + "?userid=" + the user's id.
 * Frames are flat JSON objects both ways. The callbacks come on the socket's own thread.
 */
public class MxTSocket extends WebSocketClient {

    public interface ChatCallback {
        void onReceiverMessage(MessageObj message);

        void onSocketOpened();

        void onSocketClosed(int code, String reason, boolean remote);

        void onSocketError(Exception ex);
    }

    private final ChatCallback callback;

    private MxTSocket(URI uri, ChatCallback callback) {
        super(uri);
        this.callback = callback;
    }

    /**
     * A new, not yet connected socket for the chat.
     */
    public static MxTSocket createSocket(String chatId, ChatCallback callback) {
        return new MxTSocket(URI.create(CompanyObj.load().chatAPIUrl + chatId + "?userid=" + AuthObj.load().userId), callback);
    }

    /**
     * The frame telling the chat's other members that the user is typing.
     */
    public static String creatTypingMessage(String chatId) {
        return createFrame("", chatId, null, MessageObj.ChatStatus.Typing);
    }

    /**
     * The frame of a message, with its attachment when media is not null.
     */
    public static String createMessage(String msg, String chatId, MediaObj media) {
        return createFrame(msg, chatId, media, MessageObj.ChatStatus.Complete);
    }

    private static String createFrame(String msg, String chatId, MediaObj media, MessageObj.ChatStatus status) {
        HashMap<String, String> frame = new HashMap<String, String>();
        frame.put("message", msg);
        frame.put("uuid", chatId);
        frame.put("author", AuthObj.load().userId);
        frame.put("attachmentId", media != null ? media.mediaId : "");
        frame.put("mediaType", media != null && media.mediaType != null ? media.mediaType : "");
        frame.put("status", status.name());
        return new JSONObject(frame).toString();
    }

    public void disconnect() {
        close();
    }

    /**
     * Sends the frame while the socket is open; otherwise the frame is dropped.
     */
    public void sendMessage(String frame) {
        if (isOpen()) {
            send(frame);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        callback.onSocketOpened();
    }

    @Override
    public void onMessage(String message) {
        MessageObj messageObj = MessageObj.parse(message);
        if (messageObj != null) {
            callback.onReceiverMessage(messageObj);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        callback.onSocketClosed(code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        callback.onSocketError(ex);
    }
}
