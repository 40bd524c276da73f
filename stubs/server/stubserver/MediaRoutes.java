// Stand-in for the chat server (https://chat.example): the media uploads under /api/plugins/media, JDK only,
// kept in memory. An upload is registered with the client's own id, sent in blocks, completed (size and
// sha256 checked), then announced as the chat message "⟦cf-media:<id>⟧ <name>" in its conversation.
//
// Which registration gets which upload plan (decided from mime and size):
// - mime video/*                        -> "video-file" storage: 30000-byte blocks of 5 parts, saved block ids;
//                                          complete answers complete=false and the next status read checks
//                                          the bytes (complete=true, or failed=true on a size/sha256 mismatch).
// - any other mime, size > 240000 bytes -> "paged-v2": 60000-byte blocks of 10 parts; saved block ids come in
//                                          pages of 4 blocks (status?blockAfter=<last block of previous page>).
// - any other mime, size <= 240000      -> plain parts: 60000-byte blocks, saved 6000-byte part indexes.
// Images of a type the app cannot show natively but javax.imageio can read (image/bmp, image/tiff) get a PNG
// "compatible" representation (compatibility {state: ready, preview: true}, /playback?representation=compatible).
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubServer.User;

final class MediaRoutes implements StubServer.Module {
  private static final int CHUNK = 6000, PAGE = 4;
  private static final long PAGED_ABOVE = 240000;
  private final StubServer stub;
  private final Map<String, Upload> uploads = new LinkedHashMap<>();

  MediaRoutes(StubServer stub) { this.stub = stub; }

  private static final class Upload {
    String id, owner, conversationId, name, mime, hash, plan, announcement = "pending";
    long size; int width, parts, count;
    boolean verifying, failed, removed;
    final Map<Integer, byte[]> blocks = new TreeMap<>();
    byte[] data, compatible;
  }

  @Override public boolean handle(Call call) throws Exception {
    String[] p = call.under("/api/plugins/media");
    if (p == null) return false;
    User user = call.requireSession().user;
    byte[] block = call.method.equals("PUT") ? call.bytes() : null;
    Object answer; byte[][] content = new byte[1][]; String[] type = new String[1];
    synchronized (this) { answer = route(call, p, user, block, content, type); }
    if (answer != null) call.json(200, answer);
    else range(call, content[0], type[0]);
    return true;
  }

  private Object route(Call call, String[] p, User user, byte[] block, byte[][] content, String[] type) throws Exception {
    String m = call.method;
    if (p.length == 1 && p[0].equals("pending") && m.equals("GET")) {
      List<Object> items = new ArrayList<>();
      for (Upload u : uploads.values())
        if (u.owner.equals(user.id) && !u.removed && u.announcement.equals("pending"))
          items.add(Json.of("id", u.id, "name", u.name, "conversationId", u.conversationId, "mime", u.mime, "size", u.size, "hash", u.hash));
      return Json.of("items", items);
    }
    if (p.length == 0 || !p[0].equals("uploads")) throw new Fail(404, "NOT_FOUND", "未找到");
    if (p.length == 1 && m.equals("POST")) return register(call.body(), user);
    if (p.length < 2) throw new Fail(404, "NOT_FOUND", "未找到");
    Upload u = uploads.get(p[1]);
    boolean owner = u != null && u.owner.equals(user.id);
    if (p.length == 2 && m.equals("DELETE") && owner) {
      if (u.announcement.equals("sent")) throw new Fail(409, "UPLOAD_ANNOUNCED", "附件消息已发送，不能取消上传");
      u.removed = true; u.blocks.clear(); u.data = null; u.compatible = null;
      return Json.of("removed", true);
    }
    boolean member = u != null && u.announcement.equals("sent") && members(u.conversationId).contains(user.id);
    if (u == null || u.removed || !(owner || member)) throw new Fail(404, "UPLOAD_NOT_FOUND", "附件不存在");
    String action = p.length == 3 ? p[2] : p.length == 2 ? "" : null;
    if (m.equals("GET") && "".equals(action))
      return Json.of("id", u.id, "name", u.name, "mime", u.mime, "size", u.size, "hash", u.hash, "complete", u.data != null,
          "compatibility", Json.of("state", u.compatible != null ? "ready" : "none", "preview", u.compatible != null));
    if (m.equals("GET") && "content".equals(action)) {
      String representation = call.query.getOrDefault("representation", "original");
      if (u.data == null) throw new Fail(409, "UPLOAD_INCOMPLETE", "附件尚未上传完成");
      if (representation.equals("original")) { content[0] = u.data; type[0] = u.mime; return null; }
      if (representation.equals("compatible") && u.compatible != null) { content[0] = u.compatible; type[0] = "image/png"; return null; }
      throw new Fail(404, "REPRESENTATION_NOT_FOUND", "没有这种附件格式");
    }
    if (m.equals("GET") && "playback".equals(action)) {
      if (!"compatible".equals(call.query.get("representation")) || u.compatible == null) throw new Fail(404, "REPRESENTATION_NOT_FOUND", "没有这种附件格式");
      return Json.of("size", (long) u.compatible.length, "hash", sha256(u.compatible), "mime", "image/png");
    }
    if (!owner) throw new Fail(404, "UPLOAD_NOT_FOUND", "附件不存在");
    if (m.equals("PUT") && p.length == 4 && p[2].equals("blocks")) return putBlock(u, p[3], block);
    if (m.equals("POST") && "complete".equals(action)) {
      if (u.data != null) return Json.of("complete", true);
      if (u.verifying) return Json.of("complete", false);
      if (u.blocks.size() < u.count) throw new Fail(409, "UPLOAD_INCOMPLETE", "还有 " + (u.count - u.blocks.size()) + " 块未上传");
      if (u.plan.equals("video-file")) { u.verifying = true; return Json.of("complete", false); }
      if (!verify(u)) throw new Fail(409, "UPLOAD_VERIFY_FAILED", "附件大小或校验值不一致，请重新上传");
      return Json.of("complete", true);
    }
    if (m.equals("GET") && "status".equals(action)) {
      if (u.verifying) verify(u);
      String after = call.query.get("blockAfter");
      try { return state(u, after == null ? -1 : Integer.parseInt(after)); }
      catch (NumberFormatException bad) { throw new Fail(400, "BAD_BLOCK_AFTER", "分页位置无效"); }
    }
    if (m.equals("POST") && "announce".equals(action)) {
      if (u.data == null) throw new Fail(409, "UPLOAD_INCOMPLETE", "附件尚未上传完成");
      if (u.announcement.equals("pending")) {
        stub.postMessage(u.conversationId, u.owner, "⟦cf-media:" + u.id + "⟧ " + u.name, "media-" + u.id, null);
        u.announcement = "sent";
      }
      return Json.of("announcement", Json.of("state", u.announcement));
    }
    // Stops any further announce; a message already sent stays in the conversation.
    if (m.equals("DELETE") && "announcement".equals(action)) {
      if (u.announcement.equals("pending")) u.announcement = "abandoned";
      return Json.of("announcement", Json.of("state", u.announcement));
    }
    throw new Fail(404, "NOT_FOUND", "未找到");
  }

  private Object register(Map<String, Object> b, User user) throws Exception {
    String id = text(b, "id"), conversation = text(b, "conversationId"), name = text(b, "name"), mime = text(b, "mime"), hash = text(b, "hash");
    long size = b.get("size") instanceof Long ? (Long) b.get("size") : 0;
    if (!id.matches("[A-Za-z0-9_-]{8,100}")) throw new Fail(400, "BAD_UPLOAD_ID", "附件编号无效");
    if (name.isBlank() || !mime.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+") || !hash.matches("[a-f0-9]{64}") || size < 1 || (size - 1) / CHUNK >= Integer.MAX_VALUE)
      throw new Fail(400, "BAD_UPLOAD", "附件信息无效");
    if (!stub.conversations.containsKey(conversation)) throw new Fail(404, "CONVERSATION_NOT_FOUND", "会话不存在");
    if (!members(conversation).contains(user.id)) throw new Fail(403, "NOT_A_MEMBER", "不是该会话成员");
    Upload u = uploads.get(id);
    if (u != null) {
      if (!u.owner.equals(user.id)) throw new Fail(409, "UPLOAD_ID_TAKEN", "附件编号已被占用");
      if (u.removed) throw new Fail(410, "UPLOAD_REMOVED", "该附件已取消，请重新发送");
      if (!u.conversationId.equals(conversation) || !u.name.equals(name) || !u.mime.equals(mime) || u.size != size || !u.hash.equals(hash))
        throw new Fail(409, "UPLOAD_MISMATCH", "附件编号与已登记的附件不一致");
      return state(u, -1);
    }
    u = new Upload();
    u.id = id; u.owner = user.id; u.conversationId = conversation; u.name = name; u.mime = mime; u.size = size; u.hash = hash;
    u.plan = mime.startsWith("video/") ? "video-file" : size > PAGED_ABOVE ? "paged-v2" : "parts";
    u.width = u.plan.equals("video-file") ? 30000 : 60000; u.parts = u.width / CHUNK;
    u.count = (int) ((size - 1) / u.width + 1);
    uploads.put(id, u);
    return state(u, -1);
  }

  /** The upload state in the shape of its plan; paged-v2 answers the page after block `after`. */
  private static Map<String, Object> state(Upload u, int after) {
    Map<String, Object> out = Json.of("complete", u.data != null, "chunkBytes", CHUNK, "binaryBlockBytes", u.width);
    if (u.plan.equals("parts")) {
      List<Object> parts = new ArrayList<>();
      for (int blockId : u.blocks.keySet()) for (int i = 0; i < u.parts && (long) (blockId * u.parts + i) * CHUNK < u.size; i++) parts.add(blockId * u.parts + i);
      out.put("savedParts", parts);
      return out;
    }
    out.put("binaryBlockParts", u.parts);
    if (u.plan.equals("video-file")) {
      out.put("storage", "video-file"); out.put("failed", u.failed); out.put("savedBlocks", new ArrayList<>(u.blocks.keySet()));
      return out;
    }
    int from = after + 1;
    if (from < 0 || from >= u.count) throw new Fail(400, "BAD_BLOCK_AFTER", "分页位置无效");
    int last = Math.min(from + PAGE - 1, u.count - 1);
    List<Object> saved = new ArrayList<>();
    for (int blockId : u.blocks.keySet()) if (blockId >= from && blockId <= last) saved.add(blockId);
    out.put("resumeProtocol", "paged-v2"); out.put("totalBlocks", u.count); out.put("fromBlock", from);
    out.put("nextBlockAfter", last == u.count - 1 ? null : last); out.put("savedBlocks", saved);
    return out;
  }

  private Object putBlock(Upload u, String partText, byte[] bytes) {
    int part;
    try { part = Integer.parseInt(partText); } catch (NumberFormatException bad) { part = -1; }
    if (part < 0 || part % u.parts != 0 || part / u.parts >= u.count) throw new Fail(400, "BAD_BLOCK", "附件块位置无效");
    int blockId = part / u.parts;
    if (bytes.length != Math.min(u.width, u.size - (long) blockId * u.width)) throw new Fail(400, "BAD_BLOCK_LENGTH", "附件块长度无效");
    if (u.data != null || u.verifying) throw new Fail(409, "UPLOAD_COMPLETE", "附件已上传完成");
    u.blocks.put(blockId, bytes); u.failed = false;
    return Json.of();
  }

  /** Joins the blocks and checks size and sha256; on a mismatch the blocks are dropped for a new upload. */
  private static boolean verify(Upload u) throws Exception {
    u.verifying = false;
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    for (byte[] part : u.blocks.values()) joined.write(part);
    byte[] data = joined.toByteArray();
    if (data.length != u.size || !sha256(data).equals(u.hash)) { u.blocks.clear(); u.failed = true; return false; }
    u.data = data;
    if (u.mime.equals("image/bmp") || u.mime.equals("image/tiff")) {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      if (image != null && ImageIO.write(image, "png", png)) u.compatible = png.toByteArray();
    }
    return true;
  }

  private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

  /** The whole content (200) or one byte range of it (206 + Content-Range). */
  private static void range(Call call, byte[] data, String type) throws Exception {
    call.addHeader("Accept-Ranges", "bytes");
    String header = call.header("Range");
    if (header == null) { call.send(200, type, data); return; }
    Matcher m = RANGE.matcher(header.trim());
    long start = -1, end = -1;
    if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
      if (m.group(1).isEmpty()) { start = Math.max(0, data.length - Long.parseLong(m.group(2))); end = data.length - 1; }
      else { start = Long.parseLong(m.group(1)); end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1); }
    }
    if (start < 0 || start >= data.length || end < start) {
      call.addHeader("Content-Range", "bytes */" + data.length);
      throw new Fail(416, "RANGE_NOT_SATISFIABLE", "读取范围无效");
    }
    call.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
    call.send(206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
  }

  private List<?> members(String conversation) {
    Map<String, Object> c = stub.conversations.get(conversation);
    return c == null ? List.of() : (List<?>) c.get("members");
  }

  private static String text(Map<String, Object> body, String key) {
    Object value = body.get(key);
    return value instanceof String ? (String) value : "";
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 0xff));
    return out.toString();
  }
}
