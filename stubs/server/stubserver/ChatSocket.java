// Replacement of the app's servers (stubs/server): the chat socket, wss://api.example:8443/chat/{chatId}?userid={me},
// one connection per open chat. A Complete frame is stored like a posted message and sent to every socket of that
// chat, the sender's included; Typing frames go to the chat's other sockets; messages posted over HTTPS are sent too.
// Frames are flat JSON; '{' and '}' inside strings go out as \u007b / \u007d (the app cuts a frame at its first '}').
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import stubserver.Store.*;

import javax.net.ssl.SSLContext;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

class ChatSocket extends WebSocketServer {
    record Peer(String chatId, String userId) { }

    final Store s;
    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception failure;

    ChatSocket(Store s, InetSocketAddress address, SSLContext ssl, ExecutorService exec) {
        super(address);
        this.s = s;
        setReuseAddr(true);
        setDaemon(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl, exec));
        s.onMessage = this::relay;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null) for (String kv : uri.getRawQuery().split("&"))
            if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')).toLowerCase(Locale.ROOT), Api.decode(kv.substring(kv.indexOf('=') + 1)));
        List<String> candidates = new ArrayList<>(Arrays.asList(uri.getPath().split("/")));
        for (String k : List.of("uuid", "chatid", "id")) if (q.containsKey(k)) candidates.add(q.get(k));
        String user = q.get("userid");
        synchronized (s) {
            Chat chat = candidates.stream().map(s.chats::get).filter(Objects::nonNull).findFirst().orElse(null);
            if (chat == null || (user != null && !chat.users.contains(user))) {
                conn.close(1008, chat == null ? "No such chat" : "Not a member of this chat");
                return;
            }
            conn.setAttachment(new Peer(chat.id, user));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Peer peer = conn.getAttachment();
        if (peer == null) return;
        JsonObject f;
        try {
            JsonElement e = JsonParser.parseString(text);
            f = e.isJsonObject() ? e.getAsJsonObject() : Store.o("message", text, "status", "Complete");
        } catch (RuntimeException e) {
            f = Store.o("message", text, "status", "Complete");
        }
        String message = first(Api.str(f, "message"), Api.str(f, "messageText"), "");
        String attachment = first(Api.str(f, "attachmentId"), Api.str(f, "mediaId"), "");
        String author = first(peer.userId(), Api.str(f, "author"), first(Api.str(f, "sender"), Api.str(f, "messageOwnerId"), null));
        String status = Api.str(f, "status");
        boolean typing = status != null ? !status.equalsIgnoreCase("Complete") : message.isEmpty() && attachment.isEmpty();
        synchronized (s) {
            try {
                if (typing) {
                    if (author != null && s.chat(peer.chatId()).users.contains(author)) {
                        String frame = frame("", "", author, "", null, "Typing", peer.chatId(), s.now());
                        for (WebSocket c : getConnections())
                            if (c.getAttachment() instanceof Peer p && p.chatId().equals(peer.chatId()) && !author.equals(p.userId())) send(c, frame);
                    }
                } else {
                    s.postMessage(peer.chatId(), author, message, attachment); // relayed by relay()
                }
            } catch (Store.ApiError e) {
                System.err.println("stubserver: chat socket frame refused: " + e.getMessage());
            }
        }
    }

    /** Sends a stored message to every socket of its chat (called by the store under its lock). */
    void relay(Message m) {
        Media media = m.attachmentId.isEmpty() ? null : s.media.get(m.attachmentId);
        String frame = frame(m.id, m.text, m.sender, m.attachmentId, media, "Complete", m.chatId, m.created);
        for (WebSocket c : getConnections())
            if (c.getAttachment() instanceof Peer p && p.chatId().equals(m.chatId)) send(c, frame);
    }

    static String frame(String id, String message, String author, String attachmentId, Media media, String status, String chatId, long time) {
        String json = Store.GSON.toJson(Store.o("messageId", id, "message", message, "author", author, "attachmentId", attachmentId,
                "mediaType", media == null ? null : media.mediaType, "attachmentMediaType", media == null ? null : media.attachmentType,
                "lordetiaMessage", "success", "status", status, "uuid", chatId, "time", time));
        String inner = json.substring(1, json.length() - 1); // flat object: any brace inside is inside a string
        return "{" + inner.replace("{", "\\u007b").replace("}", "\\u007d") + "}";
    }
    static String first(String a, String b, String c) { return a != null ? a : b != null ? b : c; }
    static void send(WebSocket c, String frame) {
        try { c.send(frame); } catch (WebsocketNotConnectedException ignored) { }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) { failure = ex; started.countDown(); }
        System.err.println("stubserver: chat socket error: " + ex);
    }

    @Override
    public void onStart() { started.countDown(); }
}
