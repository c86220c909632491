// Replacement of the app's servers (stubs/server): the HTTPS router. It dispatches on the Host header and
// the first path segment (repeated '/' collapsed): api.example/company-domain/ (the API and company URL),
// media.example/app-media/ and app.example/media-service/ (media, mood icons, avatars), app.example/reset-password
// and www.vendor.example/privacy-policy.aspx. Errors: status >= 400, X-Error-Code / X-Error-Message, JSON body.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import stubserver.Store.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;

import static stubserver.Store.*;

class Api implements HttpHandler {
    interface H { Object run(Req r, String[] a) throws Exception; }
    record Route(String method, String[] parts, H h) { }
    record Bytes(String type, byte[] data) { }

    final Store s;
    /** first path segment -> host it belongs to, and its routes */
    final Map<String, String> hosts = Map.of("company-domain", "api.example", "app-media", "media.example",
            "media-service", "app.example", "reset-password", "app.example", "privacy-policy.aspx", "www.vendor.example");
    final Map<String, List<Route>> routes = new HashMap<>();
    static final Set<String> OPEN = Set.of("company-domain/register", "company-domain/validateauth/v3", "company-domain/validateauth",
            "company-domain/users/login", "company-domain/users/passwordrecoveryemail", "reset-password/", "privacy-policy.aspx/");

    /** One request: method, path segments after the base, query (keys lower-cased), body, token user. */
    static final class Req {
        String method, contentType, user, token;
        String[] seg;
        final Map<String, String> q = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] raw;
        private JsonObject body;
        JsonObject body() {
            if (body == null) {
                try {
                    JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                    body = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (RuntimeException x) { body = new JsonObject(); }
            }
            return body;
        }
        String q(String k) { return q.get(k.toLowerCase(Locale.ROOT)); }
        boolean qb(String k) { String v = q(k); return v != null && (v.equalsIgnoreCase("true") || v.equals("1")); }
        long ql(String k, long def) { try { return Long.parseLong(q(k)); } catch (RuntimeException e) { return def; } }
        int qi(String k) { return (int) ql(k, 0); }
        String s(String k) { return str(body(), k); }
        List<String> list(String k) {
            JsonElement e = body().get(k);
            List<String> l = new ArrayList<>();
            if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) l.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
            return l;
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
    /** true/false, 1/0 and "true"/"1" all count (the app's Gson may write booleans as 1/0). */
    static boolean truthy(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return false;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        if (e.getAsJsonPrimitive().isNumber()) return e.getAsDouble() != 0;
        return e.getAsString().equalsIgnoreCase("true") || e.getAsString().equals("1");
    }
    static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }
    static <T> List<JsonObject> map(List<T> l, Function<T, JsonObject> f) { return l.stream().map(f).collect(Collectors.toList()); }

    void on(String base, String method, String pattern, H h) {
        routes.computeIfAbsent(base, k -> new ArrayList<>()).add(new Route(method, pattern.isEmpty() ? new String[0] : pattern.split("/"), h));
    }
    void api(String method, String pattern, H h) { on("company-domain", method, pattern, h); }
    void media(String method, String pattern, H h) { on("app-media", method, pattern, h); on("media-service", method, pattern, h); }

    Api(Store s) {
        this.s = s;
        // ---- auth, register, TOS
        api("POST", "register", (r, a) -> s.register(r.s("email")));
        H validate = (r, a) -> { s.validate(r.q("authcode"), r.q("useremail"), r.s("password")); return null; };
        api("POST", "validateauth/v3", validate);
        api("POST", "validateauth", validate);
        api("POST", "users/login", (r, a) -> s.login(r.s("email"), r.s("password")));
        api("POST", "users/passwordrecoveryemail", (r, a) -> { s.passwordRecovery(r.q("email")); return null; });
        api("PUT", "users/*/changepassword", (r, a) -> { s.changePassword(a[0], r.s("oldPassword"), r.s("password")); return null; });
        api("GET", "tos/*", (r, a) -> {
            if (!a[0].equals(s.tosVersion)) throw notFound("Terms of service", a[0]);
            return o("content", "<html><body><h1>Terms of Service</h1><p>Version " + s.tosVersion
                    + ".</p><p>Use this service for your company's work. Keep your password secret.</p></body></html>");
        });
        api("PUT", "users/*/tos/*", (r, a) -> { s.acceptTos(a[0], a[1], r.s("status")); return null; });
        // ---- users, profile
        api("POST", "users/invite", (r, a) -> {
            List<JsonObject> people = new ArrayList<>();
            JsonElement e = r.body().get("inviteUsers");
            if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) people.add(x.getAsJsonObject());
            s.invite(r.s("inviteeUserId"), r.s("companyCode"), r.s("chatId"), r.s("discussionId"), r.s("message"), people);
            return null;
        });
        api("GET", "users/*", (r, a) -> s.userJson(s.user(a[0]), null, r.q("requestedby") == null || a[0].equals(r.q("requestedby"))));
        api("PUT", "users/*", (r, a) -> { s.updateProfile(a[0], r.body()); return null; });
        api("POST", "users/*", (r, a) -> {
            User u = s.user(a[0]);
            if (r.q("imageid") != null) { u.set("avatarImageId", s.mediaItem(r.q("imageid")).id); s.touch(u); }
            return null;
        });
        api("PUT", "users/*/status", (r, a) -> { s.touch(s.user(a[0]).set("currentStatus", r.s("currentStatus"))); return null; });
        api("PUT", "users/*/notes", (r, a) -> { s.addNote(a[0], r.s("userId"), r.s("noteContent")); return null; });
        api("PUT", "users/*/moodicon", (r, a) -> { s.moodIcon(a[0], r.s("mediaId"), true); return null; });
        api("DELETE", "users/*/moodicon", (r, a) -> { s.moodIcon(a[0], r.q("moodiconid"), false); return null; });
        api("GET", "users/*/mycompanylist", (r, a) -> o("userId", a[0], "userCompanies", s.userCompanies(s.user(a[0]))));
        api("GET", "users/*/companylist", (r, a) -> o("userId", a[0], "userCompanies", s.userCompanies(s.user(a[0]))));
        api("GET", "users/*/getdata", (r, a) -> s.getData(s.user(a[0]).id, s.company(r.q("companyCode")).id,
                r.qi("dps"), r.qi("dcps"), r.qi("cps"), r.qi("cmps"), r.qb("did")));
        // ---- devices
        api("PUT", "users/*/devices/register", (r, a) -> {
            String token = r.s("pushNotificationToken");
            if (token == null) throw err(400, "BAD_REQUEST", "The device has no push token.");
            s.user(a[0]).devices.put(r.s("deviceId") != null ? r.s("deviceId") : token, token);
            return null;
        });
        api("GET", "users/*/devices", (r, a) -> {
            JsonArray l = new JsonArray();
            s.user(a[0]).devices.forEach((id, t) -> l.add(o("deviceId", id, "deviceType", "ANDROID", "pushNotificationToken", t)));
            return l;
        });
        api("DELETE", "users/*/devices/*/remove", (r, a) -> { s.user(a[0]).devices.values().removeIf(a[1]::equals); return null; });
        // ---- companies
        api("GET", "companies/*/appconfigdata", (r, a) -> s.companyJson(s.company(a[0]), false));
        api("PUT", "companies/setup/self", (r, a) -> s.setupSelf(r.user, r.s("email")));
        api("GET", "companies/*/users/*", (r, a) -> {
            User u = s.user(a[1]);
            u.registrationComplete = true;
            s.touch(u);
            return s.userJson(u, a[0], false);
        });
        // ---- contacts, favorites, groups, invites
        api("GET", "companies/*/users", (r, a) -> {
            long since = r.ql("lastupdated", 0);
            String cid = s.company(a[0]).id;
            List<User> l = desc(s.users.values(), u -> u.active && u.companies.containsKey(cid) && (since <= 1 || u.updated / 1000 >= since));
            return page("users", map(l, u -> s.userJson(u, a[0], false)), r.qi("page"), r.qi("count"));
        });
        api("PUT", "companies/*/users/*/add/*", (r, a) -> { s.favorite(a[1], a[2], true); return null; });
        api("PUT", "companies/*/users/*/remove/*", (r, a) -> { s.favorite(a[1], a[2], false); return null; });
        api("POST", "companies/*/users/*/groups", (r, a) -> o("groupId", s.createGroup(s.company(a[0]).id, a[1], r.s("title")).id));
        api("GET", "companies/*/users/*/groups/v2", (r, a) -> page("userGroups",
                map(desc(s.groups.values(), g -> g.companyId.equals(a[0]) && g.owner.equals(a[1]) && (r.qb("includedeleted") || !g.deleted)), s::groupJson), 0, 0));
        api("GET", "companies/*/users/*/groups", (r, a) -> {
            long since = r.ql("lastupdated", 0);
            return page("userGroups", map(desc(s.groups.values(), g -> g.companyId.equals(a[0]) && g.owner.equals(a[1])
                    && (r.qb("includedeleted") || !g.deleted) && (since <= 1 || g.updated >= since)), s::groupJson), r.qi("page"), r.qi("count"));
        });
        api("PUT", "companies/*/users/*/groups/*", (r, a) -> { Group g = s.group(a[2]); g.title = r.s("title"); s.touch(g); return null; });
        api("DELETE", "companies/*/users/*/groups/*", (r, a) -> { Group g = s.group(a[2]); g.deleted = true; s.touch(g); return null; });
        api("PUT", "companies/*/users/*/groups/*/groupusers/add", (r, a) -> {
            Group g = s.group(a[2]);
            for (String id : r.list("participantIds")) if (!g.users.contains(id)) g.users.add(s.user(id).id);
            s.touch(g);
            return null;
        });
        api("PUT", "companies/*/users/*/groups/*/groupusers/*", (r, a) -> {
            Group g = s.group(a[2]);
            if (!g.users.contains(a[3])) g.users.add(s.user(a[3]).id);
            s.touch(g);
            return null;
        });
        api("DELETE", "companies/*/users/*/groups/*/groupusers/*", (r, a) -> { Group g = s.group(a[2]); g.users.remove(a[3]); s.touch(g); return null; });
        api("GET", "invite/*/v2", (r, a) -> page("invitedUsers", map(desc(s.invites.values(), v -> v.companyId.equals(a[0])
                && v.inviter.equals(r.q("requestorid")) && (r.qb("includecompleted") || !v.complete)), s::inviteJson), r.qi("page"), r.qi("count")));
        api("GET", "invite/*", (r, a) -> {
            long since = r.ql("lastupdated", 0);
            return page("invitedUsers", map(desc(s.invites.values(), v -> v.companyId.equals(a[0]) && v.inviter.equals(r.q("requestorid"))
                    && (since <= 1 || v.updated >= since)), s::inviteJson), 0, 0);
        });
        // ---- chats, messages
        api("POST", "companies/*/chats", (r, a) -> {
            String me = r.s("initiatedUserId") != null ? r.s("initiatedUserId") : r.user;
            return o("chatId", s.createChat(s.company(a[0]).id, s.user(me).id, r.list("participantIds")).id);
        });
        api("DELETE", "chats/*/*", (r, a) -> { s.chat(a[0]).hiddenFor.add(a[1]); return null; });
        api("GET", "companies/*/chats/v2", (r, a) -> {
            String me = r.q("participantid");
            long lu = r.ql("lastupdated", 1);
            return page("chats", map(desc(s.chats.values(), c -> c.companyId.equals(a[0]) && c.users.contains(me)
                    && (r.qb("includedeleted") || !c.hiddenFor.contains(me)) && (lu <= 1 || c.updated < lu)), c -> s.chatJson(c, me)), r.qi("page"), r.qi("cps"));
        });
        api("GET", "companies/*/chats/*/messages/v2", (r, a) -> {
            long lu = r.ql("lastupdated", 1);
            return page("chatMessages", map(desc(s.chat(a[1]).messages, m -> lu <= 1 || m.updated < lu), s::messageJson), r.qi("page"), r.qi("cmps"));
        });
        api("POST", "companies/*/chats/*/messages", (r, a) -> {
            Message m = s.postMessage(a[1], r.s("messageOwnerId") != null ? r.s("messageOwnerId") : r.user, r.s("messageText"), r.s("attachmentId"));
            return o("chatMessageId", m.id, "createdDate", t(m.created), "lastUpdatedDate", i(m.updated));
        });
        api("PUT", "companies/*/chats/*/messages/*/participantstatuses", (r, a) -> {
            s.readMessage(a[1], a[2], r.s("participantId") != null ? r.s("participantId") : r.user, r.s("readStatus"));
            return null;
        });
        // ---- discussions, comments, participants, suggestions
        api("POST", "companies/*/discussions", (r, a) -> {
            Discussion d = s.createDiscussion(s.company(a[0]).id, r.s("initiatedUserId"), r.s("discussionTitle"), r.s("description"),
                    r.s("mediaid"), r.list("participants"));
            return o("discussionId", d.id, "createdTime", t(d.created), "lastUpdatedTime", t(d.updated));
        });
        api("GET", "companies/*/discussionsbysearch/v2", (r, a) -> {
            String me = r.q("requestedby");
            long lu = r.ql("lastupdated", 1);
            return page("discussions", map(desc(s.discussions.values(), d -> d.companyId.equals(a[0]) && d.participants.containsKey(me)
                    && (r.qb("did") || !d.deleted) && (lu <= 1 || d.updated < lu)), s::discussionJson), r.qi("page"), r.qi("dps"));
        });
        api("DELETE", "companies/*/discussions/*", (r, a) -> { Discussion d = s.discussion(a[1]); d.deleted = true; s.touch(d); return null; });
        api("PUT", "companies/*/discussions/*/rename", (r, a) -> {
            Discussion d = s.owned(a[1], r.s("discussionOwnerId"));
            d.title = Objects.toString(r.s("discussionTitle"), d.title);
            s.touch(d);
            return null;
        });
        api("PUT", "companies/*/discussions/*", (r, a) -> {
            Discussion d = s.owned(a[1], r.s("discussionOwnerId"));
            d.status = "CLOSED".equalsIgnoreCase(r.s("discussionStatus")) ? "CLOSED" : "OPEN";
            s.touch(d);
            return null;
        });
        api("GET", "companies/*/discussions/*/participants/*", (r, a) -> {
            Discussion d = s.discussion(a[1]);
            if (!d.participants.containsKey(a[2])) throw notFound("Participant", a[2]);
            d.participants.put(a[2], r.qb("receiveemails"));
            s.touch(d);
            return null;
        });
        api("PUT", "companies/*/discussions/*/readstatus", (r, a) -> {
            s.discussion(a[1]).read.put(r.s("participantId"), "UNREAD".equals(r.s("discussionReadStatus")) ? "UNREAD" : "READ");
            return null;
        });
        api("PUT", "companies/*/discussions/*/inappropriateflag", (r, a) -> {
            Discussion d = s.discussion(a[1]);
            d.flagBy = r.s("userId");
            d.flagTime = d.flagBy == null ? 0 : s.now();
            s.touch(d);
            return null;
        });
        api("PUT", "companies/*/discussions/*/participants", (r, a) -> {
            s.addParticipants(a[1], r.s("discussionOwnerId"), r.list("participantsToAdd"));
            return null;
        });
        api("DELETE", "companies/*/discussions/*/participants", (r, a) -> {
            s.removeParticipant(a[1], r.q("ownerid"), r.q("participanttoremove"));
            return null;
        });
        api("PUT", "companies/*/discussions/*/suggestparticipantrequests", (r, a) -> {
            s.suggest(a[1], r.s("requestingParticipantId"), r.s("participantToAdd"));
            return null;
        });
        api("DELETE", "companies/*/discussions/*/suggestparticipantrequests", (r, a) -> {
            s.rejectSuggestion(a[1], r.q("ownerid"), r.q("participanttoremove"));
            return null;
        });
        api("GET", "companies/*/discussions/*/suggestparticipantrequests/v3", (r, a) -> page("discussionUserRequests",
                map(desc(s.discussion(a[1]).requests, x -> r.qb("includecompleted") || !x.complete), s::requestJson), r.qi("page"), r.qi("count")));
        api("POST", "companies/*/discussions/*/comments", (r, a) -> {
            Comment c = s.addComment(a[1], r.s("userId"), r.s("commentText"), r.s("attachmentMediaId"));
            return o("commentId", c.id, "createdTime", t(c.created), "lastUpdatedTime", i(c.updated));
        });
        api("GET", "companies/*/discussions/*/comments/v2", (r, a) -> {
            long lu = r.ql("lastupdated", 1);
            return page("comments", map(desc(s.discussion(a[1]).comments, c -> lu <= 1 || c.updated < lu), s::commentJson), r.qi("page"), r.qi("dcps"));
        });
        api("GET", "companies/*/discussions/*/comments", (r, a) -> {
            long since = r.ql("lastupdated", 0);
            return page("comments", map(desc(s.discussion(a[1]).comments, c -> since <= 1 || c.updated >= since), s::commentJson), 0, 0);
        });
        api("PUT", "companies/*/discussions/*/comments/*/readstatus", (r, a) -> {
            s.comment(s.discussion(a[1]), a[2]).read.put(r.s("participantId"), "UNREAD".equals(r.s("discussionReadStatus")) ? "UNREAD" : "READ");
            return null;
        });
        api("PUT", "companies/*/discussions/*/comments/*/inappropriateflag", (r, a) -> {
            Discussion d = s.discussion(a[1]);
            Comment c = s.comment(d, a[2]);
            c.flagBy = r.s("userId");
            c.flagTime = c.flagBy == null ? 0 : s.now();
            s.touch(c);
            s.touch(d);
            return null;
        });
        // ---- media (media.example/app-media/ and app.example/media-service/)
        media("POST", "companies/*/media", (r, a) -> {
            Bytes file = filePart(r);
            Media m = s.addMedia(a[0], r.user, r.headers.get("object-type"), r.headers.getOrDefault("object-id", r.q("filename")), file.type(), file.data());
            if ("SECURE".equalsIgnoreCase(r.headers.get("attachment-type"))) m.attachmentType = "SECURE";
            return s.mediaJson(m);
        });
        media("GET", "companies/*/media/content", (r, a) -> {
            String token = r.q("mediatoken");
            Media m = s.media.values().stream().filter(x -> token != null && token.equals(x.shareToken)).findFirst()
                    .orElseThrow(() -> err(404, "INVALID_MEDIA_TOKEN", "This shared link is not valid."));
            return new Bytes(m.contentType, m.bytes);
        });
        media("GET", "companies/*/media/*", (r, a) -> s.mediaJson(s.mediaItem(a[1])));
        media("GET", "companies/*/media/*/content", (r, a) -> {
            Media m = s.content(a[1], r.q("requesterid") != null ? r.q("requesterid") : r.user, a[0]);
            return new Bytes(m.contentType, m.bytes);
        });
        media("PUT", "companies/*/media/*/mvalidate", (r, a) -> {
            Media m = s.mediaItem(a[1]);
            if (m.shareToken == null) m.shareToken = uid().replace("-", "");
            return o("token", m.shareToken);
        });
        media("PUT", "companies/*/media/*/viewstatus", (r, a) -> {
            s.mediaItem(a[1]).viewedBy.add(r.s("participantId") != null ? r.s("participantId") : r.user);
            return null;
        });
        media("PUT", "companies/*/*", (r, a) -> {
            Media m = s.mediaItem(a[1]);
            m.attachmentType = "SECURE".equalsIgnoreCase(r.s("attachmentType")) ? "SECURE" : "DEFAULT";
            m.recipients.clear();
            m.recipients.addAll(r.list("recipientIDs"));
            s.touch(m);
            return null;
        });
        // ---- web pages: password reset (passwordResetUrl) and the vendor's privacy policy
        on("reset-password", "GET", "", (r, a) -> "<html><body><h1>Reset your password</h1><form method='post'>"
                + "<input type='hidden' name='email' value='" + r.q("email") + "'><input type='hidden' name='code' value='" + r.q("code") + "'>"
                + "<input type='password' name='password'><button>Save</button></form></body></html>");
        on("reset-password", "POST", "", (r, a) -> {
            Map<String, String> f = new HashMap<>();
            for (String kv : new String(r.raw, StandardCharsets.UTF_8).split("&"))
                if (kv.contains("=")) f.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
            s.resetPassword(f.get("email"), f.get("code"), f.get("password"));
            return "<html><body><p>Your password was changed. You can sign in with it now.</p></body></html>";
        });
        on("privacy-policy.aspx", "GET", "", (r, a) -> "<html><body><h1>Privacy policy</h1><p>We keep your data only to run the service.</p></body></html>");
    }

    /** The part named "file" of a multipart/form-data body. */
    static Bytes filePart(Req r) {
        String ct = Objects.toString(r.contentType, "");
        int b = ct.indexOf("boundary=");
        if (b < 0) throw err(400, "BAD_REQUEST", "The upload is not multipart/form-data.");
        String boundary = ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), raw = r.raw;
        for (int at = indexOf(raw, delim, 0); at >= 0; ) {
            int next = indexOf(raw, delim, at + delim.length);
            if (next < 0) break;
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(raw, at, headEnd - at, StandardCharsets.ISO_8859_1);
                if (head.contains("name=\"file\"")) {
                    String type = "application/octet-stream";
                    for (String line : head.split("\r\n"))
                        if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) type = line.substring(13).trim();
                    int fn = head.indexOf("filename=\"");
                    if (fn > 0) r.q.put("filename", head.substring(fn + 10, head.indexOf('"', fn + 10)));
                    return new Bytes(type, Arrays.copyOfRange(raw, headEnd + 4, next - 2)); // -2: the CRLF before the delimiter
                }
            }
            at = next;
        }
        throw err(400, "BAD_REQUEST", "The upload has no part named file.");
    }
    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        try {
            Req r = new Req();
            r.method = method;
            r.raw = ex.getRequestBody().readAllBytes();
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            r.contentType = r.headers.get("content-type");
            r.token = r.headers.get("x-auth-token");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (!kv.isEmpty()) r.q.put(decode(eq < 0 ? kv : kv.substring(0, eq)).toLowerCase(Locale.ROOT), eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
            String[] all = Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).map(Api::decode).toArray(String[]::new);
            String host = Objects.toString(r.headers.get("host"), "").replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            String base = all.length > 0 ? all[0] : "";
            boolean local = host.equals("localhost") || host.equals("127.0.0.1");
            List<Route> list = hosts.containsKey(base) && (local || hosts.get(base).equals(host)) ? routes.get(base) : List.of();
            r.seg = Arrays.copyOfRange(all, Math.min(1, all.length), all.length);
            Object result = null;
            boolean found = false;
            for (Route route : list) {
                String[] args = match(route, r);
                if (args == null) continue;
                found = true;
                synchronized (s) {
                    // sign-in calls may carry the old token: they are how an expired session is renewed
                    r.user = OPEN.contains(base + "/" + String.join("/", route.parts())) ? null : s.tokenUser(r.token);
                    result = route.h().run(r, args);
                }
                break;
            }
            if (!found) throw err(404, "NOT_FOUND", "There is no " + method + " " + host + path + " here.");
            if (result instanceof Bytes b) send(ex, 200, b.type(), b.data());
            else if (result instanceof String html) send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(result == null ? new JsonObject() : result).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ApiError ae = e instanceof ApiError x ? x : err(500, "SERVER_ERROR", "The server failed: " + e);
            if (!(e instanceof ApiError)) e.printStackTrace();
            System.err.println("stubserver: " + method + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + ae.status + " " + ae.code);
            String message = ae.getMessage().replaceAll("[\\r\\n]", " ");
            ex.getResponseHeaders().set("X-Error-Code", ae.code);
            ex.getResponseHeaders().set("X-Error-Message", message);
            send(ex, ae.status, "application/json; charset=UTF-8", GSON.toJson(o("code", ae.code, "message", message)).getBytes(StandardCharsets.UTF_8));
        }
    }
    static String[] match(Route route, Req r) {
        if (!route.method().equalsIgnoreCase(r.method) || route.parts().length != r.seg.length) return null;
        List<String> args = new ArrayList<>();
        for (int k = 0; k < r.seg.length; k++) {
            if (route.parts()[k].equals("*")) args.add(r.seg[k]);
            else if (!route.parts()[k].equalsIgnoreCase(r.seg[k])) return null;
        }
        return args.toArray(new String[0]);
    }
    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
}
