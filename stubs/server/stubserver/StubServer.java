// Stand-in for the chat server (https://chat.example) and the update server (https://updates.example):
// a small working replacement for tests and the demo start, JDK only. It listens on port 443 of the
// address chat.example points to (the JVM's hosts file maps the names to 127.0.0.1), with the
// self-signed certificate that the build makes (target/stub.p12). Routes live in ChatRoutes,
// CallRoutes, UpdateRoutes, WalletRoutes and MediaRoutes; the state is here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the seed file into users, conversations, empty message lists and settings, registers
 * ChatRoutes, CallRoutes, UpdateRoutes, WalletRoutes and MediaRoutes in that order, and serves
 * HTTPS with the keystore's certificate on daemon threads. Each request becomes a Call that the
 * modules are offered in turn until one returns true; if none does the answer is 404, a Fail
 * becomes its own status with a code and message, and any other exception becomes a 500, and the
 * exchange is closed in every case. The modules share the public maps; postMessage drops a repeat
 * by clientMessageId per sender, and once replays a stored answer for a repeated requestId per
 * user.
 */
public final class StubServer {
  public static final String KEYSTORE = "target/stub.p12";
  public static final String SEED = "stubs/server/seed.json";
  private static final SecureRandom RANDOM = new SecureRandom();

  /** One route group: answers true when it handled the call. */
  public interface Module { boolean handle(Call call) throws Exception; }

  /** An error answer: HTTP status + {code, message}. */
  public static final class Fail extends RuntimeException {
    public final int status; public final String code;
    public Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
  }

  public static final class User {
    public String id, account, password, displayName, lastIp = "", lastCity = "";
    public boolean maintenance, peerOrigin;
    public long lastLoginAt;
    /** Free-form per-module state (wallet, avatar, ...). */
    public final Map<String, Object> data = new ConcurrentHashMap<>();
  }

  public static final class Session {
    public String cookie, rememberToken; public User user;
    public long expiresAt, reauthUntil, fundsUntil, rememberUntil;
    public boolean remember;
  }

  public final Map<String, User> users = new ConcurrentHashMap<>();
  public final Map<String, Session> sessions = new ConcurrentHashMap<>();
  /** Conversation id -> {id, type ("direct"|"group"), name, members: [user ids]}. */
  public final Map<String, Map<String, Object>> conversations = new LinkedHashMap<>();
  /** Conversation id -> messages, oldest first. */
  public final Map<String, List<Map<String, Object>>> messages = new ConcurrentHashMap<>();
  /** Settings from the seed file (the update settings among them). */
  public final Map<String, Object> settings = new ConcurrentHashMap<>();
  private final Map<String, Object> replies = new ConcurrentHashMap<>();
  private final List<Module> modules = new ArrayList<>();
  private long messageSequence;
  private HttpsServer server;

  public static StubServer start() throws Exception { return start(443); }

  public static StubServer start(int port) throws Exception {
    StubServer stub = new StubServer();
    stub.seed(Json.object(Files.readString(Path.of(SEED))));
    stub.modules.add(new ChatRoutes(stub));
    stub.modules.add(new CallRoutes(stub));
    stub.modules.add(new UpdateRoutes(stub));
    stub.modules.add(new WalletRoutes(stub));
    stub.modules.add(new MediaRoutes(stub));
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(KEYSTORE))) { keys.load(in, "changeit".toCharArray()); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    // Initialises SunJSSE's tables while the provider list is still stock (Robolectric adds Conscrypt later).
    context.createSSLEngine();
    stub.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("chat.example"), port), 0);
    stub.server.setHttpsConfigurator(new HttpsConfigurator(context));
    stub.server.setExecutor(Executors.newCachedThreadPool(run -> { Thread t = new Thread(run, "stub-server"); t.setDaemon(true); return t; }));
    stub.server.createContext("/", stub::serve);
    stub.server.start();
    return stub;
  }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
    System.out.println("stub server on https://127.0.0.1 (chat.example, updates.example); Ctrl-C stops it");
    Thread.currentThread().join();
  }

  @SuppressWarnings("unchecked")
  private void seed(Map<String, Object> seed) {
    for (Object item : (List<Object>) seed.get("users")) {
      Map<String, Object> u = (Map<String, Object>) item; User user = new User();
      user.id = (String) u.get("id"); user.account = (String) u.get("account"); user.password = (String) u.get("password");
      user.displayName = (String) u.get("displayName"); user.peerOrigin = Boolean.TRUE.equals(u.get("peerOrigin"));
      user.maintenance = Boolean.TRUE.equals(u.get("maintenance"));
      for (Map.Entry<String, Object> e : u.entrySet()) if (!List.of("id", "account", "password", "displayName", "peerOrigin", "maintenance").contains(e.getKey())) user.data.put(e.getKey(), e.getValue());
      users.put(user.id, user);
    }
    for (Object item : (List<Object>) seed.get("conversations")) {
      Map<String, Object> c = (Map<String, Object>) item;
      conversations.put((String) c.get("id"), c); messages.put((String) c.get("id"), new ArrayList<>());
    }
    settings.putAll((Map<String, Object>) seed.getOrDefault("settings", Map.of()));
  }

  /** Adds a message (idempotent by clientMessageId per sender) and returns it. */
  public synchronized Map<String, Object> postMessage(String conversationId, String senderId, String body, String clientMessageId, String replyToId) {
    List<Map<String, Object>> list = messages.get(conversationId);
    if (list == null) throw new Fail(404, "CONVERSATION_NOT_FOUND", "会话不存在");
    for (Map<String, Object> m : list)
      if (clientMessageId != null && clientMessageId.equals(m.get("clientMessageId")) && senderId.equals(m.get("senderId"))) return m;
    Map<String, Object> message = Json.of("id", String.valueOf(++messageSequence), "conversationId", conversationId, "senderId", senderId,
        "clientMessageId", clientMessageId, "body", body, "created", System.currentTimeMillis());
    if (replyToId != null && !replyToId.isEmpty()) message.put("replyToId", replyToId);
    list.add(message);
    return message;
  }

  /** Runs a mutating action once per (user, requestId) and replays its answer for a repeated requestId. */
  public Object once(User user, String requestId, Supplier<Object> action) {
    if (requestId == null || requestId.isEmpty()) return action.get();
    String key = user.id + "\n" + requestId;
    synchronized (replies) {
      Object done = replies.get(key);
      if (done != null) return done;
      Object answer = action.get();
      replies.put(key, answer);
      return answer;
    }
  }

  public static String token(int bytes) {
    byte[] raw = new byte[bytes]; RANDOM.nextBytes(raw);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
  }

  private void serve(HttpExchange exchange) throws IOException {
    Call call = new Call(this, exchange);
    try {
      for (Module module : modules) if (module.handle(call)) return;
      throw new Fail(404, "NOT_FOUND", "未找到");
    } catch (Fail fail) {
      call.json(fail.status, Json.of("code", fail.code, "message", fail.getMessage()));
    } catch (Exception error) {
      error.printStackTrace();
      call.json(500, Json.of("code", "INTERNAL", "message", String.valueOf(error)));
    } finally {
      exchange.close();
    }
  }

  /** One request and its answer. */
  public static final class Call {
    public final StubServer stub; public final HttpExchange exchange;
    public final String method, path, host; public final Map<String, String> query = new LinkedHashMap<>();
    private byte[] raw; private Map<String, Object> body;

    Call(StubServer stub, HttpExchange exchange) {
      this.stub = stub; this.exchange = exchange;
      // The client's platform connection knows no PATCH: it posts with X-HTTP-Method-Override.
      String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
      method = "POST".equals(exchange.getRequestMethod()) && "PATCH".equals(override) ? override : exchange.getRequestMethod();
      path = exchange.getRequestURI().getRawPath();
      String h = exchange.getRequestHeaders().getFirst("Host"); host = h == null ? "" : h.replaceFirst(":\\d+$", "");
      String q = exchange.getRequestURI().getRawQuery();
      if (q != null) for (String part : q.split("&")) {
        int eq = part.indexOf('='); if (part.isEmpty()) continue;
        query.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
      }
    }

    public static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    public byte[] bytes() throws IOException { if (raw == null) raw = exchange.getRequestBody().readAllBytes(); return raw; }

    public Map<String, Object> body() throws IOException {
      if (body == null) {
        try { body = Json.object(new String(bytes(), StandardCharsets.UTF_8)); }
        catch (RuntimeException bad) { throw new Fail(400, "BAD_JSON", "请求格式不正确"); }
      }
      return body;
    }

    public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

    /** The session named by the chat_session cookie, or null. */
    public Session session() {
      String cookies = header("Cookie"); if (cookies == null) return null;
      for (String part : cookies.split(";")) {
        String p = part.trim();
        if (p.startsWith("chat_session=")) {
          Session s = stub.sessions.get(p.substring("chat_session=".length()));
          if (s != null && s.expiresAt > System.currentTimeMillis()) return s;
        }
      }
      return null;
    }

    public Session requireSession() {
      Session s = session(); if (s == null) throw new Fail(401, "UNAUTHENTICATED", "请先登录");
      return s;
    }

    /** path segments after the given prefix, or null when the path does not start with it. */
    public String[] under(String prefix) {
      if (!path.equals(prefix) && !path.startsWith(prefix + "/")) return null;
      String rest = path.substring(prefix.length());
      if (rest.startsWith("/")) rest = rest.substring(1);
      if (rest.isEmpty()) return new String[0];
      String[] parts = rest.split("/"); for (int i = 0; i < parts.length; i++) parts[i] = decode(parts[i]);
      return parts;
    }

    public void addHeader(String name, String value) { exchange.getResponseHeaders().add(name, value); }

    public void json(int status, Object value) throws IOException {
      send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String type, byte[] data) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
      if (data.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }
  }
}
