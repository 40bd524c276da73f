/*
 * Seals strings with AES-GCM under one 32-byte key per origin, and keeps the remembered session as
 * one sealed value. seal and unseal get the key from key(), which creates and writes it on first
 * use. session, saveSession and clearSession reuse seal and unseal under the label "session:" plus
 * the origin. Key and session files sit in a no-backup directory under names derived from the
 * origin, and file access goes through one lock shared by every instance.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Per-origin AES-GCM sealing and the remembered session. The key is made once with SecureRandom
 * and kept in no-backup storage. The label is the associated data, so a value opens only under the
 * label it was sealed with.
 */
final class NativeSessionStore {
  /**
   * Static, so two instances for the same origin (NativeMessageStore builds its own) cannot both
   * create the key file at once.
   */
  private static final Object LOCK = new Object();
  private static final SecureRandom RANDOM = new SecureRandom();
  private final File keyFile;
  private final AtomicFile sessionFile;
  private final String origin;

  NativeSessionStore(Context context, String origin) {
    this.origin = origin;
    File directory = new File(context.getNoBackupFilesDir(), "native-session");
    // The first 24 hex characters (12 bytes) of the origin's SHA-256, so the same origin always
    // maps to the same key and session files.
    String name = name(origin);
    keyFile = new File(directory, name + ".key");
    sessionFile = new AtomicFile(new File(directory, name + ".session"));
  }

  static String hex(byte[] value) {
    StringBuilder out = new StringBuilder(value.length * 2);
    // item & 255 turns the signed byte into 0..255, so a byte of -1 prints as "ff" rather than a
    // sign-extended value.
    for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 255));
    return out.toString();
  }

  String seal(String label, String plain) throws IOException {
    try {
      // A fresh random 12-byte IV on every call; it is stored in front of the ciphertext so unseal
      // can read it back.
      byte[] iv = new byte[12];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
      byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      // Layout is IV then ciphertext with its 16-byte tag, Base64 encoded; a 5-byte plain value
      // gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
      return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new IOException("Private value not sealed", e);
    }
  }

  String unseal(String label, String sealed) throws IOException {
    try {
      byte[] raw = Base64.getDecoder().decode(sealed);
      // Under 28 bytes there is no room for an IV and a tag; this IOException is neither of the
      // caught types and passes out unchanged.
      if (raw.length < 12 + 16) throw new IOException("Private value damaged");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, raw, 0, 12));
      cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
      // doFinal checks the tag over ciphertext and label, so a wrong key, a changed byte or a
      // different label throws and is reported as unreadable.
      return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new IOException("Private value unreadable", e);
    }
  }

  /** The remembered session {cookie, expiresAt, user, remember}, or null. */
  JSONObject session() throws IOException {
    synchronized (LOCK) {
      // No file means no remembered session: null, not an error.
      if (!sessionFile.getBaseFile().isFile()) return null;
      try {
        return new JSONObject(unseal("session:" + origin, new String(sessionFile.readFully(), StandardCharsets.UTF_8)));
      } catch (IOException e) {
        // An IOException from reading or unsealing passes on as it is; only JSON and other
        // failures are wrapped below.
        throw e;
      } catch (Exception e) {
        throw new IOException("Remembered session unreadable", e);
      }
    }
  }

  void saveSession(JSONObject session) throws IOException {
    // Sealing happens before taking LOCK; key() takes the same lock itself while it runs.
    byte[] value = seal("session:" + origin, session.toString()).getBytes(StandardCharsets.UTF_8);
    synchronized (LOCK) {
      FileOutputStream out = null;
      try {
        out = sessionFile.startWrite();
        out.write(value);
        // AtomicFile writes beside the old file and swaps the new one in at finishWrite, so a
        // failed write leaves the previous session intact, and failWrite discards the partial one.
        sessionFile.finishWrite(out);
      } catch (IOException e) {
        if (out != null) sessionFile.failWrite(out);
        throw e;
      }
    }
  }

  void clearSession() {
    synchronized (LOCK) { sessionFile.delete(); }
  }

  private SecretKeySpec key() throws IOException {
    synchronized (LOCK) {
      // The key is generated only when its file is missing; once present it is read back for every
      // later seal and unseal.
      if (!keyFile.isFile()) {
        File directory = keyFile.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Private key storage unavailable");
        byte[] fresh = new byte[32];
        RANDOM.nextBytes(fresh);
        File temporary = new File(directory, keyFile.getName() + ".new");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
          out.write(fresh);
          // Synced to disk and then renamed into place, so the key file is either absent or holds
          // all 32 bytes; a crash leaves at most the .new file, which the next attempt overwrites.
          out.getFD().sync();
        }
        if (!temporary.renameTo(keyFile)) throw new IOException("Private key not saved");
      }
      byte[] raw = java.nio.file.Files.readAllBytes(keyFile.toPath());
      // Any other length is refused rather than used as a shorter AES key.
      if (raw.length != 32) throw new IOException("Private key damaged");
      return new SecretKeySpec(raw, "AES");
    }
  }

  private static String name(String origin) {
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(origin.getBytes(StandardCharsets.UTF_8))).substring(0, 24);
    } catch (GeneralSecurityException e) { throw new AssertionError(e); }
  }
}
