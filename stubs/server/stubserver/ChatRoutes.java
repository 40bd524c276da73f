// Stand-in for the chat server (https://chat.example): sessions, conversations, messages, members,
// peer origin and avatar, JDK only. Every answer is computed from the state in StubServer (users,
// sessions, conversations, messages) and the per-user data kept here.
package stubserver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatRoutes implements StubServer.Module {
  static final long SESSION_LIFE = 12 * 3600_000L, REMEMBER_LIFE = 30L * 24 * 3600_000L, REAUTH_WINDOW = 5 * 60_000L;
  static final int MEMBER_PAGE = 50, MAX_BODY = 4000;

  private final StubServer stub;
  ChatRoutes(StubServer stub) { this.stub = stub; }

  @Override public boolean handle(StubServer.Call call) throws Exception {
    if (!call.path.startsWith("/api/")) return false;
    String[] parts;
    if ((parts = call.under("/api/auth")) != null && parts.length == 1 && call.method.equals("POST")) {
      switch (parts[0]) {
        case "login": login(call); return true;
        case "logout": logout(call); return true;
        case "reauth": reauth(call); return true;
        default: return false;
      }
    }
    if ((parts = call.under("/api/native/session")) != null && parts.length == 1 && call.method.equals("POST")) {
      if (parts[0].equals("adopt")) { adopt(call); return true; }
      if (parts[0].equals("restore")) { restore(call); return true; }
      return false;
    }
    if ((parts = call.under("/api/conversations")) != null) {
      if (parts.length == 0 && call.method.equals("GET")) { call.json(200, Json.of("conversations", conversations(call.requireSession().user))); return true; }
      if (parts.length != 2) return false;
      StubServer.User user = call.requireSession().user;
      Map<String, Object> conversation = member(parts[0], user);
      switch (parts[1] + " " + call.method) {
        case "messages GET": call.json(200, Json.of("messages", messages(parts[0]))); return true;
        case "messages POST": send(call, user, parts[0]); return true;
        case "members GET": members(call, conversation); return true;
        case "peer-origin GET": peerOrigin(call, user, conversation); return true;
        default: return false;
      }
    }
    if (call.path.equals("/api/profile/avatar")) {
      if (call.method.equals("GET")) { avatarRead(call); return true; }
      if (call.method.equals("POST")) { avatarSave(call); return true; }
    }
    return false;
  }

  // ---- session ----

  static Map<String, Object> user(StubServer.User user) {
    return Json.of("id", user.id, "displayName", user.displayName, "maintenance", user.maintenance,
        "staffCapabilities", Json.of("peerOrigin", user.peerOrigin));
  }

  private static String text(Map<String, Object> body, String key) {
    Object value = body.get(key);
    return value instanceof String ? (String) value : "";
  }

  private void setCookie(StubServer.Call call, StubServer.Session session) {
    long seconds = Math.max(1L, (session.expiresAt - System.currentTimeMillis()) / 1000L);
    call.addHeader("Set-Cookie", "chat_session=" + session.cookie + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=" + seconds);
  }

  private StubServer.Session open(StubServer.User user) {
    StubServer.Session session = new StubServer.Session();
    session.cookie = StubServer.token(32); session.user = user;
    session.expiresAt = System.currentTimeMillis() + SESSION_LIFE;
    stub.sessions.put(session.cookie, session);
    return session;
  }

  private void login(StubServer.Call call) throws Exception {
    Map<String, Object> body = call.body();
    String account = text(body, "account"), password = text(body, "password");
    StubServer.User found = null;
    for (StubServer.User user : stub.users.values())
      if (!account.isEmpty() && user.account.equals(account) && user.password.equals(password)) found = user;
    if (found == null) throw new StubServer.Fail(401, "LOGIN_FAILED", "账号或密码不正确");
    // The login's address and time are what the peer-origin line shows to staff.
    synchronized (found) {
      found.lastIp = call.exchange.getRemoteAddress().getAddress().getHostAddress();
      found.lastCity = "";
      found.lastLoginAt = System.currentTimeMillis();
    }
    StubServer.Session session = open(found);
    setCookie(call, session);
    call.json(200, Json.of("user", user(found)));
  }

  /** {user, cookie, expiresAt, remember}: cookie is the whole pair "chat_session=...", remember the restore token. */
  private void nativeSession(StubServer.Call call, StubServer.Session session) throws Exception {
    setCookie(call, session);
    call.json(200, Json.of("user", user(session.user), "cookie", "chat_session=" + session.cookie,
        "expiresAt", session.expiresAt, "remember", session.rememberToken));
  }

  private void adopt(StubServer.Call call) throws Exception {
    StubServer.Session session = call.session();
    if (session == null) throw new StubServer.Fail(401, "SESSION_INVALID", "登录已失效，请重新登录");
    synchronized (stub.sessions) {
      // Adopting again keeps one remember token per session: the newest one.
      session.remember = true;
      session.rememberToken = StubServer.token(32);
      session.rememberUntil = System.currentTimeMillis() + REMEMBER_LIFE;
    }
    nativeSession(call, session);
  }

  private void restore(StubServer.Call call) throws Exception {
    String token = text(call.body(), "remember");
    StubServer.Session next;
    synchronized (stub.sessions) {
      StubServer.Session old = null;
      for (StubServer.Session s : stub.sessions.values())
        if (s.remember && !token.isEmpty() && token.equals(s.rememberToken)) old = s;
      long now = System.currentTimeMillis();
      if (old == null || old.rememberUntil <= now)
        throw new StubServer.Fail(401, "REMEMBER_INVALID", "登录已失效，请重新登录");
      // The remember token rotates: the old session and its token end, a new pair takes over.
      stub.sessions.remove(old.cookie);
      next = open(old.user);
      next.remember = true; next.rememberToken = StubServer.token(32);
      next.rememberUntil = now + REMEMBER_LIFE;
    }
    nativeSession(call, next);
  }

  private void logout(StubServer.Call call) throws Exception {
    StubServer.Session session = call.session();
    if (session != null) stub.sessions.remove(session.cookie);
    call.addHeader("Set-Cookie", "chat_session=; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=0");
    call.json(200, Json.of("signedOut", session != null));
  }

  private void reauth(StubServer.Call call) throws Exception {
    StubServer.Session session = call.requireSession();
    if (!session.user.password.equals(text(call.body(), "password")))
      throw new StubServer.Fail(403, "REAUTH_FAILED", "登录密码不正确");
    session.reauthUntil = System.currentTimeMillis() + REAUTH_WINDOW;
    call.json(200, Json.of("reauthUntil", session.reauthUntil));
  }

  // ---- conversations and messages ----

  @SuppressWarnings("unchecked")
  static List<String> membersOf(Map<String, Object> conversation) { return (List<String>) conversation.get("members"); }

  /** The conversation when user is a member; 404 otherwise, so a stranger learns nothing. */
  Map<String, Object> member(String id, StubServer.User user) {
    Map<String, Object> conversation = stub.conversations.get(id);
    if (conversation == null || !membersOf(conversation).contains(user.id))
      throw new StubServer.Fail(404, "CONVERSATION_NOT_FOUND", "会话不存在");
    return conversation;
  }

  /** The other member of a direct conversation, or null. */
  static String peer(Map<String, Object> conversation, String me) {
    if (!"direct".equals(conversation.get("type"))) return null;
    for (String id : membersOf(conversation)) if (!id.equals(me)) return id;
    return null;
  }

  private Map<String, Object> view(Map<String, Object> message) {
    Map<String, Object> copy = new LinkedHashMap<>(message);
    StubServer.User sender = stub.users.get(String.valueOf(message.get("senderId")));
    copy.put("senderName", sender == null ? "" : sender.displayName);
    return copy;
  }

  private List<Object> messages(String conversationId) {
    List<Object> out = new ArrayList<>();
    synchronized (stub) { for (Map<String, Object> m : stub.messages.get(conversationId)) out.add(view(m)); }
    return out;
  }

  private List<Object> conversations(StubServer.User user) {
    List<Map<String, Object>> out = new ArrayList<>();
    synchronized (stub) {
      for (Map<String, Object> c : stub.conversations.values()) {
        if (!membersOf(c).contains(user.id)) continue;
        String peer = peer(c, user.id);
        List<Map<String, Object>> list = stub.messages.get((String) c.get("id"));
        Map<String, Object> item = Json.of("id", c.get("id"), "type", c.get("type"));
        // A direct conversation is named after the other member.
        item.put("name", peer != null && stub.users.containsKey(peer) ? stub.users.get(peer).displayName : c.get("name"));
        if (peer != null) item.put("peerId", peer);
        item.put("lastMessage", list.isEmpty() ? null : view(list.get(list.size() - 1)));
        out.add(item);
      }
    }
    // Most recent activity first; conversations without messages keep the seed order after them.
    out.sort(Comparator.comparingLong(c -> c.get("lastMessage") == null ? Long.MAX_VALUE
        : -((Number) ((Map<?, ?>) c.get("lastMessage")).get("created")).longValue()));
    return new ArrayList<>(out);
  }

  private void send(StubServer.Call call, StubServer.User user, String conversationId) throws Exception {
    Map<String, Object> body = call.body();
    String text = text(body, "body"), clientMessageId = text(body, "clientMessageId"), replyToId = text(body, "replyToId");
    if (text.trim().isEmpty()) throw new StubServer.Fail(400, "MESSAGE_EMPTY", "消息内容不能为空");
    if (text.length() > MAX_BODY) throw new StubServer.Fail(400, "MESSAGE_TOO_LONG", "消息过长");
    if (!clientMessageId.matches("[A-Za-z0-9_-]{8,100}")) throw new StubServer.Fail(400, "CLIENT_MESSAGE_ID_INVALID", "消息编号无效");
    Map<String, Object> message;
    synchronized (stub) {
      if (!replyToId.isEmpty() && stub.messages.get(conversationId).stream().noneMatch(m -> replyToId.equals(m.get("id"))))
        throw new StubServer.Fail(400, "REPLY_NOT_FOUND", "引用的消息不存在");
      message = view(stub.postMessage(conversationId, user.id, text, clientMessageId, replyToId));
    }
    call.json(200, Json.of("message", message));
  }

  private void members(StubServer.Call call, Map<String, Object> conversation) throws Exception {
    if (!"directory".equals(call.query.getOrDefault("view", "directory")))
      throw new StubServer.Fail(400, "VIEW_UNSUPPORTED", "不支持的成员视图");
    int limit;
    try { limit = Integer.parseInt(call.query.getOrDefault("limit", String.valueOf(MEMBER_PAGE))); }
    catch (NumberFormatException bad) { throw new StubServer.Fail(400, "LIMIT_INVALID", "分页大小无效"); }
    limit = Math.max(1, Math.min(MEMBER_PAGE, limit));
    String after = call.query.getOrDefault("after", "");
    // The cursor is the id of the last member of the previous page; members are ordered by id.
    List<String> ids = new ArrayList<>(membersOf(conversation));
    ids.sort(null);
    List<Object> page = new ArrayList<>();
    String last = "";
    boolean more = false;
    for (String id : ids) {
      if (!after.isEmpty() && id.compareTo(after) <= 0) continue;
      if (page.size() == limit) { more = true; break; }
      StubServer.User u = stub.users.get(id);
      page.add(Json.of("id", id, "displayName", u == null ? id : u.displayName));
      last = id;
    }
    call.json(200, Json.of("members", page, "hasMore", more, "nextCursor", more ? last : ""));
  }

  private void peerOrigin(StubServer.Call call, StubServer.User user, Map<String, Object> conversation) throws Exception {
    if (!user.peerOrigin) throw new StubServer.Fail(403, "STAFF_CAPABILITY_REQUIRED", "仅管理员可查看");
    String peerId = peer(conversation, user.id);
    StubServer.User peer = peerId == null ? null : stub.users.get(peerId);
    if (peer == null) throw new StubServer.Fail(404, "PEER_NOT_FOUND", "仅单聊可查看对方登录信息");
    String ip, city; long observed;
    synchronized (peer) { ip = peer.lastIp; city = peer.lastCity; observed = peer.lastLoginAt; }
    String status;
    if (ip == null || ip.isEmpty()) status = "unavailable";
    else {
      InetAddress address = InetAddress.getByName(ip);
      status = address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()
          ? "not-public" : city == null || city.isEmpty() ? "unavailable" : "public";
    }
    call.json(200, Json.of("ip", ip == null || ip.isEmpty() ? null : ip, "city", city == null || city.isEmpty() ? null : city,
        "location", Json.of("status", status), "observedAt", observed));
  }

  // ---- avatar ----

  @SuppressWarnings("unchecked")
  private static Map<String, Object> avatar(StubServer.User user) {
    return (Map<String, Object>) user.data.computeIfAbsent("avatar", k -> Json.of("revision", 0L, "uploaded", false));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> avatarOperations(StubServer.User user) {
    return (Map<String, Object>) user.data.computeIfAbsent("avatarOperations", k -> new LinkedHashMap<String, Object>());
  }

  private static Map<String, Object> profile(Map<String, Object> avatar) {
    return Json.of("revision", avatar.get("revision"), "uploaded", avatar.get("uploaded"));
  }

  private void avatarRead(StubServer.Call call) throws Exception {
    StubServer.User user = call.requireSession().user;
    String requestId = call.query.getOrDefault("requestId", "");
    synchronized (user) {
      Object operation = requestId.isEmpty() ? null : avatarOperations(user).get(requestId);
      call.json(200, Json.of("avatarProfile", profile(avatar(user)), "operation", operation));
    }
  }

  private static boolean imageUri(Object value) {
    if (!(value instanceof String)) return false;
    String s = (String) value;
    if (!s.matches("(?s)data:image/[a-z0-9.+_-]+;base64,.+")) return false;
    try { return Base64.getDecoder().decode(s.substring(s.indexOf(',') + 1)).length > 0; }
    catch (IllegalArgumentException bad) { return false; }
  }

  private void avatarSave(StubServer.Call call) throws Exception {
    StubServer.User user = call.requireSession().user;
    if (user.maintenance) throw new StubServer.Fail(403, "MAINTENANCE_ACCOUNT", "请使用自己的普通账号设置头像");
    Map<String, Object> body = call.body();
    String requestId = text(body, "requestId");
    if (!requestId.matches("[A-Za-z0-9_-]{8,100}")) throw new StubServer.Fail(400, "REQUEST_ID_INVALID", "请求编号无效");
    boolean reset = Boolean.TRUE.equals(body.get("reset"));
    Object image = body.get("image"), full = body.get("fullImage");
    if (!reset && (!imageUri(image) || full != null && !imageUri(full)))
      throw new StubServer.Fail(400, "AVATAR_IMAGE_INVALID", "头像图片无效");
    if (!(body.get("expectedVersion") instanceof Long)) throw new StubServer.Fail(400, "VERSION_REQUIRED", "缺少头像版本");
    long expected = (Long) body.get("expectedVersion");
    Object answer;
    synchronized (user) {
      answer = stub.once(user, "avatar:" + requestId, () -> {
        Map<String, Object> avatar = avatar(user);
        long revision = ((Number) avatar.get("revision")).longValue();
        if (expected != revision) throw new StubServer.Fail(409, "AVATAR_VERSION_CONFLICT", "头像已在其他页面变化");
        avatar.put("revision", revision + 1);
        avatar.put("uploaded", !reset);
        avatar.put("image", reset ? null : image);
        avatar.put("fullImage", reset ? null : full != null ? full : image);
        avatarOperations(user).put(requestId, Json.of("requestId", requestId, "revision", revision + 1, "reset", reset,
            "applied", System.currentTimeMillis()));
        return Json.of("currentAvatarProfile", profile(avatar));
      });
    }
    call.json(200, answer);
  }
}
