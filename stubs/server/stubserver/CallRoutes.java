// Stand-in for the chat server (https://chat.example): the call signalling routes under
// /api/plugins/calls and the call notification enrolment, JDK only. Two clients complete a call by
// exchanging offer/answer and ICE candidates through the state kept here; nothing is canned.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CallRoutes implements StubServer.Module {
  static final String PREFIX = "/api/plugins/calls";

  private final StubServer stub;
  private final Map<String, Signal> calls = new ConcurrentHashMap<>();

  CallRoutes(StubServer stub) { this.stub = stub; }

  /** One call. "ringing" until the callee answers, then "accepted", finally "ended". */
  static final class Signal {
    String id, conversationId, caller, callee, kind, state = "ringing", endedBy = "", reason = "", failureStage = "";
    int generation;
    boolean restartRequested;
    Map<String, Object> offer, answer;
    long created, acceptedAt, endedAt, callerHeartbeat, calleeHeartbeat;
    /** Candidates sent by each side: {generation, seq, candidate}. */
    final List<Map<String, Object>> callerIce = new ArrayList<>(), calleeIce = new ArrayList<>();
  }

  @Override public boolean handle(StubServer.Call call) throws Exception {
    if (call.path.equals("/api/calls/notifications/register") && call.method.equals("POST")) {
      StubServer.User user = call.requireSession().user;
      user.data.put("callNotificationsRegistered", System.currentTimeMillis());
      call.json(200, Json.of("registered", true));
      return true;
    }
    String[] parts = call.under(PREFIX);
    if (parts == null) return false;
    StubServer.User user = call.requireSession().user;
    if (parts.length == 1 && parts[0].equals("create") && call.method.equals("POST")) { create(call, user); return true; }
    if (parts.length == 1 && parts[0].equals("incoming") && call.method.equals("GET")) { incoming(call, user); return true; }
    if (parts.length == 1 && call.method.equals("GET")) { Signal s = find(parts[0], user); Map<String, Object> value; synchronized (s) { value = view(s, user.id); } call.json(200, value); return true; }
    if (parts.length == 1 && call.method.equals("PATCH")) { update(call, user, find(parts[0], user)); return true; }
    if (parts.length == 2 && parts[1].equals("ice-config") && call.method.equals("GET")) { find(parts[0], user); iceConfig(call); return true; }
    return false;
  }

  /** The call when user takes part in it; 404 CALL_NOT_FOUND otherwise. */
  private Signal find(String id, StubServer.User user) {
    Signal s = calls.get(id);
    if (s == null || !user.id.equals(s.caller) && !user.id.equals(s.callee)) throw new StubServer.Fail(404, "CALL_NOT_FOUND", "通话不存在");
    return s;
  }

  private String name(String id) { StubServer.User u = stub.users.get(id); return u == null ? "联系人" : u.displayName; }

  /** What one side sees: the other side's description and candidates of the current generation. */
  private Map<String, Object> view(Signal s, String viewer) {
    boolean caller = viewer.equals(s.caller);
    List<Object> ice = new ArrayList<>();
    for (Map<String, Object> item : caller ? s.calleeIce : s.callerIce)
      if (((Number) item.get("generation")).intValue() == s.generation) ice.add(item);
    Map<String, Object> value = Json.of("id", s.id, "conversation", s.conversationId, "conversationId", s.conversationId,
        "caller", s.caller, "callerName", name(s.caller), "callee", s.callee, "calleeName", name(s.callee),
        "kind", s.kind, "state", s.state, "generation", s.generation,
        "offer", caller ? null : s.offer, "answer", caller ? s.answer : null, "ice", ice,
        "restartRequested", s.restartRequested, "created", s.created);
    if (s.state.equals("ended")) { value.put("endedBy", s.endedBy); value.put("reason", s.reason); value.put("endedAt", s.endedAt); }
    return value;
  }

  private static String text(Map<String, Object> body, String key) {
    Object value = body.get(key);
    return value instanceof String ? (String) value : "";
  }

  /** A non-negative whole number (3 or 3.0), else 400. */
  private static int index(Object value, String what) {
    if (value instanceof Long && (Long) value >= 0 && (Long) value <= Integer.MAX_VALUE) return ((Long) value).intValue();
    if (value instanceof Double && (Double) value >= 0 && (Double) value <= Integer.MAX_VALUE && (Double) value % 1 == 0) return ((Double) value).intValue();
    throw new StubServer.Fail(400, "SIGNAL_INDEX_INVALID", what + "无效");
  }

  @SuppressWarnings("unchecked")
  private void create(StubServer.Call call, StubServer.User user) throws Exception {
    Map<String, Object> body = call.body();
    String id = text(body, "id"), conversationId = text(body, "conversationId"), peerId = text(body, "peerId"), kind = text(body, "kind");
    if (!id.matches("[A-Za-z0-9_-]{8,100}")) throw new StubServer.Fail(400, "CALL_ID_INVALID", "通话编号无效");
    if (!kind.equals("audio") && !kind.equals("video")) throw new StubServer.Fail(400, "CALL_KIND_INVALID", "通话类型无效");
    Map<String, Object> conversation = stub.conversations.get(conversationId);
    List<String> members = conversation == null ? List.of() : (List<String>) conversation.get("members");
    if (!members.contains(user.id)) throw new StubServer.Fail(404, "CONVERSATION_NOT_FOUND", "会话不存在");
    if (peerId.equals(user.id) || !members.contains(peerId)) throw new StubServer.Fail(400, "CALL_PEER_INVALID", "通话对象不在此会话中");
    Signal fresh = new Signal();
    fresh.id = id; fresh.conversationId = conversationId; fresh.caller = user.id; fresh.callee = peerId; fresh.kind = kind;
    fresh.created = System.currentTimeMillis();
    // Creating again with the same id (the caller's reconcile) answers the existing call.
    Signal s = calls.putIfAbsent(id, fresh);
    if (s == null) s = fresh;
    else if (!s.caller.equals(user.id) || !s.conversationId.equals(conversationId) || !s.callee.equals(peerId) || !s.kind.equals(kind))
      throw new StubServer.Fail(409, "CALL_ID_TAKEN", "通话编号已被使用");
    Map<String, Object> value;
    synchronized (s) { value = view(s, user.id); }
    call.json(200, value);
  }

  private void incoming(StubServer.Call call, StubServer.User user) throws Exception {
    List<Signal> ringing = new ArrayList<>();
    for (Signal s : calls.values()) synchronized (s) { if (s.callee.equals(user.id) && s.state.equals("ringing")) ringing.add(s); }
    ringing.sort((a, b) -> Long.compare(a.created, b.created));
    List<Object> out = new ArrayList<>();
    for (Signal s : ringing) synchronized (s) {
      out.add(Json.of("id", s.id, "conversation", s.conversationId, "caller", s.caller, "callerName", name(s.caller),
          "kind", s.kind, "state", s.state, "created", s.created));
    }
    call.json(200, Json.of("calls", out));
  }

  private void iceConfig(StubServer.Call call) throws Exception {
    // The stub runs no STUN/TURN server; servers configured in the seed settings are handed out as they are.
    Object servers = stub.settings.getOrDefault("iceServers", List.of());
    boolean relay = false;
    for (Object item : (List<?>) servers) {
      Object urls = item instanceof Map ? ((Map<?, ?>) item).get("urls") : null;
      for (Object url : urls instanceof List ? (List<?>) urls : List.of(String.valueOf(urls)))
        if (String.valueOf(url).startsWith("turn")) relay = true;
    }
    call.json(200, Json.of("iceServers", servers, "iceTransportPolicy", stub.settings.getOrDefault("iceTransportPolicy", "all"),
        "relayConfigured", relay));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> description(Map<String, Object> body, String type) {
    Object value = body.get("description");
    Map<String, Object> d = value instanceof Map ? (Map<String, Object>) value : null;
    if (d == null || !type.equals(d.get("type")) || !(d.get("sdp") instanceof String) || ((String) d.get("sdp")).isEmpty())
      throw new StubServer.Fail(400, "DESCRIPTION_INVALID", "会话描述无效");
    return Json.of("type", type, "sdp", d.get("sdp"));
  }

  private static void live(Signal s) {
    if (s.state.equals("ended")) throw new StubServer.Fail(409, "CALL_ENDED", "通话已结束");
  }

  @SuppressWarnings("unchecked")
  private void update(StubServer.Call call, StubServer.User user, Signal s) throws Exception {
    Map<String, Object> body = call.body();
    String action = text(body, "action");
    boolean caller = user.id.equals(s.caller);
    long now = System.currentTimeMillis();
    Map<String, Object> value;
    synchronized (s) {
      switch (action) {
        case "offer": {
          live(s);
          if (!caller) throw new StubServer.Fail(409, "CALL_ROLE", "只有发起方提供邀请");
          int generation = index(body.get("generation"), "信令代数");
          Map<String, Object> offer = description(body, "offer");
          if (generation == s.generation + 1 && Boolean.TRUE.equals(body.get("restart"))) {
            // An ICE restart: only once connected; the new generation starts with no answer and no candidates.
            if (!s.state.equals("accepted")) throw new StubServer.Fail(409, "CALL_NOT_ACCEPTED", "通话尚未接通");
            s.generation = generation; s.offer = offer; s.answer = null; s.restartRequested = false;
          } else if (generation == s.generation) {
            // The same offer again (a resend after a lost answer) changes nothing; a new one replaces it.
            if (s.offer == null || !s.offer.equals(offer)) { s.offer = offer; s.answer = null; }
          } else throw new StubServer.Fail(409, "CALL_GENERATION_MISMATCH", "信令代数不一致");
          break;
        }
        case "answer": {
          live(s);
          if (caller) throw new StubServer.Fail(409, "CALL_ROLE", "只有接听方提供应答");
          int generation = index(body.get("generation"), "信令代数");
          if (generation != s.generation || s.offer == null) throw new StubServer.Fail(409, "CALL_GENERATION_MISMATCH", "信令代数不一致");
          s.answer = description(body, "answer");
          if (s.state.equals("ringing")) { s.state = "accepted"; s.acceptedAt = now; }
          break;
        }
        case "ice": {
          live(s);
          int generation = index(body.get("generation"), "信令代数"), seq = index(body.get("seq"), "候选序号");
          Object candidate = body.get("candidate");
          if (!(candidate instanceof Map) || !(((Map<String, Object>) candidate).get("candidate") instanceof String))
            throw new StubServer.Fail(400, "CANDIDATE_INVALID", "连接候选无效");
          if (generation > s.generation) throw new StubServer.Fail(409, "CALL_GENERATION_MISMATCH", "信令代数不一致");
          Map<String, Object> c = (Map<String, Object>) candidate;
          Map<String, Object> item = Json.of("generation", generation, "seq", seq,
              "candidate", Json.of("candidate", c.get("candidate"), "sdpMid", c.get("sdpMid"), "sdpMLineIndex", c.getOrDefault("sdpMLineIndex", 0L)));
          List<Map<String, Object>> list = caller ? s.callerIce : s.calleeIce;
          // A resent candidate (same seq) is kept once.
          list.removeIf(old -> ((Number) old.get("seq")).intValue() == seq);
          list.add(item);
          break;
        }
        case "heartbeat":
          if (caller) s.callerHeartbeat = now; else s.calleeHeartbeat = now;
          break;
        case "restart-request": {
          live(s);
          if (caller) throw new StubServer.Fail(409, "CALL_ROLE", "发起方直接重新协商");
          int generation = index(body.get("generation"), "信令代数");
          if (!s.state.equals("accepted")) throw new StubServer.Fail(409, "CALL_NOT_ACCEPTED", "通话尚未接通");
          if (generation > s.generation) throw new StubServer.Fail(409, "CALL_GENERATION_MISMATCH", "信令代数不一致");
          // A request quoting an older generation is already served by the newer one.
          if (generation == s.generation) s.restartRequested = true;
          break;
        }
        case "end": case "failed": case "decline":
          if (!s.state.equals("ended")) {
            s.state = "ended"; s.endedBy = user.id; s.reason = action; s.endedAt = now; s.restartRequested = false;
            if (action.equals("failed")) s.failureStage = text(body, "failureStage");
          }
          break;
        default:
          throw new StubServer.Fail(400, "CALL_ACTION_INVALID", "不支持的通话操作");
      }
      value = view(s, user.id);
    }
    call.json(200, value);
  }
}
