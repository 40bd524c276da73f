// Stand-in for the chat server (https://chat.example): the wallet and red-packet routes, JDK only.
// BASE = /api/plugins/wallet-redpacket/community/business (GET ?action=..., POST {action, ...}) and
// /api/plugins/wallet-redpacket/cash. All answers are computed from the state kept here; balances
// (seeded from balanceCents) move for real. Mutating actions are idempotent by requestId (stub.once).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Serves the exact paths BASE and CASH for a session: under one lock it first refunds what is left
 * of expired packets, then runs a GET action named in the query or a POST action named in the
 * body, the latter through stub.once by requestId. A user's Wallet is made on first use from
 * balanceCents, and book makes every balance change together with a ledger entry. Withdrawals, new
 * packets and full collection reads need a recent login check plus a funds password verified
 * within the last five minutes; five wrong tries lock it for 15 minutes.
 */
final class WalletRoutes implements StubServer.Module {
  static final String BASE = "/api/plugins/wallet-redpacket/community/business";
  static final String CASH = "/api/plugins/wallet-redpacket/cash";
  static final int PART = 6000, PAGE = 20, MAX_FAILURES = 5;
  static final long FUNDS_WINDOW = 5 * 60_000L, LOCK_TIME = 15 * 60_000L, PACKET_LIFE = 24 * 3600_000L;
  static final long MAX_MATERIAL = 10L << 20;
  static final int DAILY_CHANCES = 3;
  static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
  /** Wheel prizes: title, amount in cents, weight. */
  static final Object[][] PRIZES = {{"一等奖", 888L, 1}, {"二等奖", 188L, 3}, {"三等奖", 88L, 6}};

  private final StubServer stub;
  private final Object lock = new Object();
  private final Map<String, Packet> packets = new LinkedHashMap<>();
  /** What is left in the wheel's prize pool (cents); the wheel is "ready" while it covers the top prize. */
  private long wheelPool = 100_000L;
  private long sequence;

  WalletRoutes(StubServer stub) { this.stub = stub; }

  // ---- state ----

  static final class Entry { long seq, amount, created; String id, label; }
  static final class Material { String id, side, mime, hash; long size; boolean complete; ByteArrayOutputStream data = new ByteArrayOutputStream(); }
  static final class Identity { String name, document, status, reason = "", frontId, backId; long version, created; }
  static final class Collection { String id, method, label, account, bank, branch, phone; long version; }
  static final class Withdrawal { long seq, amount, created; String id, status, reason = ""; Map<String, Object> snapshot; }
  static final class Draw { long seq, amount, created; String id, prize, status, day; }
  static final class Wallet {
    long balance;
    final List<Entry> ledger = new ArrayList<>();
    byte[] fundsSalt, fundsHash; int failures; long lockedUntil;
    Map<String, Object> recovery;
    Identity identity;
    final Map<String, Material> materials = new HashMap<>();
    final Map<String, Collection> collections = new LinkedHashMap<>();
    final List<Withdrawal> withdrawals = new ArrayList<>();
    final List<Draw> draws = new ArrayList<>();
  }
  static final class Packet {
    String id, senderId, conversationId, kind, greeting; long amount, created, expires; int count;
    List<String> recipients; final List<Long> shares = new ArrayList<>();
    final List<Map<String, Object>> claims = new ArrayList<>(); boolean refunded;
  }

  private Wallet wallet(StubServer.User user) {
    return (Wallet) user.data.computeIfAbsent("wallet", key -> {
      Wallet w = new Wallet();
      Object seed = user.data.get("balanceCents");
      w.balance = seed instanceof Number ? ((Number) seed).longValue() : 0L;
      return w;
    });
  }

  private void book(Wallet w, long amount, String label) {
    w.balance += amount;
    Entry e = new Entry(); e.seq = ++sequence; e.id = "e" + e.seq; e.amount = amount; e.label = label; e.created = System.currentTimeMillis();
    w.ledger.add(e);
  }

  // ---- routing ----

  @Override public boolean handle(StubServer.Call call) throws Exception {
    String[] base = call.under(BASE), cash = call.under(CASH);
    if (base != null && base.length == 0) {
      StubServer.Session session = call.requireSession();
      Map<String, Object> body = "POST".equals(call.method) ? call.body() : null;
      synchronized (lock) {
        settlePackets();
        if ("GET".equals(call.method)) call.json(200, read(session, call.query.getOrDefault("action", ""), call.query));
        else if (body != null) call.json(200, stub.once(session.user, str(body, "requestId"), () -> act(session, str(body, "action"), body)));
        else throw new StubServer.Fail(405, "METHOD_NOT_ALLOWED", "不支持的请求方法");
      }
      return true;
    }
    if (cash != null && cash.length == 0) {
      StubServer.Session session = call.requireSession();
      Map<String, Object> body = "POST".equals(call.method) ? call.body() : null;
      synchronized (lock) {
        settlePackets();
        if ("GET".equals(call.method)) call.json(200, cashRead(session.user, call.query.getOrDefault("action", ""), call.query));
        else if (body != null) call.json(200, stub.once(session.user, str(body, "requestId"), () -> cashAct(session, str(body, "action"), body)));
        else throw new StubServer.Fail(405, "METHOD_NOT_ALLOWED", "不支持的请求方法");
      }
      return true;
    }
    return false;
  }

  // ---- checks ----

  private static void reauth(StubServer.Session session) {
    if (session.reauthUntil <= System.currentTimeMillis()) throw new StubServer.Fail(403, "REAUTH_REQUIRED", "请先验证当前登录密码");
  }

  private void funds(StubServer.Session session) {
    reauth(session);
    if (wallet(session.user).fundsHash == null) throw new StubServer.Fail(403, "FUNDS_PASSWORD_NOT_SET", "请先设置资金密码");
    if (session.fundsUntil <= System.currentTimeMillis()) throw new StubServer.Fail(403, "FUNDS_REAUTH_REQUIRED", "请先验证资金密码");
  }

  private static StubServer.Fail bad(String code, String message) { return new StubServer.Fail(400, code, message); }
  private static StubServer.Fail conflict(String code, String message) { return new StubServer.Fail(409, code, message); }

  // ---- business GET ----

  private Object read(StubServer.Session session, String action, Map<String, String> query) {
    StubServer.User user = session.user; Wallet w = wallet(user);
    long before = query.containsKey("before") ? number(query.get("before"), "before") : Long.MAX_VALUE;
    switch (action) {
      case "overview": {
        long frozen = 0L; List<Object> reasons = new ArrayList<>();
        long pendingWithdrawals = 0L;
        for (Withdrawal x : w.withdrawals) if ("pending".equals(x.status)) pendingWithdrawals += x.amount;
        long reserved = 0L;
        for (Packet p : packets.values()) if (p.senderId.equals(user.id) && !p.refunded) for (long share : p.shares) reserved += share;
        if (pendingWithdrawals > 0) { frozen += pendingWithdrawals; reasons.add("提现申请处理中 " + money(pendingWithdrawals)); }
        if (reserved > 0) { frozen += reserved; reasons.add("红包待领取 " + money(reserved)); }
        Map<String, Object> account = Json.of("unit", "CNY", "available", w.balance);
        if (frozen > 0) account.put("freezeNotice", Json.of("amount", frozen, "reasons", reasons));
        return Json.of("account", account, "capabilities", capabilities(user),
            "identityStatus", w.identity == null ? "none" : w.identity.status);
      }
      case "entries": {
        List<Object> items = new ArrayList<>(); String next = null;
        for (int i = w.ledger.size() - 1; i >= 0; i--) {
          Entry e = w.ledger.get(i); if (e.seq >= before) continue;
          if (items.size() == PAGE) { next = String.valueOf(w.ledger.get(i + 1).seq); break; }
          items.add(Json.of("id", e.id, "label", e.label, "amount", e.amount, "created", e.created));
        }
        return Json.of("items", items, "nextBefore", next);
      }
      case "funds-status": {
        reauth(session);
        Map<String, Object> status = Json.of("configured", w.fundsHash != null, "lockedUntil", w.lockedUntil > System.currentTimeMillis() ? w.lockedUntil : 0L,
            "failures", w.failures);
        if (w.recovery != null) status.put("recovery", w.recovery);
        return status;
      }
      case "identity":
        return Json.of("capabilities", capabilities(user), "identity", w.identity == null ? null : identityView(w.identity));
      case "collections": {
        List<Object> items = new ArrayList<>();
        for (Collection c : w.collections.values())
          items.add(Json.of("id", c.id, "method", c.method, "label", c.label, "account", mask(c.account), "bank", c.bank, "branch", c.branch, "version", c.version));
        return Json.of("items", items);
      }
      case "collection-read": {
        funds(session);
        Collection c = w.collections.get(query.getOrDefault("id", ""));
        if (c == null) throw new StubServer.Fail(404, "COLLECTION_NOT_FOUND", "提现账户不存在");
        if (query.containsKey("expectedVersion") && number(query.get("expectedVersion"), "expectedVersion") != c.version)
          throw conflict("VERSION_CONFLICT", "提现账户已被修改，请刷新后重试");
        return Json.of("collection", Json.of("id", c.id, "method", c.method, "label", c.label, "account", c.account, "bank", c.bank,
            "branch", c.branch, "phone", c.phone, "version", c.version));
      }
      case "withdrawals": {
        List<Object> items = new ArrayList<>(); String next = null;
        for (int i = w.withdrawals.size() - 1; i >= 0; i--) {
          Withdrawal x = w.withdrawals.get(i); if (x.seq >= before) continue;
          if (items.size() == PAGE) { next = String.valueOf(w.withdrawals.get(i + 1).seq); break; }
          items.add(Json.of("id", x.id, "amount", x.amount, "status", x.status, "created", x.created, "reason", x.reason, "collectionSnapshot", x.snapshot));
        }
        return Json.of("items", items, "nextBefore", next);
      }
      case "wheel": {
        String day = today(); int remaining = remainingChances(w, day);
        boolean ready = wheelPool >= topPrize();
        List<Object> prizes = new ArrayList<>();
        for (Object[] p : PRIZES) prizes.add(Json.of("title", p[0], "amount", p[1]));
        List<Object> items = new ArrayList<>(); String next = null;
        for (int i = w.draws.size() - 1; i >= 0; i--) {
          Draw d = w.draws.get(i); if (d.seq >= before) continue;
          if (items.size() == PAGE) { next = String.valueOf(w.draws.get(i + 1).seq); break; }
          items.add(Json.of("id", d.id, "prize", d.prize, "amount", d.amount, "status", d.status, "day", d.day,
              "payoutMode", "wallet", "needsReconciliation", false));
        }
        // Check-in happens on the web check-in page, which the stub does not serve: none is ever recorded.
        return Json.of("day", day, "checked", false, "dailyChances", DAILY_CHANCES, "remainingChances", remaining,
            "canDraw", ready && remaining > 0, "enabled", true, "ready", ready,
            "rules", "每天（北京时间）" + DAILY_CHANCES + "次抽奖机会，中奖红包领取后计入可用余额", "prizes", prizes, "items", items, "nextBefore", next);
      }
      default: throw bad("UNKNOWN_ACTION", "未知操作");
    }
  }

  private static Map<String, Object> capabilities(StubServer.User user) {
    boolean open = !user.maintenance;
    return Json.of("identity", open, "collections", open, "withdrawals", open);
  }

  private static Map<String, Object> identityView(Identity i) {
    String masked = i.document.substring(0, 3) + "*".repeat(11) + i.document.substring(14);
    return Json.of("name", i.name, "document", masked, "status", i.status, "reason", i.reason, "version", i.version, "created", i.created);
  }

  // ---- business POST ----

  private Object act(StubServer.Session session, String action, Map<String, Object> body) {
    StubServer.User user = session.user; Wallet w = wallet(user);
    long now = System.currentTimeMillis();
    switch (action) {
      case "funds-set": {
        reauth(session);
        if (w.fundsHash != null) throw conflict("FUNDS_PASSWORD_ALREADY_SET", "资金密码已设置，请使用修改资金密码");
        setFunds(w, body);
        return Json.of("configured", true);
      }
      case "funds-change": {
        reauth(session);
        if (w.fundsHash == null) throw new StubServer.Fail(403, "FUNDS_PASSWORD_NOT_SET", "请先设置资金密码");
        checkFunds(w, str(body, "currentPassword"));
        setFunds(w, body);
        return Json.of("configured", true);
      }
      case "funds-verify": {
        reauth(session);
        if (w.fundsHash == null) throw new StubServer.Fail(403, "FUNDS_PASSWORD_NOT_SET", "请先设置资金密码");
        checkFunds(w, str(body, "password"));
        session.fundsUntil = now + FUNDS_WINDOW;
        return Json.of("fundsUntil", session.fundsUntil);
      }
      case "funds-recover": {
        reauth(session);
        if (w.fundsHash == null) throw new StubServer.Fail(403, "FUNDS_PASSWORD_NOT_SET", "尚未设置资金密码，无需恢复");
        String reason = str(body, "reason").trim();
        if (reason.isEmpty()) throw bad("REASON_REQUIRED", "请填写恢复原因");
        if (w.recovery != null && "pending".equals(w.recovery.get("status"))) throw conflict("RECOVERY_PENDING", "已有恢复申请正在审核");
        w.recovery = Json.of("id", "r" + (++sequence), "status", "pending", "reason", reason, "reviewNote", "已提交，等待所属组织核实本人身份", "created", now);
        return Json.of("recovery", w.recovery);
      }
      case "identity-material-init": return materialInit(w, body);
      case "identity-material-part": return materialPart(w, body);
      case "identity-material-complete": {
        Material m = material(w, str(body, "id"));
        if (!m.complete) {
          if (m.data.size() != m.size) throw conflict("MATERIAL_INCOMPLETE", "证件照片尚未传完");
          if (!hex(sha256(m.data.toByteArray())).equals(m.hash)) { m.data.reset(); throw conflict("MATERIAL_HASH_MISMATCH", "证件照片校验不一致，请重新上传"); }
          m.complete = true;
        }
        return Json.of("id", m.id, "complete", true, "offset", m.size);
      }
      case "identity-submit":
      case "identity-correction-submit": return identitySubmit(w, action.equals("identity-correction-submit"), body);
      case "collection-save": return collectionSave(session, w, body);
      case "collection-delete": {
        reauth(session);
        Collection c = w.collections.get(str(body, "id"));
        if (c == null) throw new StubServer.Fail(404, "COLLECTION_NOT_FOUND", "提现账户不存在");
        if (number(body.get("expectedVersion"), "expectedVersion") != c.version) throw conflict("VERSION_CONFLICT", "提现账户已被修改，请刷新后重试");
        w.collections.remove(c.id);
        return Json.of("deleted", c.id);
      }
      case "withdrawal-submit": {
        funds(session);
        if (!Boolean.TRUE.equals(capabilities(user).get("withdrawals"))) throw new StubServer.Fail(403, "WITHDRAWALS_CLOSED", "新提现暂未开通");
        Collection c = w.collections.get(str(body, "collectionId"));
        if (c == null) throw new StubServer.Fail(404, "COLLECTION_NOT_FOUND", "提现账户不存在");
        long amount = number(body.get("amount"), "amount");
        if (amount < 1) throw bad("INVALID_AMOUNT", "金额须大于零");
        if (amount > w.balance) throw conflict("INSUFFICIENT_BALANCE", "可用余额不足");
        Withdrawal x = new Withdrawal(); x.seq = ++sequence; x.id = "w" + x.seq; x.amount = amount; x.created = now; x.status = "pending";
        x.snapshot = Json.of("method", c.method, "label", c.label, "account", mask(c.account), "bank", c.bank);
        w.withdrawals.add(x);
        book(w, -amount, "提现申请");
        return Json.of("withdrawal", Json.of("id", x.id, "amount", x.amount, "status", x.status, "created", x.created, "collectionSnapshot", x.snapshot),
            "account", Json.of("unit", "CNY", "available", w.balance));
      }
      case "wheel-draw": {
        reauth(session);
        String day = today();
        if (remainingChances(w, day) < 1) throw conflict("WHEEL_NO_CHANCES", "今日抽奖次数已用完");
        if (wheelPool < topPrize()) throw conflict("WHEEL_NOT_READY", "奖池暂不可用");
        int total = 0; for (Object[] p : PRIZES) total += (Integer) p[2];
        int pick = ThreadLocalRandom.current().nextInt(total); Object[] prize = PRIZES[PRIZES.length - 1];
        for (Object[] p : PRIZES) { pick -= (Integer) p[2]; if (pick < 0) { prize = p; break; } }
        Draw d = new Draw(); d.seq = ++sequence; d.id = "d" + d.seq; d.prize = (String) prize[0]; d.amount = (Long) prize[1];
        d.status = "pending"; d.day = day; d.created = now;
        wheelPool -= d.amount; w.draws.add(d);
        return Json.of("item", Json.of("id", d.id, "prize", d.prize, "amount", d.amount, "status", d.status, "day", d.day), "remainingChances", remainingChances(w, day));
      }
      case "wheel-claim": {
        reauth(session);
        Draw d = null; for (Draw x : w.draws) if (x.id.equals(str(body, "id"))) d = x;
        if (d == null) throw new StubServer.Fail(404, "WHEEL_ITEM_NOT_FOUND", "抽奖记录不存在");
        if (!"pending".equals(d.status)) throw conflict("WHEEL_NOT_CLAIMABLE", "该奖品已领取或不可领取");
        d.status = "claimed";
        book(w, d.amount, "转盘红包 · " + d.prize);
        return Json.of("item", Json.of("id", d.id, "prize", d.prize, "amount", d.amount, "status", d.status, "day", d.day),
            "account", Json.of("unit", "CNY", "available", w.balance));
      }
      default: throw bad("UNKNOWN_ACTION", "未知操作");
    }
  }

  private static String today() { return LocalDate.now(BEIJING).toString(); }
  private static long topPrize() { long top = 0; for (Object[] p : PRIZES) top = Math.max(top, (Long) p[1]); return top; }
  private static int remainingChances(Wallet w, String day) {
    int used = 0; for (Draw d : w.draws) if (d.day.equals(day)) used++;
    return Math.max(0, DAILY_CHANCES - used);
  }

  // ---- funds password ----

  private static void setFunds(Wallet w, Map<String, Object> body) {
    String next = str(body, "newPassword");
    if (!next.matches("[0-9]{6}")) throw bad("FUNDS_PASSWORD_FORMAT", "资金密码须为6位数字");
    if (!next.equals(str(body, "confirmPassword"))) throw bad("FUNDS_PASSWORD_MISMATCH", "两次填写的资金密码不一致");
    w.fundsSalt = new byte[16]; new SecureRandom().nextBytes(w.fundsSalt);
    w.fundsHash = hash(next, w.fundsSalt); w.failures = 0; w.lockedUntil = 0L;
  }

  private static void checkFunds(Wallet w, String password) {
    long now = System.currentTimeMillis();
    if (w.lockedUntil > now) throw new StubServer.Fail(423, "FUNDS_PASSWORD_LOCKED", "资金密码错误次数过多，已暂时锁定");
    if (MessageDigest.isEqual(hash(password, w.fundsSalt), w.fundsHash)) { w.failures = 0; return; }
    if (++w.failures >= MAX_FAILURES) { w.failures = 0; w.lockedUntil = now + LOCK_TIME; throw new StubServer.Fail(423, "FUNDS_PASSWORD_LOCKED", "资金密码错误次数过多，已暂时锁定"); }
    throw new StubServer.Fail(403, "FUNDS_PASSWORD_WRONG", "资金密码不正确，还可尝试" + (MAX_FAILURES - w.failures) + "次");
  }

  private static byte[] hash(String password, byte[] salt) {
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  // ---- identity ----

  private static Material material(Wallet w, String id) {
    Material m = w.materials.get(id);
    if (m == null) throw new StubServer.Fail(404, "MATERIAL_NOT_FOUND", "证件照片记录不存在");
    return m;
  }

  private static Object materialInit(Wallet w, Map<String, Object> body) {
    String id = str(body, "id"), side = str(body, "side"), mime = str(body, "mime"), hash = str(body, "hash");
    long size = number(body.get("size"), "size");
    if (!id.matches("[A-Za-z0-9_-]{8,100}") || !side.matches("front|back") || !mime.matches("image/[a-z0-9.+_-]+") || !hash.matches("[a-f0-9]{64}"))
      throw bad("MATERIAL_INVALID", "证件照片信息不完整");
    if (size < 1 || size > MAX_MATERIAL) throw bad("MATERIAL_SIZE", "证件照片大小不符合要求");
    Material m = w.materials.get(id);
    if (m == null) { m = new Material(); m.id = id; m.side = side; m.mime = mime; m.hash = hash; m.size = size; w.materials.put(id, m); }
    else if (!m.side.equals(side) || !m.hash.equals(hash) || m.size != size) throw conflict("MATERIAL_CONFLICT", "证件照片编号已用于其他文件");
    return Json.of("id", id, "complete", m.complete, "offset", (long) m.data.size());
  }

  private static Object materialPart(Wallet w, Map<String, Object> body) {
    Material m = material(w, str(body, "id"));
    long part = number(body.get("part"), "part"), offset = part * PART, have = m.data.size();
    byte[] data;
    try { data = Base64.getDecoder().decode(str(body, "data")); } catch (IllegalArgumentException e) { throw bad("MATERIAL_DATA", "分片数据格式不正确"); }
    if (part < 0 || offset >= m.size || data.length != Math.min(PART, m.size - offset)) throw bad("MATERIAL_PART", "分片位置或长度不正确");
    if (m.complete || offset + data.length <= have) return Json.of("id", m.id, "offset", have); // a part sent again
    if (offset != have) throw conflict("MATERIAL_PART_ORDER", "分片不连续，请从 " + have + " 继续");
    m.data.write(data, 0, data.length);
    return Json.of("id", m.id, "offset", (long) m.data.size());
  }

  private static Object identitySubmit(Wallet w, boolean correction, Map<String, Object> body) {
    Identity old = w.identity;
    if (correction ? old == null || !"approved".equals(old.status) : old != null && ("approved".equals(old.status) || "pending".equals(old.status)))
      throw conflict("IDENTITY_STATE", correction ? "只有已通过的实名资料可以更正" : "实名资料已提交，无需重复提交");
    if (old != null && (!body.containsKey("expectedVersion") || number(body.get("expectedVersion"), "expectedVersion") != old.version))
      throw conflict("VERSION_CONFLICT", "实名资料已变化，请刷新后重试");
    String name = str(body, "name").trim(), document = str(body, "document").trim().toUpperCase();
    if (name.isEmpty()) throw bad("NAME_REQUIRED", "请填写姓名");
    if (!Boolean.TRUE.equals(body.get("consent"))) throw bad("CONSENT_REQUIRED", "请确认本次实名资料使用授权");
    if (correction && str(body, "correctionReason").trim().isEmpty()) throw bad("REASON_REQUIRED", "请填写更正或补充原因");
    Material front = w.materials.get(str(body, "frontId")), back = w.materials.get(str(body, "backId"));
    if (front == null || back == null || !front.complete || !back.complete || !"front".equals(front.side) || !"back".equals(back.side))
      throw bad("MATERIAL_REQUIRED", "请上传完整的证件正面和反面");
    Identity i = new Identity(); i.name = name; i.document = document; i.frontId = front.id; i.backId = back.id;
    i.version = old == null ? 1 : old.version + 1; i.created = System.currentTimeMillis();
    // The stub reviews at once in place of the organisation: a well-formed ID number is approved.
    String problem = documentProblem(document);
    i.status = problem == null ? "approved" : "rejected"; i.reason = problem == null ? "" : problem;
    w.identity = i;
    return Json.of("identity", identityView(i));
  }

  private static String documentProblem(String value) {
    if (!value.matches("[0-9]{17}[0-9X]")) return "身份证号码格式不正确";
    int[] weight = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}; int total = 0;
    for (int i = 0; i < 17; i++) total += (value.charAt(i) - '0') * weight[i];
    return value.charAt(17) == "10X98765432".charAt(total % 11) ? null : "身份证号码校验位不正确";
  }

  // ---- collections ----

  private Object collectionSave(StubServer.Session session, Wallet w, Map<String, Object> body) {
    reauth(session);
    if (!Boolean.TRUE.equals(capabilities(session.user).get("collections"))) throw new StubServer.Fail(403, "COLLECTIONS_CLOSED", "当前组织尚未开放");
    if (w.identity == null || !"approved".equals(w.identity.status)) throw new StubServer.Fail(403, "IDENTITY_REQUIRED", "请先完成实名认证");
    String id = str(body, "id"), method = str(body, "method"), label = str(body, "label").trim(), account = str(body, "account").trim();
    Collection c = id.isEmpty() ? null : w.collections.get(id);
    if (!id.isEmpty()) {
      if (c == null) throw new StubServer.Fail(404, "COLLECTION_NOT_FOUND", "提现账户不存在");
      if (number(body.get("expectedVersion"), "expectedVersion") != c.version) throw conflict("VERSION_CONFLICT", "提现账户已被修改，请刷新后重试");
      if (!c.method.equals(method)) throw bad("METHOD_CHANGED", "收款方式不能修改");
    }
    if (!label.equals(w.identity.name)) throw bad("NAME_MISMATCH", "收款人姓名须与已审核姓名一致");
    switch (method) {
      case "bank":
        if (!account.matches("[0-9]{8,30}")) throw bad("ACCOUNT_INVALID", "银行卡号须为数字");
        if (str(body, "bank").trim().isEmpty()) throw bad("BANK_REQUIRED", "请填写银行名称");
        break;
      case "alipay":
        if (!account.matches("1[3-9][0-9]{9}|[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("ACCOUNT_INVALID", "支付宝账号须为本人手机号或邮箱");
        break;
      case "wechat":
        if (!account.matches("[A-Za-z][A-Za-z0-9_-]{5,19}|1[3-9][0-9]{9}")) throw bad("ACCOUNT_INVALID", "请填写本人微信号或绑定手机号");
        break;
      default: throw bad("METHOD_INVALID", "不支持的收款方式");
    }
    if (c == null) { c = new Collection(); c.id = "k" + (++sequence); c.method = method; c.version = 0; }
    c.label = label; c.account = account;
    c.bank = method.equals("bank") ? str(body, "bank").trim() : ""; c.branch = method.equals("bank") ? str(body, "branch").trim() : "";
    c.phone = method.equals("bank") ? str(body, "phone").trim() : "";
    c.version++;
    w.collections.put(c.id, c);
    return Json.of("collection", Json.of("id", c.id, "method", c.method, "label", c.label, "account", mask(c.account), "bank", c.bank, "branch", c.branch, "version", c.version));
  }

  private static String mask(String account) {
    return account.length() <= 4 ? account : "*".repeat(Math.min(8, account.length() - 4)) + account.substring(account.length() - 4);
  }

  // ---- red packets ----

  private Object cashRead(StubServer.User user, String action, Map<String, String> query) {
    switch (action) {
      case "account": return Json.of("account", Json.of("unit", "CNY", "available", wallet(user).balance));
      case "detail": {
        Packet p = packets.get(query.getOrDefault("id", ""));
        if (p == null || !member(p.conversationId, user.id)) throw new StubServer.Fail(404, "PACKET_NOT_FOUND", "红包不存在");
        return Json.of("packet", packetView(p, user));
      }
      default: throw bad("UNKNOWN_ACTION", "未知操作");
    }
  }

  private Object cashAct(StubServer.Session session, String action, Map<String, Object> body) {
    StubServer.User user = session.user;
    switch (action) {
      case "create": {
        funds(session);
        String conversationId = str(body, "conversationId");
        Map<String, Object> conversation = stub.conversations.get(conversationId);
        if (conversation == null || !member(conversationId, user.id)) throw new StubServer.Fail(404, "CONVERSATION_NOT_FOUND", "会话不存在");
        boolean direct = "direct".equals(conversation.get("type"));
        long amount = number(body.get("amount"), "amount"), count = number(body.get("count"), "count");
        String kind = str(body, "kind");
        List<String> recipients = new ArrayList<>();
        if (body.get("recipientIds") instanceof List) for (Object r : (List<?>) body.get("recipientIds")) {
          String id = String.valueOf(r);
          if (id.equals(user.id) || !member(conversationId, id) || recipients.contains(id)) throw bad("RECIPIENT_INVALID", "指定的领取成员不在本群");
          recipients.add(id);
        }
        if (direct && (count != 1 || !recipients.isEmpty())) throw bad("COUNT_INVALID", "单聊红包只能发1份");
        if (!recipients.isEmpty() && (count != recipients.size() || !"equal".equals(kind))) throw bad("RECIPIENT_COUNT", "指定成员时份数须等于人数且为等额红包");
        if (!kind.equals("equal") && !kind.equals("random")) throw bad("KIND_INVALID", "红包类型不正确");
        if (count < 1) throw bad("COUNT_INVALID", "红包份数须为至少1的整数");
        if (amount < count) throw bad("AMOUNT_INVALID", "红包金额和份数须大于零，每份至少0.01元");
        Wallet w = wallet(user);
        if (amount > w.balance) throw conflict("INSUFFICIENT_BALANCE", "可用余额不足");
        Packet p = new Packet(); p.id = StubServer.token(12); p.senderId = user.id; p.conversationId = conversationId;
        p.kind = kind; p.amount = amount; p.count = (int) count; p.recipients = recipients;
        String greeting = str(body, "greeting").trim(); p.greeting = greeting.isEmpty() ? "恭喜发财，大吉大利" : greeting;
        p.created = System.currentTimeMillis(); p.expires = p.created + PACKET_LIFE;
        long left = amount;
        for (int n = p.count; n > 0; n--) {
          long share;
          if (n == 1) share = left;
          else if (kind.equals("equal")) share = left / n;
          else share = 1 + ThreadLocalRandom.current().nextLong(Math.max(1, Math.min(left - (n - 1), 2 * (left / n))));
          p.shares.add(share); left -= share;
        }
        book(w, -amount, "发红包 · " + p.greeting);
        packets.put(p.id, p);
        return Json.of("packet", packetView(p, user), "account", Json.of("unit", "CNY", "available", w.balance));
      }
      case "claim": {
        Packet p = packets.get(str(body, "id"));
        if (p == null || !member(p.conversationId, user.id)) throw new StubServer.Fail(404, "PACKET_NOT_FOUND", "红包不存在");
        for (Map<String, Object> claim : p.claims)
          if (user.id.equals(claim.get("userId"))) return Json.of("claim", Json.of("amount", claim.get("amount"), "created", claim.get("created")), "packet", packetView(p, user));
        // In a direct chat the packet is for the other side; in a group anyone (the sender too) unless recipients are named.
        boolean direct = "direct".equals(stub.conversations.get(p.conversationId).get("type"));
        if (direct && user.id.equals(p.senderId) || !p.recipients.isEmpty() && !p.recipients.contains(user.id)) throw new StubServer.Fail(403, "PACKET_NOT_FOR_YOU", "此红包不能由你领取");
        if (p.refunded) throw conflict("PACKET_EXPIRED", "红包已过期");
        if (p.shares.isEmpty()) throw conflict("PACKET_EMPTY", "红包已领完");
        long share = p.shares.remove(0);
        Map<String, Object> claim = Json.of("userId", user.id, "amount", share, "created", System.currentTimeMillis());
        p.claims.add(claim);
        book(wallet(user), share, "领取红包 · " + p.greeting);
        return Json.of("claim", Json.of("amount", share, "created", claim.get("created")), "packet", packetView(p, user));
      }
      default: throw bad("UNKNOWN_ACTION", "未知操作");
    }
  }

  /** Returns what is left of expired packets to their senders. */
  private void settlePackets() {
    long now = System.currentTimeMillis();
    for (Packet p : packets.values()) {
      if (p.refunded || p.expires > now) continue;
      long left = 0; for (long share : p.shares) left += share;
      p.refunded = true; p.shares.clear();
      StubServer.User sender = stub.users.get(p.senderId);
      if (left > 0 && sender != null) book(wallet(sender), left, "红包过期退回");
    }
  }

  private Map<String, Object> packetView(Packet p, StubServer.User user) {
    String status = p.claims.size() == p.count ? "claimed" : p.refunded ? "expired" : "open";
    Map<String, Object> view = Json.of("id", p.id, "senderId", p.senderId, "conversationId", p.conversationId, "kind", p.kind,
        "greeting", p.greeting, "amount", p.amount, "count", p.count, "claimed", p.claims.size(), "created", p.created,
        "expires", p.expires, "status", status, "recipientIds", p.recipients);
    List<Object> recent = new ArrayList<>();
    for (int i = p.claims.size() - 1; i >= 0 && recent.size() < 10; i--) {
      Map<String, Object> claim = p.claims.get(i);
      recent.add(Json.of("amount", claim.get("amount"), "created", claim.get("created"), "mine", user.id.equals(claim.get("userId"))));
    }
    for (Map<String, Object> claim : p.claims)
      if (user.id.equals(claim.get("userId"))) view.put("mine", Json.of("amount", claim.get("amount"), "created", claim.get("created")));
    view.put("recentClaims", recent);
    return view;
  }

  private boolean member(String conversationId, String userId) {
    Map<String, Object> conversation = stub.conversations.get(conversationId);
    return conversation != null && conversation.get("members") instanceof List && ((List<?>) conversation.get("members")).contains(userId);
  }

  // ---- small helpers ----

  private static String str(Map<String, Object> body, String key) {
    Object value = body.get(key);
    return value == null ? "" : value instanceof Double && (Double) value == Math.rint((Double) value) ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
  }

  private static long number(Object value, String name) {
    if (value instanceof Long || value instanceof Integer) return ((Number) value).longValue();
    if (value instanceof String && ((String) value).matches("-?[0-9]{1,18}")) return Long.parseLong((String) value);
    throw bad("INVALID_" + name.replaceAll("([A-Z])", "_$1").toUpperCase(), name + " 须为整数");
  }

  private static String money(long cents) { return java.math.BigDecimal.valueOf(cents, 2).toPlainString() + "元"; }

  private static byte[] sha256(byte[] data) {
    try { return MessageDigest.getInstance("SHA-256").digest(data); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(); for (byte b : bytes) out.append(String.format("%02x", b & 0xff)); return out.toString();
  }
}
