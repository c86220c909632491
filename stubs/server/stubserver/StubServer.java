// Replacement of the app's servers (stubs/server, a test source root; no android.* classes here).
package stubserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The replacement of the app's servers, one per JVM, in-process.
 * <pre>
 * HTTPS 127.0.0.1:443  api.example/company-domain/   the API (also the company URL from appconfigdata)
 *                      media.example/app-media/      media upload/info/content, share links, mood icons
 *                      app.example/media-service/    avatars;  app.example/reset-password (passwordResetUrl)
 *                      www.vendor.example/privacy-policy.aspx
 * WSS   127.0.0.1:8443 wss://api.example:8443/chat/{chatId}?userid={me}   the chat socket
 * </pre>
 * The test JVM maps the names with -Djdk.net.hosts.file=stubs/hosts and trusts stubs/server/stubserver.p12
 * (password changeit; the server uses it as its key store too, or -Dstubserver.keystore=...).
 * <p>Tests: {@code StubServer server = StubServer.start();} (idempotent, binds once per JVM), then
 * {@code server.store}: seedUser(email, password, first, last) (active, complete profile, TOS accepted, MEMBER of
 * its mail domain's company), company(domain, title) (id: the app's label of the domain, "Acme" for acme.com),
 * join(user, companyId, "GUEST"), issueToken(userId),
 * seedChat(...), seedDiscussion(...), suggest(...), postMessage(...), addComment(...), addMedia(...), unread(userId, companyId),
 * reset(); read its public maps inside {@code synchronized (server.store)}.
 * {@link #outbox()}/{@link #lastMail(String)} (activation codes, invitations, password resets),
 * {@link #expireToken(String)} (401 AUTH_TOKEN_EXPIRED from then on), {@link #dropChatSockets()}, {@link #pushes()} (one per device token;
 * or set store.onPush). Start command: {@code main} seeds a user and prints how to sign in.
 */
public final class StubServer {
    private static StubServer running;
    public final Store store = new Store();
    private HttpsServer https;
    private ChatSocket socket;

    private StubServer() { }

    /** Starts the servers once per JVM and returns the running instance. */
    public static synchronized StubServer start() {
        if (running == null) {
            StubServer server = new StubServer();
            server.bind();
            running = server;
        }
        return running;
    }

    private void bind() {
        try {
            File file = new File(System.getProperty("stubserver.keystore", "stubs/server/stubserver.p12"));
            if (!file.exists()) file = new File(System.getProperty("javax.net.ssl.trustStore", file.getPath()));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) { keys.load(in, "changeit".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            // The address that stubs/hosts gives the app's host names (127.0.0.1 unless a checkout says otherwise).
            InetAddress host = InetAddress.getByName("api.example");
            https = HttpsServer.create(new InetSocketAddress(host, 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", new Api(store));
            https.setExecutor(pool);
            https.start();
            socket = new ChatSocket(store, new InetSocketAddress(host, 8443), ssl, pool);
            socket.start();
            if (!socket.started.await(10, TimeUnit.SECONDS) || socket.failure != null)
                throw new IllegalStateException("chat socket did not start on 8443", socket.failure);
        } catch (Exception e) {
            if (https != null) https.stop(0);
            throw new IllegalStateException("The replacement servers could not start", e);
        }
    }

    /** Every mail sent so far, oldest first. */
    public List<Store.Mail> outbox() { synchronized (store) { return new ArrayList<>(store.outbox); } }

    /** The newest mail to an address, or null. */
    public Store.Mail lastMail(String to) {
        List<Store.Mail> all = outbox();
        for (int k = all.size() - 1; k >= 0; k--) if (all.get(k).to.equalsIgnoreCase(to)) return all.get(k);
        return null;
    }

    /** Requests carrying this X-Auth-Token get 401 AUTH_TOKEN_EXPIRED from now on. */
    public void expireToken(String token) { store.expireToken(token); }

    /** Closes every open chat socket (code 1001, going away), as a restarting chat server does. */
    public void dropChatSockets() { socket.getConnections().forEach(c -> c.close(1001, "Going away")); }

    /** Every push sent so far (one per device token of each recipient). */
    public List<Store.Push> pushes() { synchronized (store) { return new ArrayList<>(store.pushes); } }

    /** Start command: run with the test class path and the JVM settings of the pom's surefire argLine. */
    public static void main(String[] args) throws InterruptedException {
        StubServer server = start();
        Store.User u = server.store.seedUser("ann@acme.com", "Passw0rd!", "Ann", "Archer");
        server.store.seedUser("bob@acme.com", "Passw0rd!", "Bob", "Baker");
        System.out.println("Replacement of the app's servers running: https://api.example/company-domain/ and "
                + Store.CHAT + "; sign in as " + u.email + " / Passw0rd!");
        Thread.currentThread().join();
    }
}
