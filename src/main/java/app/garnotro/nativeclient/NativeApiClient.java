/*
 * Sends JSON, binary and ranged requests to one origin over HTTPS and turns each reply into a
 * JSONObject future. Every public call goes through start, which checks the closed flag and the
 * caller's epoch, queues the body as a payload and runs exchange on the lane. An optional Step
 * then shapes the answer on the request thread, and deliver completes the future on the main
 * handler. The session JSON, the epoch and the reauth, funds and web-renewal windows are shared
 * state guarded by the instance monitor. Session-bound calls capture the epoch before they start,
 * so a sign-out or account switch in between makes their result fail instead of landing on the new
 * session.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * HTTPS JSON client of the chat server. Requests run on a four-thread lane; while they wait their
 * bodies are spooled sealed (credential-like bodies stay in memory). Every future completes on the
 * main thread. The epoch moves on every session change, and a call of an older epoch fails.
 */
final class NativeApiClient {
  /**
   * The wallet plugin endpoint; verifyFundsPassword posts its funds-verify action here.
   */
  private static final String WALLET = "/api/plugins/wallet-redpacket/community/business";
  private final String origin;
  private final NativeSessionStore store;
  private final NativeWorkLane lane = new NativeWorkLane("native-api", 4);
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Futures that are started and not yet completed: start adds each one, its whenComplete removes
   * it, and close cancels whatever is left.
   */
  private final Set<AbortableJsonFuture> live = ConcurrentHashMap.newKeySet();
  /**
   * Stays null when the manager could not be built; payloadError then holds the cause, and
   * payloads() rethrows it so every later request fails with it.
   */
  private NativeQueuedPayload.Manager payloads;
  private IOException payloadError;
  private JSONObject session;
  /**
   * The epoch starts at 1, so the value -1 that marks an unbound call is never a real epoch.
   * reauthUntil and fundsUntil are wall-clock millisecond deadlines, and webFrom/webTo are -1
   * while no web renewal is recorded.
   */
  private long epoch = 1, reauthUntil, fundsUntil, webFrom = -1, webTo = -1;
  /**
   * Volatile because start, clearSession and close read it without the monitor.
   */
  private volatile boolean closed;

  /**
   * A status of 0 means there was no HTTP answer, from a local check or a network failure. unknown
   * is true when a non-GET may have reached the server, so its effect is unconfirmed.
   */
  static final class ApiException extends Exception {
    public final int status;
    public final String code;
    public final boolean unknown;
    ApiException(int status, String code, String message, boolean unknown) {
      super(message);
      // A null code becomes "", so callers can compare codes without a null check.
      this.status = status; this.code = code == null ? "" : code; this.unknown = unknown;
    }
  }

  /** Work done on the request thread with the answer before the future completes. */
  private interface Step { JSONObject apply(Answer answer) throws Exception; }

  /**
   * bytes is the raw body; json is the parsed body and stays null for a successful range read;
   * cookie is the name=value of the last chat_session Set-Cookie.
   */
  private static final class Answer { int status; byte[] bytes; JSONObject json; String cookie; }

  /**
   * A failing payload manager does not stop construction; the failure surfaces on the first
   * request instead.
   */
  NativeApiClient(Context context, String origin) {
    this.origin = origin;
    store = new NativeSessionStore(context, origin);
    try { payloads = new NativeQueuedPayload.Manager(context, store); } catch (IOException e) { payloadError = e; }
  }

  String origin() { return origin; }
  synchronized long epoch() { return epoch; }
  synchronized JSONObject user() { return session == null ? null : session.optJSONObject("user"); }
  synchronized boolean authenticated() { return session != null && session.optJSONObject("user") != null; }
  synchronized boolean hasReauth() { return session != null && System.currentTimeMillis() < reauthUntil; }
  synchronized boolean hasFunds() { return session != null && System.currentTimeMillis() < fundsUntil; }

  CompletableFuture<JSONObject> get(String path, long epoch) { return request("GET", path, null, epoch); }
  /**
   * Without an explicit epoch the call binds to the epoch current when post is called.
   */
  CompletableFuture<JSONObject> post(String path, JSONObject body) { return request("POST", path, body, epoch()); }
  CompletableFuture<JSONObject> post(String path, JSONObject body, long epoch) { return request("POST", path, body, epoch); }

  CompletableFuture<JSONObject> request(String method, String path, JSONObject body, long epoch) {
    return start(method, path, body, null, null, epoch, null, null);
  }

  CompletableFuture<JSONObject> putBinary(String path, byte[] bytes, long epoch) {
    return start("PUT", path, null, bytes, null, epoch, null, null);
  }

  /** Reads bytes start..start+length-1 (cut at size) and answers {"data": base64}. */
  CompletableFuture<JSONObject> readMediaRange(String path, long start, int length, long size, long epoch) {
    // Example: start 100, length 50, size 120 gives end = min(150, 120) - 1 = 119 and the header
    // bytes=100-119. A start at or past size, or a length of 0, leaves end below start and fails
    // as BAD_RANGE.
    long end = Math.min(start + length, size) - 1;
    if (start < 0 || end < start) return failed(new ApiException(0, "BAD_RANGE", "媒体范围无效", false));
    return start("GET", path, null, null, "bytes=" + start + "-" + end, epoch, null, answer -> {
      byte[] data = answer.bytes;
      // A server that ignores Range answers 200 with the whole file; when that body is exactly
      // size bytes, the wanted slice is cut out locally. For 100..119 that is 20 bytes copied from
      // offset 100.
      if (answer.status == 200 && data.length == size) {
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        data = part;
      } else if (answer.status != 206 || data.length != end - start + 1) {
        throw new ApiException(answer.status, "RANGE_MISMATCH", "媒体内容不完整，请稍后重试", false);
      }
      // A Step must answer a JSONObject, so the raw bytes travel as base64.
      return new JSONObject().put("data", Base64.getEncoder().encodeToString(data));
    });
  }

  /** The sign-in page's web login: answers {cookie, user}, cookie being "chat_session=...". */
  CompletableFuture<JSONObject> signIn(String account, String password) {
    JSONObject body = new JSONObject();
    try { body.put("account", account).put("password", password); } catch (Exception ignored) { }
    // Epoch -1 and cookie "" make the login unbound and send no Cookie header even while a session
    // exists. Nothing is installed here: the step only hands the cookie and user back to the
    // caller.
    return start("POST", "/api/auth/login", body, null, null, -1, "", answer -> {
      if (answer.cookie == null) throw new ApiException(answer.status, "LOGIN_FAILED", "登录未完成，请重试", false);
      // answer.json is not null here, because exchange throws BAD_RESPONSE for a non-range answer
      // it cannot parse.
      return new JSONObject().put("cookie", answer.cookie).put("user", answer.json.optJSONObject("user"));
    });
  }

  CompletableFuture<JSONObject> adoptBrowserSession(String cookie) {
    // A bare value gets the chat_session= prefix; null becomes "", which sends no Cookie header at
    // all.
    String value = cookie == null ? "" : cookie.startsWith("chat_session=") ? cookie : "chat_session=" + cookie;
    // Captured before the request, so install rejects the answer if the session changed while it
    // was in flight.
    long started = epoch();
    return start("POST", "/api/native/session/adopt", new JSONObject(), null, null, -1, value,
        answer -> install(answer.json, started));
  }

  boolean hasRememberedSession() {
    try {
      JSONObject saved = store.session();
      // Remembered means the stored session carries a non-empty remember token; an unreadable
      // store counts as none.
      return saved != null && !saved.optString("remember").isEmpty();
    } catch (IOException e) { return false; }
  }

  CompletableFuture<JSONObject> restoreSession() {
    String remember;
    try {
      JSONObject saved = store.session();
      remember = saved == null ? "" : saved.optString("remember");
    } catch (IOException e) { remember = ""; }
    if (remember.isEmpty()) return failed(new ApiException(401, "NO_REMEMBERED_SESSION", "没有可恢复的登录，请重新登录", false));
    String token = remember;
    long started = epoch();
    // Sent with an empty cookie: only the remember token in the body identifies the account.
    CompletableFuture<JSONObject> future = start("POST", "/api/native/session/restore", json("remember", token), null, null, -1, "",
        answer -> install(answer.json, started));
    future.whenComplete((value, error) -> {
      // A remember token the server no longer knows is dropped, unless a newer one replaced it.
      if (error instanceof ApiException && ((ApiException) error).status == 401) {
        try {
          JSONObject saved = store.session();
          // The stored session is cleared only while it still holds the token that was rejected.
          if (saved != null && token.equals(saved.optString("remember"))) store.clearSession();
        } catch (IOException ignored) { }
      }
    });
    return future;
  }

  /** Renews an expired web session through the remembered native one, for the WebView. */
  CompletableFuture<JSONObject> restoreSessionForWeb(String cookie, String user, long epoch) {
    try {
      JSONObject saved = store.session();
      JSONObject identity = saved == null ? null : saved.optJSONObject("user");
      // The renewal proceeds only when the client's epoch, the stored cookie and the stored user
      // id all match what the WebView reports.
      if (epoch != epoch() || saved == null || !saved.optString("cookie").equals(cookie)
          || identity == null || !identity.optString("id").equals(user)) {
        return failed(new ApiException(0, "SESSION_CHANGED", "登录状态已变化，请重新打开", false));
      }
    } catch (IOException e) { return failed(new ApiException(0, "SESSION_UNREADABLE", "登录记录暂不可读", false)); }
    // Runs only after install succeeded. webFrom gets the caller's epoch and webTo the epoch after
    // install; for example, asking at epoch 3 while a session exists makes install move to 4,
    // which records 3 and 4.
    return restoreSession().thenApply(value -> {
      // The restore that began at this epoch made the session of the current one.
      synchronized (this) { webFrom = epoch; webTo = this.epoch; }
      return value;
    });
  }

  /** The renewed cookie as a Set-Cookie value, only when the restore begun at epoch made the current session of user. */
  synchronized String verifiedWebCookie(long epoch, String user, String cookie) {
    // Any session change since the recorded renewal moves the epoch past webTo, so no cookie is
    // handed out.
    if (session == null || webFrom != epoch || webTo != this.epoch) return null;
    JSONObject identity = session.optJSONObject("user");
    String renewed = session.optString("cookie");
    long expires = session.optLong("expiresAt"), now = System.currentTimeMillis();
    // The cookie must differ from the one the WebView already has, must not have expired and must
    // be chat_session= followed by exactly 43 characters of letters, digits, underscore or dash.
    if (identity == null || !identity.optString("id").equals(user) || renewed.equals(cookie)
        || expires <= now || !renewed.matches("chat_session=[A-Za-z0-9_-]{43}")) return null;
    // Max-Age is the remaining lifetime in whole seconds, never below 1; an expiry 1500 ms away
    // gives 1.
    return renewed + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=" + Math.max(1L, (expires - now) / 1000L);
  }

  /** Signs out: the server logout is best effort, the stored session is removed and the epoch moves. */
  void clearSession() {
    JSONObject old;
    synchronized (this) {
      // Moving the epoch under the monitor makes every in-flight bound call fail at deliver.
      old = session; session = null; epoch++;
      reauthUntil = 0; fundsUntil = 0; webFrom = -1; webTo = -1;
    }
    store.clearSession();
    // The old cookie is sent in a logout only when there was a session and the lane still runs.
    if (old == null || closed) return;
    String cookie = old.optString("cookie");
    try {
      lane.execute(() -> {
        // The cookie was captured before clearing. Nothing tracks this request, so it gets its own
        // abort flag and connection holder, and any failure is dropped.
        try (NativeQueuedPayload payload = payloads().create(new JSONObject(), null)) {
          exchange("POST", "/api/auth/logout", payload, null, cookie, new AtomicBoolean(), new AtomicReference<>());
        } catch (Exception ignored) { }
      });
    } catch (RejectedExecutionException ignored) { }
  }

  CompletableFuture<JSONObject> setReauthPassword(String password) {
    long started = epoch();
    // Bound to the starting epoch, and the window is stored only if that epoch is still current
    // when the answer arrives.
    return start("POST", "/api/auth/reauth", json("password", password), null, null, started, null, answer -> {
      // reauthUntil is compared with currentTimeMillis; a missing field stores 0, which means no
      // window.
      synchronized (this) { if (epoch == started) reauthUntil = answer.json.optLong("reauthUntil"); }
      return answer.json;
    });
  }

  CompletableFuture<JSONObject> verifyFundsPassword(String password) {
    long started = epoch();
    JSONObject body = json("action", "funds-verify");
    try { body.put("password", password); } catch (Exception ignored) { }
    return start("POST", WALLET, body, null, null, started, null, answer -> {
      synchronized (this) { if (epoch == started) fundsUntil = answer.json.optLong("fundsUntil"); }
      return answer.json;
    });
  }

  void close() {
    if (closed) return;
    closed = true;
    // Iterates over a copy, because each cancel's whenComplete removes the future from live.
    for (AbortableJsonFuture future : live.toArray(new AbortableJsonFuture[0])) future.cancel(true);
    // After shutdown the lane rejects new tasks; start already refuses them through the closed
    // flag.
    lane.shutdownNow();
    if (payloads != null) payloads.close();
  }

  /**
   * The answer must carry a user and a cookie and arrive in the epoch it started in. The session
   * is saved to the store before the in-memory swap, so a failing saveSession leaves the old
   * session in place.
   */
  private synchronized JSONObject install(JSONObject answer, long started) throws Exception {
    JSONObject user = answer.optJSONObject("user");
    String cookie = answer.optString("cookie");
    if (user == null || cookie.isEmpty()) throw new ApiException(0, "SESSION_INVALID", "登录信息不完整，请重新登录", false);
    if (epoch != started) throw new ApiException(0, "SESSION_CHANGED", "登录状态已变化，请重试", false);
    if (!cookie.startsWith("chat_session=")) cookie = "chat_session=" + cookie;
    JSONObject next = new JSONObject().put("cookie", cookie).put("expiresAt", answer.optLong("expiresAt"))
        .put("user", user).put("remember", answer.optString("remember"));
    store.saveSession(next);
    // Replacing a session moves the epoch; a restore into a signed-out client keeps it, since
    // NativeLegacyState.restoreRemembered drops a restore whose epoch moved meanwhile.
    if (session != null) epoch++;
    session = next;
    // A new session starts with no reauth or funds window.
    reauthUntil = 0; fundsUntil = 0;
    // Only the user is returned, not the cookie or the remember token.
    return new JSONObject().put("user", user);
  }

  private synchronized String cookie() { return session == null ? "" : session.optString("cookie"); }

  private NativeQueuedPayload.Manager payloads() throws IOException {
    if (payloads == null) throw payloadError;
    return payloads;
  }

  /** epoch -1 = not bound to the session (sign-in, adopt, restore); cookie null = the session's cookie. */
  private AbortableJsonFuture start(String method, String path, JSONObject body, byte[] bytes, String range,
                                    long epoch, String cookie, Step step) {
    AtomicBoolean aborted = new AtomicBoolean();
    AtomicReference<HttpsURLConnection> active = new AtomicReference<>();
    AbortableJsonFuture future = new AbortableJsonFuture(this, aborted, active);
    NativeActionFeedback.bind(future);
    if (closed) { future.completeExceptionally(new ApiException(0, "CLIENT_CLOSED", "Client lane closed", false)); return future; }
    // An epoch that already moved fails at once, before anything is queued.
    if (epoch >= 0 && epoch != epoch()) {
      future.completeExceptionally(new ApiException(0, "SESSION_CHANGED", "登录状态已变化，请重新操作", false));
      return future;
    }
    // The cookie is read when the call is queued, so the request carries the session of its epoch
    // even if that session changes before the lane runs it.
    String sent = cookie != null ? cookie : cookie();
    NativeQueuedPayload payload;
    // GET sends no body; a non-GET without a body sends {}. The bytes are passed along for binary
    // PUTs.
    try { payload = payloads().create("GET".equals(method) ? null : body == null ? new JSONObject() : body, bytes); }
    catch (IOException e) { future.completeExceptionally(e); return future; }
    live.add(future);
    Runnable task = () -> {
      JSONObject value = null; Throwable error = null;
      try {
        // A task aborted before it runs sends nothing and delivers nothing.
        if (aborted.get()) return;
        Answer answer = exchange(method, path, payload, range, sent, aborted, active);
        // The Step runs on the lane thread, before the main thread sees any result.
        value = step == null ? answer.json : step.apply(answer);
      } catch (Throwable failure) {
        error = failure;
      } finally {
        // The task closes the payload on every path and clears the connection holder.
        payload.close();
        active.set(null);
      }
      deliver(future, method, epoch, value, error);
    };
    future.whenComplete((ignored, error) -> {
      live.remove(future);
      // A cancelled call is taken off the lane queue; its payload may be closed both here and in
      // the task's finally block.
      if (future.isCancelled()) { lane.remove(task); payload.close(); }
    });
    // A lane that is already shut down rejects the task; the payload is closed and the call fails
    // as CLIENT_CLOSED.
    try { lane.execute(task); } catch (RejectedExecutionException e) {
      payload.close();
      future.completeExceptionally(new ApiException(0, "CLIENT_CLOSED", e.getMessage(), false));
    }
    return future;
  }

  private void deliver(AbortableJsonFuture future, String method, long epoch, JSONObject value, Throwable error) {
    // A future already done, for example one that was cancelled, is left alone.
    if (future.isDone()) return;
    // Completion is always posted to the main looper, and the epoch is checked again there.
    main.post(() -> {
      if (error != null) future.completeExceptionally(error);
      // The server may have acted on a non-GET whose answer is discarded, so its outcome is unknown here.
      else if (epoch >= 0 && epoch != epoch()) future.completeExceptionally(new ApiException(0, "SESSION_CHANGED",
          "登录状态已变化，请重新操作", !"GET".equals(method)));
      else future.complete(value);
    });
  }

  private Answer exchange(String method, String path, NativeQueuedPayload payload, String range, String cookie,
                          AtomicBoolean aborted, AtomicReference<HttpsURLConnection> active) throws Exception {
    JSONObject envelope = payload.read();
    // Becomes true only after connect; an IOException before that point cannot have reached the
    // server.
    boolean sending = false;
    HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path).openConnection();
    active.set(connection);
    try {
      if (aborted.get()) throw new IOException("Request cancelled");
      try {
        // setRequestMethod throws ProtocolException for a method the connection does not support.
        connection.setRequestMethod(method);
      } catch (ProtocolException unsupported) {
        // The platform connection knows no PATCH: the server reads the method from this header.
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-HTTP-Method-Override", method);
      }
      // Redirects are not followed, so a 3xx answer reaches the status check and fails as
      // HTTP_3xx.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      connection.setRequestProperty("Accept", "application/json");
      if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
      if (range != null) connection.setRequestProperty("Range", range);
      byte[] data = null;
      // The envelope carries either base64 "binary" or a JSON "body"; an envelope with neither
      // sends no body.
      if (envelope.has("binary")) {
        data = Base64.getDecoder().decode(envelope.getString("binary"));
        connection.setRequestProperty("Content-Type", "application/octet-stream");
      } else if (envelope.has("body")) {
        data = envelope.getJSONObject("body").toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      }
      // Not streamed: in streaming mode the platform connection drops the body of a 401 answer.
      if (data != null) connection.setDoOutput(true);
      connection.connect();
      sending = true;
      if (data != null) try (OutputStream out = connection.getOutputStream()) { out.write(data); }
      Answer answer = new Answer();
      answer.status = connection.getResponseCode();
      // A status of 400 or more is read from the error stream, which can be null and then gives an
      // empty body.
      InputStream in = answer.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (in != null) try (InputStream stream = in) { stream.transferTo(bytes); }
      answer.bytes = bytes.toByteArray();
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
        // Only the name=value part is kept, and the last matching header wins: "chat_session=abc;
        // Path=/" gives "chat_session=abc".
        for (String item : header.getValue()) if (item.startsWith("chat_session=")) answer.cookie = item.split(";", 2)[0].trim();
      }
      JSONObject json = null;
      // A successful range answer is not parsed as JSON; error answers are parsed even for ranges
      // so their code and message can be used.
      if (range == null || answer.status >= 400) {
        String text = new String(answer.bytes, StandardCharsets.UTF_8).trim();
        // An empty body becomes {}, and an unparsable one becomes null.
        try { json = text.isEmpty() ? new JSONObject() : new JSONObject(text); } catch (Exception bad) { json = null; }
      }
      // A non-2xx answer uses the server's code and message or falls back to HTTP_<status>.
      // unknown stays false because the server answered.
      if (answer.status < 200 || answer.status >= 300) {
        String code = json == null ? "" : json.optString("code");
        String message = json == null ? "" : json.optString("message");
        throw new ApiException(answer.status, code.isEmpty() ? "HTTP_" + answer.status : code,
            message.isEmpty() ? "请求未完成（" + answer.status + "），请稍后重试" : message, false);
      }
      // A 2xx answer that cannot be parsed is marked unknown for a non-GET, since the server may
      // have acted on it.
      if (range == null && json == null) throw new ApiException(answer.status, "BAD_RESPONSE", "服务器回复无法识别，请稍后重试", !"GET".equals(method));
      answer.json = json;
      return answer;
    } catch (ApiException e) {
      // An ApiException passes through unchanged; only IOExceptions are rewrapped below.
      throw e;
    } catch (IOException e) {
      // Example: a POST that times out after connect becomes TIMEOUT with unknown true, while a
      // GET or a failure before connect becomes TIMEOUT or NETWORK with unknown false.
      boolean unknown = sending && !"GET".equals(method);
      throw new ApiException(0, e instanceof SocketTimeoutException ? "TIMEOUT" : "NETWORK",
          unknown ? "结果尚未确认，请稍后核对" : "网络连接失败，请检查网络后重试", unknown);
    } finally {
      // The connection is disconnected on every path, including failures.
      connection.disconnect();
    }
  }

  private static JSONObject json(String key, String value) {
    JSONObject object = new JSONObject();
    // A failed put is ignored, leaving the object empty.
    try { object.put(key, value); } catch (Exception ignored) { }
    return object;
  }

  /**
   * A future that is already failed, for early rejections that never reach the lane.
   */
  private static <T> CompletableFuture<T> failed(Throwable error) {
    CompletableFuture<T> future = new CompletableFuture<>();
    future.completeExceptionally(error);
    return future;
  }
}
