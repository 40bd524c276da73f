/*
 * Holds one queued request body for retry. It is either sealed into its own file inside a
 * per-client spool directory or, when it is empty or any key looks like a credential, kept only in
 * memory. A Manager owns the spool directory and holds an exclusive lock on its lease for as long
 * as it is open. On startup it removes leftover directories whose lease is free. Payloads are
 * created through the Manager and read back as an envelope with optional body and base64 binary
 * fields. close deletes the file and unregisters the payload, and closing the Manager closes every
 * payload still registered.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One pending request payload: spooled encrypted to private storage, or kept only in memory
 * when it is empty or carries credential-like fields.
 */
final class NativeQueuedPayload implements AutoCloseable {
    private final Manager manager;
    /**
     * The random id names the spool file and is part of the seal label, so each file unseals only
     * under its own payload.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * file is null exactly when the payload is kept in memory, and volatileBody and volatileBytes
     * then hold the data instead.
     */
    private final AtomicFile file;
    private final JSONObject volatileBody;
    private final byte[] volatileBytes;
    private boolean closed;

    private NativeQueuedPayload(Manager manager, JSONObject body, byte[] bytes) throws IOException {
        this.manager = manager;
        // The credential check looks only at body; a payload with neither body nor bytes is also
        // kept in memory, so no empty file is written.
        if ((body == null && bytes == null) || sensitive(body)) {
            this.file = null;
            this.volatileBody = body;
            this.volatileBytes = bytes;
            return;
        }
        this.volatileBody = null;
        this.volatileBytes = null;
        file = new AtomicFile(new File(manager.directory, id + ".enc"));
        FileOutputStream out = null;
        try {
            JSONObject envelope = new JSONObject();
            if (body != null) envelope.put("body", body);
            if (bytes != null) envelope.put("binary", Base64.encodeToString(bytes, Base64.NO_WRAP));
            // Sealed under "wire-pending:" plus the id, the same label read rebuilds to unseal.
            byte[] value = manager.cipher.seal("wire-pending:" + id, envelope.toString()).getBytes(StandardCharsets.UTF_8);
            // AtomicFile writes to a side file and commits on finishWrite, so a crash leaves
            // either no file or the full one; on failure, failWrite discards the partial write.
            out = file.startWrite();
            out.write(value);
            file.finishWrite(out);
        } catch (Exception e) {
            if (out != null) file.failWrite(out);
            throw new IOException("Private request payload not saved", e);
        }
    }

    private static boolean sensitive(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                // Matches key names by substring after lowercasing, e.g. "accessToken" becomes
                // "accesstoken", which contains "token"; values are never matched, only recursed
                // into.
                if (key.toLowerCase(Locale.ROOT).matches(".*(?:password|secret|token|ticket|credential|pin).*")) return true;
                if (sensitive(object.opt(key))) return true;
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Array elements are checked too, so keys nested inside lists are caught.
            for (int i = 0; i < array.length(); i++) if (sensitive(array.opt(i))) return true;
        }
        return false;
    }

    synchronized JSONObject read() throws IOException {
        // After close, any read fails, even for data held in memory.
        if (closed) throw new IOException("Pending request cancelled");
        try {
            if (file == null) {
                // A fresh envelope is built on each call, with the same shape as the one stored on
                // disk.
                JSONObject envelope = new JSONObject();
                if (volatileBody != null) envelope.put("body", volatileBody);
                if (volatileBytes != null) envelope.put("binary", Base64.encodeToString(volatileBytes, Base64.NO_WRAP));
                return envelope;
            }
            return new JSONObject(manager.cipher.unseal("wire-pending:" + id, new String(
                    file.readFully(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Decryption, JSON and file errors all surface as this one IOException.
            throw new IOException("Pending request payload unavailable", e);
        }
    }

    @Override public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (file != null) file.delete();
        }
        // forget is called outside the payload lock; Manager.close takes the manager lock and then
        // each payload lock, so taking them in the reverse order here could deadlock.
        manager.forget(this);
    }

    static final class Manager implements AutoCloseable {
        private final NativeSessionStore cipher;
        private final File root, directory;
        private final RandomAccessFile lease;
        private final FileLock leaseLock;
        private final Set<NativeQueuedPayload> live = new HashSet<>();
        private boolean closed;

        Manager(Context context, NativeSessionStore cipher) throws IOException {
            this.cipher = cipher;
            // No-backup storage keeps spooled files out of device backups.
            root = new File(context.getNoBackupFilesDir(), "native-wire-spool");
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Private request storage unavailable");
            File[] old = root.listFiles();
            // Earlier spool directories are cleaned before this manager creates its own, so its
            // new directory is never a candidate.
            if (old != null) for (File candidate : old) cleanOrphan(candidate);
            directory = new File(root, "q-" + UUID.randomUUID());
            if (!directory.mkdir()) throw new IOException("Private request storage unavailable");
            lease = new RandomAccessFile(new File(directory, ".lease"), "rw");
            // The lease lock stays held until close and marks the directory as in use for
            // cleanOrphan in any process.
            leaseLock = lease.getChannel().lock();
        }

        /** Removes a spool directory whose lease is no longer held by a live manager. */
        private void cleanOrphan(File candidate) {
            try {
                // Only names of the form q- plus 36 characters that resolve directly under root
                // are touched.
                if (!candidate.getName().matches("q-[a-f0-9-]{36}")) return;
                if (!candidate.isDirectory() || !candidate.getCanonicalFile().getParentFile()
                        .equals(root.getCanonicalFile())) return;
                try (RandomAccessFile probe = new RandomAccessFile(new File(candidate, ".lease"), "rw")) {
                    FileLock lock;
                    try {
                        lock = probe.getChannel().tryLock();
                    } catch (OverlappingFileLockException held) {
                        return;
                    }
                    // A null lock means another process holds the lease.
                    if (lock == null) return;
                    try {
                        File[] children = candidate.listFiles();
                        if (children == null) return;
                        // If any entry is not a regular file with a spool name (.lease or
                        // <uuid>.enc, or the .bak and .new names AtomicFile may use), nothing is
                        // deleted.
                        for (File child : children) if (!child.isFile() || !child.getCanonicalFile()
                                .getParentFile().equals(candidate.getCanonicalFile()) || !child.getName()
                                .matches("\\.lease|[a-f0-9-]{36}\\.enc(?:\\.bak|\\.new)?")) return;
                        for (File child : children) if (!child.getName().equals(".lease")) child.delete();
                    } finally { lock.release(); }
                }
                // Runs after the probe is closed and the lock released; deleting the directory
                // succeeds only once it is empty.
                new File(candidate, ".lease").delete();
                candidate.delete();
            } catch (IOException ignored) { }
        }

        synchronized NativeQueuedPayload create(JSONObject body, byte[] bytes) throws IOException {
            if (closed) throw new IOException("Client closed");
            NativeQueuedPayload payload = new NativeQueuedPayload(this, body, bytes);
            live.add(payload);
            return payload;
        }

        synchronized void forget(NativeQueuedPayload payload) { live.remove(payload); }

        @Override public synchronized void close() {
            if (closed) return;
            closed = true;
            // Iterates over a copy because each payload.close calls forget, which removes that
            // payload from live.
            for (NativeQueuedPayload payload : new ArrayList<>(live)) payload.close();
            // The lease is released and its file deleted before the directory, which File.delete
            // removes only when empty.
            try { leaseLock.release(); lease.close(); } catch (IOException ignored) { }
            new File(directory, ".lease").delete();
            directory.delete();
        }
    }
}
