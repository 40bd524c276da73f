// Stand-in for the update server (https://updates.example), JDK only: serves the apk named by the
// seed settings ("apk") and its metadata, computed from that file (length, SHA-256, SHA-256 of the
// signing certificate read from its jar signature) and the settings (applicationId, versionCode,
// versionName, minimumVersionCode).
package stubserver;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

final class UpdateRoutes implements StubServer.Module {
  static final String HOST = "updates.example";

  private final StubServer stub;
  /** The last computed metadata and the file state (path, size, modified time) it belongs to. */
  private String computedFor = "";
  private Map<String, Object> computed;

  UpdateRoutes(StubServer stub) { this.stub = stub; }

  @Override public boolean handle(StubServer.Call call) throws Exception {
    if (!call.host.equalsIgnoreCase(HOST) || !call.method.equals("GET")) return false;
    String[] parts = call.under("/android");
    if (parts == null || parts.length != 2 || !parts[0].equals("wechat")) return false;
    if (parts[1].equals("update.json")) { call.json(200, metadata(parts[0])); return true; }
    if (parts[1].equals("app.apk")) { call.send(200, "application/vnd.android.package-archive", Files.readAllBytes(apk())); return true; }
    return false;
  }

  private Path apk() {
    Path file = Path.of(String.valueOf(stub.settings.getOrDefault("apk", "")));
    if (!Files.isRegularFile(file)) throw new StubServer.Fail(404, "UPDATE_NOT_AVAILABLE", "暂无可用更新包");
    return file;
  }

  private synchronized Map<String, Object> metadata(String variant) throws Exception {
    Path file = apk();
    String state = file.toAbsolutePath() + "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis();
    if (!state.equals(computedFor)) {
      byte[] bytes = Files.readAllBytes(file);
      computed = Json.of("bytes", (long) bytes.length,
          "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
          "certificateSha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(signer(file).getEncoded())));
      computedFor = state;
    }
    Map<String, Object> value = Json.of("schemaVersion", 1L, "applicationId", stub.settings.get("applicationId"), "variant", variant,
        "versionCode", stub.settings.get("versionCode"), "versionName", stub.settings.get("versionName"),
        "minimumVersionCode", stub.settings.getOrDefault("minimumVersionCode", 0L));
    value.putAll(computed);
    value.put("apkUrl", "https://" + HOST + "/android/" + variant + "/app.apk");
    return value;
  }

  /** The one certificate that signs every entry of the apk's jar (v1) signature; 503 when unsigned or mixed. */
  private static Certificate signer(Path file) throws Exception {
    Certificate found = null;
    try (JarFile jar = new JarFile(file.toFile(), true)) {
      byte[] skip = new byte[8192];
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // Signers are known only after the entry was read to its end (which also checks its digest).
        try (InputStream in = jar.getInputStream(entry)) { while (in.read(skip) != -1) { } }
        catch (SecurityException broken) { throw new StubServer.Fail(503, "UPDATE_UNSIGNED", "更新包签名不可核实"); }
        CodeSigner[] signers = entry.getCodeSigners();
        Certificate cert = signers == null || signers.length != 1 ? null : signers[0].getSignerCertPath().getCertificates().get(0);
        if (cert == null || found != null && !found.equals(cert)) throw new StubServer.Fail(503, "UPDATE_UNSIGNED", "更新包签名不可核实");
        found = cert;
      }
    }
    if (found == null) throw new StubServer.Fail(503, "UPDATE_UNSIGNED", "更新包签名不可核实");
    return found;
  }
}
