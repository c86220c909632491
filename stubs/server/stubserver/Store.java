// Replacement of the app's servers (stubs/server, a test source root): the in-memory store and the
// rules behind every call of the API, the media hosts and the chat socket. Every public method holds
// the store's lock; read the public collections inside synchronized (store) { ... }.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Store {
    public static final String API = "https://api.example/company-domain/", MEDIA = "https://media.example/app-media/",
            AVATAR = "https://app.example/media-service/", CHAT = "wss://api.example:8443/chat/",
            RESET = "https://app.example/reset-password", TOUCH = "https://app.example/";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final List<String> PUBLIC_DOMAINS = List.of("gmail.com", "googlemail.com", "yahoo.com", "hotmail.com",
            "outlook.com", "live.com", "msn.com", "aol.com", "icloud.com", "me.com", "mail.com", "gmx.com", "gmx.net",
            "yandex.com", "protonmail.com", "zoho.com");
    static final List<String> STATUSES = List.of("Online", "Busy", "Away");
    static final List<String> BOOLS = List.of("lbsEnabled", "primaryLocationIsPrivate", "emailPrivate", "mobilePhoneIsPrivate");
    static final List<String> TEXTS = List.of("firstName", "middleName", "lastName", "nickName", "personalEmail", "jobTitle", "officePhone", "mobilePhone");
    static final List<String> NOT_EDITABLE = List.of("userId", "password", "corporateEmail", "notes", "isGuest", "isDeleted",
            "userTOS", "createdTime", "lastUpdatedTime", "expiryTime", "registrationComplete", "moodIcons", "favorites",
            "userCompanies", "companyName", "requirePasswordChange");

    /** Base of every stored thing: id and times in epoch ms (updated is what the app refreshes by). */
    public static class Item { public String id; public long created, updated; }
    public static class Company extends Item { public String title, domain, logoLight, logoDark; }
    public static class User extends Item {
        public String email, password, code, resetCode, tosVersion, tosStatus;
        public boolean active, deleted, requirePasswordChange, registrationComplete;
        public long tosDate;
        public final Map<String, String> companies = new LinkedHashMap<>(); // company id -> MEMBER | GUEST
        public final List<String> favorites = new ArrayList<>(), moodIcons = new ArrayList<>();
        public final Map<String, List<String>> notes = new LinkedHashMap<>(); // subject user id -> notes
        public final Map<String, String> devices = new LinkedHashMap<>(); // device id -> push token
        final Map<String, Long> noteTimes = new HashMap<>();
        final JsonObject p = new JsonObject(); // profile keys as the app sends them
        /** Sets a profile key (firstName, jobTitle, officePhone, avatarImageId, timeZone, currentStatus...); null removes it. */
        public User set(String key, Object value) {
            if (value == null) p.remove(key); else p.add(key, GSON.toJsonTree(value));
            return this;
        }
        /** A profile key's text; objects and lists as JSON. */
        public String get(String key) { JsonElement e = p.get(key); return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString(); }
    }
    public static class Chat extends Item {
        public String companyId, initiator;
        public final List<String> users = new ArrayList<>();
        public final Set<String> hiddenFor = new HashSet<>();
        public final List<Message> messages = new ArrayList<>();
    }
    public static class Message extends Item {
        public String chatId, sender, text, attachmentId;
        public final Map<String, String> read = new LinkedHashMap<>(); // user id -> READ | UNREAD
        final Map<String, Long> readTimes = new HashMap<>();
    }
    public static class Discussion extends Item {
        public String companyId, initiator, title, description, mediaId, status = "OPEN", flagBy;
        public boolean deleted;
        public long lastCommentTime, flagTime;
        public final Map<String, Boolean> participants = new LinkedHashMap<>(); // user id -> receiveEmails
        final Map<String, Long> joined = new HashMap<>();
        public final Map<String, String> read = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();
        public final List<Request> requests = new ArrayList<>();
    }
    public static class Comment extends Item {
        public String discussionId, author, text, attachmentId, flagBy;
        public long flagTime;
        public final Map<String, String> read = new LinkedHashMap<>();
    }
    public static class Request extends Item { public String discussionId, requester, toAdd; public boolean complete; }
    public static class Group extends Item {
        public String companyId, owner, title; public boolean deleted;
        public final List<String> users = new ArrayList<>();
    }
    public static class Invite extends Item {
        public String inviter, email, firstName, lastName, companyId, chatId, discussionId, message, code;
        public boolean complete;
    }
    public static class Media extends Item {
        public String companyId, owner, objectId, objectType, attachmentType = "DEFAULT", mediaType, contentType, shareToken;
        public byte[] bytes;
        public final List<String> fetches = new ArrayList<>(); // each download's path: company id, "avatar" or "moodicon"
        public final List<String> recipients = new ArrayList<>();
        public final Set<String> viewedBy = new LinkedHashSet<>();
    }
    /** A mail the real service would send: activation code, invitation, password recovery. */
    public static class Mail {
        public final String to, subject, body, code, link;
        Mail(String to, String subject, String body, String code, String link) {
            this.to = to; this.subject = subject; this.body = body; this.code = code; this.link = link;
        }
        public String toString() { return "mail to " + to + ": " + subject + " [" + code + "] " + link; }
    }
    /** A push for one device: data keys id, msg, senderId, type (CHAT | DISCUSSION), companyId. */
    public static class Push {
        public final String userId, token; public final Map<String, String> data;
        Push(String userId, String token, Map<String, String> data) { this.userId = userId; this.token = token; this.data = data; }
        public String toString() { return "push to " + userId + " " + data; }
    }

    public final String tosVersion = "tos-" + uid();
    public final Map<String, Company> companies = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>(); // auth token -> user id
    public final Set<String> expired = new HashSet<>();
    public final Map<String, Chat> chats = new LinkedHashMap<>();
    public final Map<String, Discussion> discussions = new LinkedHashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, Invite> invites = new LinkedHashMap<>();
    public final Map<String, Media> media = new LinkedHashMap<>();
    public final List<Mail> outbox = new ArrayList<>();
    public final List<Push> pushes = new ArrayList<>();
    /** Called (under the lock) for every stored chat message; the chat socket relays it. */
    volatile Consumer<Message> onMessage = m -> { };
    /** Optional: called for every push, e.g. to hand it to the app's receiver. */
    public volatile Consumer<Push> onPush = p -> { };
    private long clock;
    private final Random random = new SecureRandom();

    // ---------------------------------------------------------------- helpers
    static class ApiError extends RuntimeException {
        final int status; final String code;
        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }
    static ApiError err(int status, String code, String message) { return new ApiError(status, code, message); }
    static ApiError notFound(String what, String id) { return err(404, "NOT_FOUND", what + " " + id + " was not found."); }

    /** Strictly increasing epoch ms, so every change sorts after the one before it. */
    synchronized long now() { return clock = Math.max(System.currentTimeMillis(), clock + 1); }
    static String uid() { return UUID.randomUUID().toString(); }
    String code() { return String.format("%06d", random.nextInt(1000000)); }
    static String lc(String s) { return s == null ? null : s.trim().toLowerCase(Locale.ROOT); }
    static String domain(String email) { int at = email == null ? -1 : email.indexOf('@'); return at < 1 ? null : email.substring(at + 1); }
    /** The company id of a mail domain (or address), as the app derives it: the part before the first '.', capitalized. */
    static String cid(String domain) {
        String s = domain.substring(domain.indexOf('@') + 1).split("\\.")[0];
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Date format "T" of the protocol (Date.toString style). */
    static String t(long ms) { return fmt("EEE MMM d HH:mm:ss zzz yyyy", ms); }
    /** Date format "I" of the protocol (yyyy-MM-dd'T'HH:mm:ss.SSS+0000). */
    static String i(long ms) { return fmt("yyyy-MM-dd'T'HH:mm:ss.SSSZ", ms); }
    private static String fmt(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
    /** JSON object from key/value pairs; null values are left out. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2)
            if (kv[k + 1] != null) o.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : GSON.toJsonTree(kv[k + 1]));
        return o;
    }
    static JsonArray arr(Collection<? extends JsonElement> items) { JsonArray a = new JsonArray(); items.forEach(a::add); return a; }
    /** Newest first (updated DESC), the order of every list the app pages through. */
    static <T extends Item> List<T> desc(Collection<T> items, Predicate<T> keep) {
        return items.stream().filter(keep).sorted(Comparator.comparingLong((T x) -> -x.updated).thenComparing(x -> x.id)).collect(Collectors.toList());
    }
    /** One page of a list, under both paging keys the app reads. Pages are 0-based. */
    static JsonObject page(String key, List<? extends JsonElement> all, int page, int size) {
        int n = all.size(), s = size > 0 ? size : Math.max(1, n), pages = Math.max(1, (n + s - 1) / s);
        int from = Math.min(Math.max(page, 0) * s, n);
        JsonObject paging = o("total", n, "count", s, "totalPages", pages, "currentPage", page);
        return o(key, arr(all.subList(from, Math.min(from + s, n))), "paging", paging, "resultsPaging", paging);
    }
    /** A PNG with one solid circle, for avatars and logos. */
    static byte[] png(String seed) {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE); g.fillRect(0, 0, 128, 128);
        g.setColor(Color.getHSBColor((seed.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f)); g.fillOval(8, 8, 112, 112);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { javax.imageio.ImageIO.write(img, "png", out); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }
    void mail(String to, String subject, String body, String code, String link) { outbox.add(new Mail(to, subject, body, code, link)); }
    void push(Collection<String> to, String except, String id, String msg, String type, String companyId) {
        for (String uid : to) {
            User u = users.get(uid);
            if (u == null || uid.equals(except)) continue;
            for (String token : u.devices.values()) {
                Push p = new Push(uid, token, Map.of("id", id, "msg", msg, "senderId", except, "type", type, "companyId", companyId));
                pushes.add(p);
                onPush.accept(p);
            }
        }
    }

    // ---------------------------------------------------------------- lookups
    public synchronized User user(String id) { User u = users.get(id); if (u == null) throw notFound("User", id); return u; }
    public synchronized User byEmail(String email) {
        String e = lc(email);
        return users.values().stream().filter(u -> u.email.equals(e)).findFirst().orElse(null);
    }
    synchronized Company company(String id) { Company c = companies.get(id); if (c == null) throw notFound("Company", id); return c; }
    synchronized Chat chat(String id) { Chat c = chats.get(id); if (c == null) throw notFound("Chat", id); return c; }
    synchronized Discussion discussion(String id) { Discussion d = discussions.get(id); if (d == null) throw notFound("Discussion", id); return d; }
    synchronized Media mediaItem(String id) { Media m = media.get(id); if (m == null) throw notFound("Media", id); return m; }
    synchronized Group group(String id) { Group g = groups.get(id); if (g == null) throw notFound("Group", id); return g; }
    /** The user of an issued token; 401 AUTH_TOKEN_EXPIRED once it was expired, null when unknown. */
    synchronized String tokenUser(String token) {
        if (token == null) return null;
        if (expired.contains(token)) throw err(401, "AUTH_TOKEN_EXPIRED", "Your session has expired. Please sign in again.");
        return tokens.get(token);
    }

    // ---------------------------------------------------------------- seeding (tests)
    /** The company of a mail domain (its id is cid(domain), e.g. "Acme" for acme.com), created when new, with two logo images. */
    public synchronized Company company(String domain, String title) {
        Company c = companies.get(cid(domain));
        if (c != null) return c;
        c = new Company();
        c.id = cid(domain); c.domain = domain;
        c.title = title != null ? title : c.id;
        c.created = c.updated = now();
        companies.put(c.id, c);
        c.logoLight = addMedia(c.id, null, "COMPANY_LOGO", "logo-light.png", "image/png", png(domain)).id;
        c.logoDark = addMedia(c.id, null, "COMPANY_LOGO", "logo-dark.png", "image/png", png(domain + "-dark")).id;
        return c;
    }
    /**
     * An active user ready for the main screen: password set, complete profile (names, job title, office
     * phone, avatar), current TOS accepted, MEMBER of the company of its mail domain (created when new).
     */
    public synchronized User seedUser(String email, String password, String firstName, String lastName) {
        User u = byEmail(email);
        if (u == null) u = newUser(lc(email));
        u.password = password; u.active = true; u.registrationComplete = true;
        u.set("firstName", firstName).set("lastName", lastName).set("jobTitle", "Engineer")
                .set("officePhone", "+1 555 0100").set("timeZone", "0").set("currentStatus", "Online");
        u.set("avatarImageId", addMedia(cid(u.email), u.id, "USER_AVATAR", "avatar.png", "image/png", png(u.email)).id);
        u.tosVersion = tosVersion; u.tosStatus = "accept"; u.tosDate = now();
        if (!PUBLIC_DOMAINS.contains(domain(u.email))) join(u, company(domain(u.email), null).id, "MEMBER");
        touch(u);
        return u;
    }
    /** Adds a user to a company as MEMBER or GUEST. */
    public synchronized void join(User u, String companyId, String role) {
        if (!role.equals(u.companies.get(companyId)) && !"MEMBER".equals(u.companies.get(companyId))) {
            u.companies.put(companyId, role);
            touch(u);
        }
    }
    /** Issues an auth token, as login does (for a stored login in a test). */
    public synchronized String issueToken(String userId) { String t = uid(); tokens.put(t, user(userId).id); return t; }
    /** Expires one token: requests carrying it get 401 AUTH_TOKEN_EXPIRED. */
    public synchronized void expireToken(String token) { expired.add(token); }
    /** Expires every token issued to a user. */
    public synchronized void expireTokensOf(String userId) {
        tokens.forEach((t, u) -> { if (u.equals(userId)) expired.add(t); });
    }
    /** A chat with a first message from its initiator. */
    public synchronized Chat seedChat(String companyId, String fromUserId, String text, String... otherUserIds) {
        Chat c = createChat(companyId, fromUserId, Arrays.asList(otherUserIds));
        postMessage(c.id, fromUserId, text, "");
        return c;
    }
    public synchronized Discussion seedDiscussion(String companyId, String initiator, String title, String description, String... others) {
        return createDiscussion(companyId, initiator, title, description, null, Arrays.asList(others));
    }
    /** Invitations from a user to the company of its mail domain, as users/invite makes them (mailed, pending until signed up). */
    public synchronized void seedInvites(String inviterId, String... emails) {
        List<JsonObject> people = new ArrayList<>();
        for (String e : emails) people.add(o("email", e));
        invite(inviterId, cid(user(inviterId).email), null, null, "", people);
    }
    /** A contact group of a user in its mail domain's company, with these members. */
    public synchronized Group seedGroup(String ownerId, String title, String... memberIds) {
        Group g = createGroup(cid(user(ownerId).email), ownerId, title);
        g.users.addAll(Arrays.asList(memberIds));
        return g;
    }
    /** Clears everything (users, companies, tokens, mails, pushes...). */
    public synchronized void reset() {
        for (Map<?, ?> m : List.of(companies, users, tokens, chats, discussions, groups, invites, media)) m.clear();
        for (Collection<?> c : List.of(expired, outbox, pushes)) c.clear();
    }

    // ---------------------------------------------------------------- users, auth
    synchronized User newUser(String email) {
        User u = new User();
        u.id = uid(); u.email = email; u.created = u.updated = now();
        u.set("firstName", "");
        users.put(u.id, u);
        return u;
    }
    void touch(Item x) { x.updated = now(); }

    public synchronized JsonObject register(String email) {
        email = lc(email);
        String d = domain(email);
        if (d == null) throw err(400, "INVALID_EMAIL", "Please enter a valid email address.");
        User u = byEmail(email);
        if (u != null && u.active) throw err(409, "DUPLICATE_USER_ID", "An account with this email address already exists.");
        final String e = email;
        Invite inv = invites.values().stream().filter(x -> x.email.equals(e)).findFirst().orElse(null);
        if (PUBLIC_DOMAINS.contains(d) && inv == null)
            throw err(400, "INVALID_PUBLIC_DOMAIN", "Please use your company email address. Public mail services can't be used to sign up.");
        // the first user of a new domain sets up its company; an invited guest joins the inviter's company only
        boolean isNew = inv == null && !companies.containsKey(cid(d));
        String companyDomain = (inv == null || companies.containsKey(cid(d)) ? company(d, null) : company(inv.companyId)).domain;
        if (u == null) u = newUser(email);
        if (u.code == null) u.code = code();
        mail(email, "Your activation code", "Welcome! Enter the activation code " + u.code + " in the app to finish signing up.",
                u.code, TOUCH + "activate?email=" + email + "&code=" + u.code);
        return o("isNewCompany", isNew, "companyDomain", companyDomain, "userId", u.id);
    }
    public synchronized void validate(String code, String email, String password) {
        User u = byEmail(email);
        if (u == null || u.code == null || !u.code.equals(code == null ? null : code.trim()))
            throw err(400, "INVALID_AUTH_CODE", "The activation code is not correct. Please check the email we sent you.");
        u.password = password; u.active = true; u.code = null;
        if (companies.containsKey(cid(u.email))) join(u, cid(u.email), "MEMBER");
        for (Invite inv : invites.values()) if (inv.email.equals(u.email) && !inv.complete) completeInvite(inv, u);
        touch(u);
    }
    public synchronized JsonObject login(String email, String password) {
        User u = byEmail(email);
        if (u == null || !u.active || u.deleted || password == null || !password.equals(u.password))
            throw err(400, "INVALID_CREDENTIALS", "The email address or password is not correct.");
        return o("userId", u.id, "authToken", issueToken(u.id), "requirePasswordChange", u.requirePasswordChange,
                "userCompanies", userCompanies(u), "moodIcons", u.moodIcons, "favorites", u.favorites);
    }
    public synchronized void passwordRecovery(String email) {
        User u = byEmail(email);
        if (u == null || !u.active) throw err(404, "USER_NOT_FOUND", "No account uses the email address " + email + ".");
        u.resetCode = code();
        String link = RESET + "?email=" + u.email + "&code=" + u.resetCode;
        mail(u.email, "Reset your password", "Open " + link + " to choose a new password (code " + u.resetCode + ").", u.resetCode, link);
    }
    public synchronized void resetPassword(String email, String code, String password) {
        User u = byEmail(email);
        if (u == null || u.resetCode == null || !u.resetCode.equals(code)) throw err(400, "INVALID_RESET_CODE", "This password reset link is not valid.");
        u.password = password; u.resetCode = null; u.requirePasswordChange = false;
        touch(u);
    }
    public synchronized void changePassword(String userId, String oldPassword, String password) {
        User u = user(userId);
        if (oldPassword == null || !oldPassword.equals(u.password)) throw err(400, "INVALID_PASSWORD", "The current password is not correct.");
        u.password = password; u.requirePasswordChange = false;
        touch(u);
    }
    synchronized void acceptTos(String userId, String version, String status) {
        User u = user(userId);
        if (!tosVersion.equals(version)) throw notFound("Terms of service", version);
        u.tosVersion = version; u.tosStatus = status == null ? "accept" : status; u.tosDate = now();
        touch(u);
    }
    /** Merges the keys the app sent, except the ones it may not change. */
    synchronized void updateProfile(String userId, JsonObject body) {
        User u = user(userId);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (NOT_EDITABLE.contains(e.getKey())) continue;
            JsonElement v = e.getValue();
            if (v.isJsonNull()) u.p.remove(e.getKey());
            else if (BOOLS.contains(e.getKey()) && v.isJsonPrimitive()) u.p.addProperty(e.getKey(), Api.truthy(v));
            else u.p.add(e.getKey(), v);
        }
        touch(u);
    }
    synchronized void addNote(String userId, String subject, String text) {
        User u = user(userId);
        u.notes.computeIfAbsent(subject, k -> new ArrayList<>()).add(text == null ? "" : text);
        u.noteTimes.put(subject, now());
        touch(u);
    }
    synchronized void favorite(String userId, String other, boolean on) {
        User u = user(userId);
        u.favorites.remove(other);
        if (on) u.favorites.add(user(other).id);
        touch(u);
    }
    synchronized void moodIcon(String userId, String mediaId, boolean on) {
        User u = user(userId);
        u.moodIcons.remove(mediaId);
        if (on) u.moodIcons.add(mediaItem(mediaId).id);
        touch(u);
    }

    public synchronized JsonArray userCompanies(User u) {
        JsonArray a = new JsonArray();
        u.companies.forEach((cid, role) -> a.add(o("companyCode", cid, "userCompanyStatus", role,
                "contacts", u.favorites.stream().filter(f -> users.containsKey(f) && users.get(f).companies.containsKey(cid)).collect(Collectors.toList()),
                "unread", unread(u.id, cid))));
        return a;
    }
    /** The user as UserObj; companyId decides isGuest; self adds notes, mood icons, favorites and companies. */
    synchronized JsonObject userJson(User u, String companyId, boolean self) {
        JsonObject o = u.p.deepCopy();
        for (String k : BOOLS) if (!o.has(k)) o.addProperty(k, false);
        for (String k : TEXTS) if (!o.has(k)) o.addProperty(k, ""); // the profile screen shows every text field as sent
        if (!o.has("primaryLocation")) o.add("primaryLocation", o("address1", "", "address2", "", "city", "", "stateAbbr", "", "country", "", "postalCode", ""));
        if (!o.has("currentStatus")) o.addProperty("currentStatus", "Online");
        String role = companyId != null ? u.companies.get(companyId) : null;
        String home = u.companies.containsKey(cid(u.email)) ? cid(u.email) : u.companies.keySet().stream().findFirst().orElse(null);
        JsonArray notes = new JsonArray();
        if (self) u.notes.forEach((s, list) -> notes.add(o("userId", s, "lastUpdated", i(u.noteTimes.getOrDefault(s, u.updated)), "notes", list)));
        o.add("notes", notes);
        JsonObject more = o("userId", u.id, "corporateEmail", u.email,
                "isGuest", role != null ? role.equals("GUEST") : !u.companies.containsValue("MEMBER"),
                "isDeleted", u.deleted, "registrationComplete", u.registrationComplete,
                "createdTime", t(u.created), "lastUpdatedTime", t(u.updated),
                "userTOS", u.tosStatus == null ? null : o("version", u.tosVersion, "status", u.tosStatus,
                        "current", tosVersion.equals(u.tosVersion), "statusDate", u.tosDate, "dateaccepted", u.tosDate));
        more.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        if (self) {
            o.add("moodIcons", GSON.toJsonTree(u.moodIcons));
            o.add("favorites", GSON.toJsonTree(u.favorites));
            o.add("userCompanies", userCompanies(u));
            o.addProperty("requirePasswordChange", u.requirePasswordChange);
            if (home != null) o.addProperty("companyName", companies.get(home).title);
        }
        return o;
    }
    synchronized JsonObject companyJson(Company c, boolean isNew) {
        return o("companyId", c.id, "companyTitle", c.title, "companyUrl", API, "touchUrl", TOUCH, "touchMediaUrl", MEDIA,
                "chatAPIUrl", CHAT, "passwordResetUrl", RESET, "requireSSL", true, "isNewCompany", isNew,
                "maxAttachmentSize", 10, "maxAvatarImageSize", 512, "maxAudioLength", 60, "passwordValidityPeriod", 365,
                "analyticsDelayInterval", 60, "chatManualRefreshRate", 30, "corpDirectoryMaxReturnCount", 5000,
                "discussionMaxReturnCount", 20, "serverTimeGMT", 0, "corpDirectoryRefreshRate", "60",
                "userStatuses", STATUSES, "companyDomainList", List.of(c.domain), "tosVersion", tosVersion,
                "logoSmallLight", c.logoLight, "logoSmallDark", c.logoDark, "logoLargeLight", c.logoLight, "logoLargeDark", c.logoDark,
                "lastUpdatedDate", i(c.updated), "cmps", 20, "cps", 20, "dcps", 20, "dps", 20);
    }
    /** PUT companies/setup/self: the company of the email's domain (created when new); the user becomes its MEMBER. */
    synchronized JsonObject setupSelf(String userId, String email) {
        String d = domain(lc(email));
        if (d == null || PUBLIC_DOMAINS.contains(d))
            throw err(400, "INVALID_PUBLIC_DOMAIN", "A company can't be set up for a public mail service.");
        boolean isNew = !companies.containsKey(cid(d));
        Company c = company(d, null);
        User u = byEmail(email) != null ? byEmail(email) : userId != null ? user(userId) : null;
        if (u == null) throw err(404, "USER_NOT_FOUND", "No account uses the email address " + email + ".");
        join(u, c.id, "MEMBER");
        return companyJson(c, isNew);
    }

    /** Unread messages + discussions + comments in a company, not counting the user's own. */
    public synchronized int unread(String userId, String companyId) {
        int n = 0;
        for (Chat c : chats.values())
            if (c.companyId.equals(companyId) && c.users.contains(userId) && !c.hiddenFor.contains(userId))
                for (Message m : c.messages) if (!m.sender.equals(userId) && !"READ".equals(m.read.get(userId))) n++;
        for (Discussion d : discussions.values())
            if (d.companyId.equals(companyId) && !d.deleted && d.participants.containsKey(userId)) {
                if (!d.initiator.equals(userId) && !"READ".equals(d.read.get(userId))) n++;
                for (Comment c : d.comments) if (!c.author.equals(userId) && !"READ".equals(c.read.get(userId))) n++;
            }
        return n;
    }

    // ---------------------------------------------------------------- groups, invites
    synchronized Group createGroup(String companyId, String owner, String title) {
        Group g = new Group();
        g.id = uid(); g.companyId = companyId; g.owner = user(owner).id; g.title = title;
        g.created = g.updated = now();
        groups.put(g.id, g);
        return g;
    }
    synchronized JsonObject groupJson(Group g) {
        return o("groupId", g.id, "title", g.title, "users", g.users, "createdDate", t(g.created), "lastUpdatedDate", i(g.updated), "isDelete", g.deleted);
    }
    /** POST users/invite: one pending contact per email, mailed; people who already have an account join at once. */
    synchronized void invite(String inviter, String companyId, String chatId, String discussionId, String message, List<JsonObject> people) {
        User from = user(inviter);
        company(companyId);
        for (JsonObject p : people) {
            Invite inv = new Invite();
            inv.id = uid(); inv.inviter = from.id; inv.email = lc(Api.str(p, "email"));
            if (inv.email == null || domain(inv.email) == null) throw err(400, "INVALID_EMAIL", "Please enter a valid email address.");
            inv.firstName = Api.str(p, "firstName"); inv.lastName = Api.str(p, "lastName");
            inv.companyId = companyId; inv.message = message;
            inv.chatId = chatId != null && chats.containsKey(chatId) ? chatId : null;
            inv.discussionId = discussionId != null && discussions.containsKey(discussionId) ? discussionId : null;
            inv.created = inv.updated = now();
            invites.put(inv.id, inv);
            User u = byEmail(inv.email);
            if (u != null && u.active) {
                completeInvite(inv, u);
                mail(inv.email, "New conversation in " + companies.get(companyId).title, name(from) + " added you. " + (message == null ? "" : message), null, TOUCH);
                continue;
            }
            if (u == null) u = newUser(inv.email);
            if (u.code == null) u.code = code();
            if (inv.discussionId != null) suggest(inv.discussionId, from.id, inv.email); // awaiting their RSVP
            inv.code = u.code;
            String link = TOUCH + "activate?email=" + inv.email + "&code=" + u.code;
            mail(inv.email, name(from) + " invited you to " + companies.get(companyId).title,
                    (message == null || message.isEmpty() ? "" : message + "\n") + "Sign up in the app with this email address and the activation code " + u.code + ".",
                    u.code, link);
        }
    }
    void completeInvite(Invite inv, User u) {
        inv.complete = true; touch(inv);
        join(u, inv.companyId, inv.companyId.equals(cid(u.email)) ? "MEMBER" : "GUEST");
        Chat c = inv.chatId == null ? null : chats.get(inv.chatId);
        if (c != null && !c.users.contains(u.id)) { c.users.add(u.id); touch(c); }
        Discussion d = inv.discussionId == null ? null : discussions.get(inv.discussionId);
        if (d != null) addParticipant(d, u.id);
    }
    static String name(User u) { return (u.get("firstName") + " " + Objects.toString(u.get("lastName"), "")).trim(); }
    synchronized JsonObject inviteJson(Invite v) {
        return o("id", v.id, "email", v.email, "firstName", v.firstName, "lastName", v.lastName, "companyCode", v.companyId,
                "complete", v.complete, "chatId", v.chatId, "discussionId", v.discussionId, "message", v.message,
                "invitee", v.inviter, "lastUpdated", v.updated);
    }

    // ---------------------------------------------------------------- chats
    public synchronized Chat createChat(String companyId, String initiator, List<String> userIds) {
        company(companyId);
        LinkedHashSet<String> set = new LinkedHashSet<>(userIds);
        set.add(initiator);
        for (String id : set) user(id);
        for (Chat c : chats.values())
            if (c.companyId.equals(companyId) && new HashSet<>(c.users).equals(set)) { c.hiddenFor.remove(initiator); return c; }
        Chat c = new Chat();
        c.id = uid(); c.companyId = companyId; c.initiator = initiator; c.users.addAll(set);
        c.created = c.updated = now();
        chats.put(c.id, c);
        return c;
    }
    /** Stores a message (sender READ, others UNREAD), bumps the chat, relays it to the chat's sockets and pushes it. */
    public synchronized Message postMessage(String chatId, String sender, String text, String attachmentId) {
        Chat c = chat(chatId);
        if (!c.users.contains(sender)) throw err(403, "NOT_A_MEMBER", "You are not a member of this chat.");
        Message m = new Message();
        m.id = uid(); m.chatId = chatId; m.sender = sender; m.text = text == null ? "" : text;
        m.attachmentId = attachmentId == null || attachmentId.equals("null") ? "" : attachmentId;
        m.created = m.updated = now();
        for (String u : c.users) m.read.put(u, u.equals(sender) ? "READ" : "UNREAD");
        c.messages.add(m);
        c.updated = m.updated;
        c.hiddenFor.clear();
        onMessage.accept(m);
        push(c.users, sender, c.id, name(user(sender)) + ": " + (m.text.isEmpty() ? "sent an attachment" : m.text), "CHAT", c.companyId);
        return m;
    }
    synchronized void readMessage(String chatId, String messageId, String userId, String status) {
        Message m = chat(chatId).messages.stream().filter(x -> x.id.equals(messageId)).findFirst().orElseThrow(() -> notFound("Message", messageId));
        m.read.put(userId, "UNREAD".equals(status) ? "UNREAD" : "READ");
        m.readTimes.put(userId, now());
    }
    synchronized JsonObject chatJson(Chat c, String viewer) {
        return o("id", c.id, "initiatedUserId", c.initiator, "chatUsers", c.users, "createdDate", t(c.created),
                "lastUpdatedDate", i(c.updated), "deleted", c.hiddenFor.contains(viewer));
    }
    synchronized JsonObject messageJson(Message m) {
        JsonArray st = new JsonArray();
        m.read.forEach((u, s) -> st.add(o("participantId", u, "readStatus", s, "lastUpdatedDate", i(m.readTimes.getOrDefault(u, m.created)))));
        return o("messageId", m.id, "chatId", m.chatId, "sender", m.sender, "message", m.text, "attachmentId", m.attachmentId,
                "createdDate", t(m.created), "lastUpdatedDate", i(m.updated), "messageDeliveryStatus", "DELIVERED",
                "participantStatus", st, "status", "Complete");
    }

    // ---------------------------------------------------------------- discussions
    public synchronized Discussion createDiscussion(String companyId, String initiator, String title, String description,
                                                    String mediaId, List<String> participants) {
        company(companyId);
        Discussion d = new Discussion();
        d.id = uid(); d.companyId = companyId; d.initiator = user(initiator).id;
        d.title = title == null ? "" : title; d.description = description == null ? "" : description;
        d.mediaId = mediaId; d.created = d.updated = d.lastCommentTime = now();
        discussions.put(d.id, d);
        LinkedHashSet<String> set = new LinkedHashSet<>(participants);
        set.add(initiator);
        for (String p : set) addParticipant(d, user(p).id);
        d.read.put(initiator, "READ");
        push(set, initiator, d.id, d.title, "DISCUSSION", companyId);
        return d;
    }
    void addParticipant(Discussion d, String userId) {
        if (!d.participants.containsKey(userId)) {
            d.participants.put(userId, true);
            d.joined.put(userId, now());
            d.read.put(userId, "UNREAD");
        }
        for (Request r : d.requests) if (r.toAdd.equals(userId) || r.toAdd.equals(users.get(userId).email)) { r.complete = true; touch(r); }
        touch(d);
    }
    synchronized Discussion owned(String discussionId, String ownerId) {
        Discussion d = discussion(discussionId);
        if (ownerId != null && !ownerId.equals(d.initiator)) throw err(403, "NOT_OWNER", "Only the discussion's owner can do this.");
        return d;
    }
    synchronized void addParticipants(String discussionId, String ownerId, List<String> ids) {
        Discussion d = owned(discussionId, ownerId);
        for (String id : ids) {
            User u = users.containsKey(id) ? users.get(id) : byEmail(id);
            if (u != null && u.active) { join(u, d.companyId, d.companyId.equals(cid(u.email)) ? "MEMBER" : "GUEST"); addParticipant(d, u.id); }
            else invite(d.initiator, d.companyId, null, d.id, "", List.of(o("email", u != null ? u.email : id)));
        }
        touch(d);
    }
    synchronized void removeParticipant(String discussionId, String ownerId, String userId) {
        Discussion d = discussion(discussionId);
        if (!userId.equals(ownerId)) owned(discussionId, ownerId);
        d.participants.remove(userId); d.read.remove(userId);
        touch(d);
    }
    /** A request to add a user id or email: a suggestion, or the owner's invitation awaiting its RSVP. */
    public synchronized void suggest(String discussionId, String requester, String toAdd) {
        Discussion d = discussion(discussionId);
        Request r = d.requests.stream().filter(x -> x.toAdd.equals(toAdd) && !x.complete).findFirst().orElse(null);
        if (r == null) { r = new Request(); r.id = uid(); r.discussionId = d.id; r.toAdd = toAdd; r.created = now(); d.requests.add(r); }
        r.requester = requester;
        touch(r); touch(d);
    }
    synchronized void rejectSuggestion(String discussionId, String ownerId, String toAdd) {
        Discussion d = owned(discussionId, ownerId);
        for (Request r : d.requests) if (r.toAdd.equals(toAdd) && !r.complete) { r.complete = true; touch(r); }
        touch(d);
    }
    public synchronized Comment addComment(String discussionId, String author, String text, String attachmentId) {
        Discussion d = discussion(discussionId);
        if ("CLOSED".equals(d.status)) throw err(400, "DISCUSSION_CLOSED", "This discussion is closed to new comments.");
        if (d.deleted) throw err(400, "DISCUSSION_DELETED", "This discussion was deleted.");
        Comment c = new Comment();
        c.id = uid(); c.discussionId = d.id; c.author = user(author).id; c.text = text == null ? "" : text;
        c.attachmentId = attachmentId; c.created = c.updated = now();
        for (String p : d.participants.keySet()) {
            c.read.put(p, p.equals(author) ? "READ" : "UNREAD");
            d.read.put(p, p.equals(author) ? "READ" : "UNREAD");
        }
        d.comments.add(c);
        d.lastCommentTime = d.updated = c.updated;
        push(d.participants.keySet(), author, d.id, name(users.get(author)) + ": " + c.text, "DISCUSSION", d.companyId);
        return c;
    }
    synchronized Comment comment(Discussion d, String commentId) {
        return d.comments.stream().filter(x -> x.id.equals(commentId)).findFirst().orElseThrow(() -> notFound("Comment", commentId));
    }
    synchronized JsonObject discussionJson(Discussion d) {
        JsonArray parts = new JsonArray(), st = new JsonArray();
        d.participants.forEach((u, mail) -> parts.add(o("discussionId", d.id, "participantId", u, "receiveEmails", mail, "joinedDate", t(d.joined.get(u)))));
        d.read.forEach((u, s) -> st.add(o("participantId", u, "discussionReadStatus", s, "createdDate", i(d.joined.getOrDefault(u, d.created)))));
        Comment last = d.comments.isEmpty() ? null : d.comments.get(d.comments.size() - 1);
        return o("discussionId", d.id, "discussionTitle", d.title, "description", d.description, "initiatedUserId", d.initiator,
                "mediaid", d.mediaId, "status", d.status, "deleted", d.deleted, "createdTime", t(d.created),
                "lastUpdatedTime", i(d.updated), "lastCommentTime", i(d.lastCommentTime), "participants", parts,
                "participantStatus", st, "inappropriateFlag", d.flagBy == null ? null : o("participantId", d.flagBy, "createdDate", d.flagTime),
                "lastComment", last == null ? null : commentJson(last));
    }
    synchronized JsonObject commentJson(Comment c) {
        JsonArray st = new JsonArray();
        c.read.forEach((u, s) -> st.add(o("participantId", u, "discussionReadStatus", s, "createdDate", i(c.created))));
        return o("commentId", c.id, "parentDiscussionId", c.discussionId, "commentUserId", c.author, "userId", c.author,
                "commentText", c.text, "attachmentId", c.attachmentId, "createdTime", t(c.created), "lastUpdatedTime", i(c.updated),
                "participantStatus", st, "inappropriateFlag", c.flagBy == null ? null : o("participantId", c.flagBy, "createdDate", c.flagTime));
    }
    synchronized JsonObject requestJson(Request r) {
        return o("requestingParticipantId", r.requester, "participantToAdd", r.toAdd, "discussionId", r.discussionId,
                "requestedDate", i(r.updated), "isComplete", r.complete);
    }

    // ---------------------------------------------------------------- media
    /** Stores an uploaded file; ids are unique across companies. owner may be null (logos). */
    public synchronized Media addMedia(String companyId, String owner, String objectType, String objectId, String contentType, byte[] bytes) {
        Media m = new Media();
        m.id = uid(); m.companyId = companyId; m.owner = owner; m.objectType = objectType == null ? "CHAT_ATTACHMENT" : objectType;
        m.objectId = objectId; m.contentType = contentType == null ? "application/octet-stream" : contentType; m.bytes = bytes;
        String ct = m.contentType.toLowerCase(Locale.ROOT);
        m.mediaType = ct.contains("video") ? "VIDEO" : ct.contains("image") ? "IMAGE" : "OTHER";
        m.created = m.updated = now();
        media.put(m.id, m);
        return m;
    }
    /** The bytes for a requester: SECURE media only go to their recipients and owner. path: the URL's companies/{path}/. */
    synchronized Media content(String mediaId, String requester, String path) {
        Media m = mediaItem(mediaId);
        if ("SECURE".equals(m.attachmentType) && !m.recipients.isEmpty() && !m.recipients.contains(requester) && !Objects.equals(m.owner, requester))
            throw err(403, "ACCESS_DENIED", "This secure file was not shared with you.");
        m.fetches.add(path);
        return m;
    }
    synchronized JsonObject mediaJson(Media m) {
        String base = "MOOD_ICON".equals(m.objectType) ? MEDIA + "companies/moodicon/" : "USER_AVATAR".equals(m.objectType) ? AVATAR + "companies/avatar/" : MEDIA + "companies/" + m.companyId + "/";
        return o("mediaId", m.id, "objectId", m.objectId, "objectType", m.objectType, "attachmentMediaType", m.attachmentType,
                "mediaType", m.mediaType, "companyId", m.companyId, "mediaStatus", "AVALIABLE", "mediaSize", String.valueOf(m.bytes.length),
                "createdTime", t(m.created), "lastUpdatedTime", t(m.updated), "mediaContentUrl", base + "media/" + m.id + "/content");
    }

    // ---------------------------------------------------------------- getdata
    synchronized JsonObject getData(String userId, String companyId, int dps, int dcps, int cps, int cmps, boolean did) {
        JsonObject msgs = new JsonObject(), cms = new JsonObject();
        List<Chat> cl = desc(chats.values(), c -> c.companyId.equals(companyId) && c.users.contains(userId) && !c.hiddenFor.contains(userId));
        for (Chat c : cl.subList(0, cps > 0 ? Math.min(cps, cl.size()) : cl.size()))
            msgs.add(c.id, page("chatMessages", desc(c.messages, m -> true).stream().map(this::messageJson).collect(Collectors.toList()), 0, cmps));
        List<Discussion> dl = desc(discussions.values(), d -> d.companyId.equals(companyId) && d.participants.containsKey(userId) && (did || !d.deleted));
        for (Discussion d : dl.subList(0, dps > 0 ? Math.min(dps, dl.size()) : dl.size()))
            cms.add(d.id, page("comments", desc(d.comments, c -> true).stream().map(this::commentJson).collect(Collectors.toList()), 0, dcps));
        return o("chats", page("chats", cl.stream().map(c -> chatJson(c, userId)).collect(Collectors.toList()), 0, cps),
                "chatMessages", msgs, "discussions", page("discussions", dl.stream().map(this::discussionJson).collect(Collectors.toList()), 0, dps),
                "comments", cms);
    }
}
