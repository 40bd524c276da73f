/*
 * Sends attachments and voice recordings to a conversation through a resumable upload protocol,
 * keeping a per-account journal in SharedPreferences so unfinished uploads can be resumed or
 * settled later. A picked or recorded file is copied (or JPEG-compressed) into a private cache
 * file, hashed and journalled. It is then sent as a create request, parallel block PUTs, a seal
 * and an announce; its entry leaves the journal once the announcement is sent or abandoned, a
 * cancellation is confirmed, or a draft is discarded. Every step rechecks that the signed-in owner
 * and the client epoch are unchanged and the object is not closed. Blocking work runs on one io
 * thread, with block uploads on a two-thread pool.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns two executors, so close must be called to stop them; the Activity must forward
 * onActivityResult and onRequestPermissionsResult here for the picking, saving and microphone
 * flows to continue.
 */
public final class NativeMedia implements AutoCloseable {
    public interface Listener { void onSent(String conversationId); void onError(String message); }
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; each outstanding
     * request keeps its context in the pick, permission or saving fields below.
     */
    public static final int PICK_FILE = 7421;
    public static final int RECORD_PERMISSION = 7423;
    public static final int SAVE_VOICE_DRAFT = 7424;
    /**
     * One binary block covers ten parts, each placed at part × 6000 bytes in the file, so the
     * block starting at part 20 begins at byte 120000.
     */
    public static final int BLOCK_BYTES = 60000;
    private static final String PREFIX = "/api/plugins/media";
    /**
     * Static so every instance serialises read-modify-write of the journal, since instances for
     * the same account open the same preferences file.
     */
    private static final Object PENDING_LOCK = new Object();

    private final Activity activity; private final NativeApiClient api; private final Listener listener;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService blocks = Executors.newFixedThreadPool(2);
    /**
     * Volatile because the io thread, block workers and UI thread all read them; closed makes
     * same() false everywhere, so queued callbacks stand down.
     */
    private volatile Job active; private volatile Recording recording; private volatile boolean closed;
    /**
     * Context captured when the picker is launched and read back once in onActivityResult;
     * pickOriginal, when set, is the journal record a re-picked file must match.
     */
    private String pickConversation; private String pickOwner; private long pickEpoch; private JSONObject pickOriginal;
    private String permissionConversation; private String permissionOwner; private long permissionEpoch;
    /**
     * Draft and account remembered across the save-document request.
     */
    private JSONObject savingVoice; private String savingVoiceOwner; private long savingVoiceEpoch;

    public NativeMedia(Activity activity, NativeApiClient api, Listener listener) { this.activity = activity; this.api = api; this.listener = listener; }
    /**
     * Null when no user is signed in or the user has no id.
     */
    private String owner() { JSONObject user = api.user(); return user == null ? null : user.optString("id", null); }
    /**
     * Owner and epoch are snapshotted when an operation starts; a sign-out, account switch, epoch
     * change or close makes every later step quietly stop.
     */
    private boolean same(String owner, long epoch) { return !closed && owner != null && owner.equals(owner()) && epoch == api.epoch(); }
    /**
     * A job stops once cancelled by the user, failed by a block worker, or outlived by its
     * account.
     */
    private boolean valid(Job job) { return !job.cancelled && !job.failed && same(job.owner, job.epoch); }
    /**
     * Takes alternating key and value arguments, e.g. object("id", x, "size", 5) gives
     * {"id":x,"size":5}; a non-string key or an odd count (index past the end) becomes
     * IllegalArgumentException.
     */
    private static JSONObject object(Object... values) { JSONObject output = new JSONObject(); try { for (int i = 0; i < values.length; i += 2) output.put((String) values[i], values[i + 1]); } catch (Exception error) { throw new IllegalArgumentException("参数无效"); } return output; }
    /**
     * Reports the innermost cause's message, since futures wrap failures in CompletionException; a
     * null message falls back to a generic retry hint.
     */
    private static String failure(Throwable error) { Throwable current = error; while (current.getCause() != null) current = current.getCause(); return current.getMessage() == null ? "操作未确认，请保留原记录重试" : current.getMessage(); }
    /**
     * Posts to the UI thread and drops the message if the object was closed meanwhile.
     */
    private void error(String message) { activity.runOnUiThread(() -> { if (!closed) listener.onError(message); }); }
    /**
     * Registers the request on the job while waiting so cancelJob or a failing worker can cancel
     * it; a job already invalid cancels the future before waiting and throws
     * CancellationException.
     */
    private <T> T await(Job job, CompletableFuture<T> future) {
        if (!valid(job)) { future.cancel(true); throw new CancellationException(); }
        job.requests.add(future); try { return future.join(); } finally { job.requests.remove(future); }
    }

    /**
     * Temporary copies live in the app cache, which the system may clear, so recovery can fall
     * back to re-picking the original file.
     */
    private File directory() throws Exception { File directory = new File(activity.getCacheDir(), "native-media"); if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("无法创建附件临时目录"); return directory; }
    /**
     * Voice drafts are kept outside the cache, in the no-backup files directory.
     */
    private File voiceDirectory() throws Exception { File directory = new File(activity.getNoBackupFilesDir(), "native-voice-drafts"); if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("无法打开语音草稿目录"); return directory; }
    /**
     * Comparing canonical paths with a trailing separator stops ".." segments and sibling names
     * that share the prefix from counting as inside.
     */
    private boolean voiceFile(File file) throws Exception { return file.getCanonicalPath().startsWith(voiceDirectory().getCanonicalPath() + File.separator); }
    /**
     * Moves a voice draft from the cache into the voice directory. The source must still match the
     * recorded size and hash and lie in an owned directory; one already in the voice directory is
     * returned unchanged. The copy goes through AtomicFile and is re-verified, and only then is
     * the record re-saved under the same id with the new path and the cache file deleted, so a
     * failure at any point leaves the old record and file usable.
     */
    private JSONObject durableVoice(JSONObject item, String owner) throws Exception {
        File source = new File(item.getString("cache")); if (!source.isFile() || source.length() != item.getLong("size") || !hash(source).equals(item.getString("hash")) || (!source.getCanonicalPath().startsWith(directory().getCanonicalPath() + File.separator) && !voiceFile(source))) throw new Exception("语音草稿不完整，请保留原记录");
        if (voiceFile(source)) return item; File target = new File(voiceDirectory(), UUID.randomUUID() + ".m4a"); AtomicFile atomic = new AtomicFile(target); FileOutputStream out = null;
        try { out = atomic.startWrite(); try (InputStream in = new FileInputStream(source)) { byte[] buffer = new byte[32 * 1024]; for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n); } atomic.finishWrite(out); }
        catch (Exception error) { if (out != null) atomic.failWrite(out); throw error; }
        // A copy that does not match after finishWrite is deleted and the original kept.
        if (!target.isFile() || target.length() != source.length() || !hash(target).equals(item.getString("hash"))) { atomic.delete(); throw new Exception("语音草稿副本完整性未确认，原草稿保留"); }
        JSONObject durable = new JSONObject(item.toString()); durable.put("cache", target.getCanonicalPath()); durable.put("uri", Uri.fromFile(target).toString()); durable.put("voiceDraft", true); remember(owner, durable); deleteOwned(source); return durable;
    }
    /**
     * After the server confirms a cancelled voice upload is removed, the journal entry under the
     * upload id is replaced by a draft with a new id, so a later send does not reuse the cancelled
     * upload; cancelledUploadId keeps the link.
     */
    private void retainedAfterCancellation(String owner, JSONObject sent) throws Exception {
        JSONObject draft = new JSONObject(sent.toString()); String uploadId = sent.getString("id"); draft.put("id", UUID.randomUUID().toString()); draft.put("draft", true); draft.put("voiceDraft", true); draft.put("cancelledUploadId", uploadId);
        synchronized (PENDING_LOCK) {
            JSONArray old = records(owner), next = new JSONArray(); for (int i = 0; i < old.length(); i++) if (!uploadId.equals(old.getJSONObject(i).optString("id"))) next.put(old.getJSONObject(i)); next.put(draft);
            // commit rather than apply, so a write that does not reach disk becomes an error the
            // caller sees.
            if (!preferences(owner).edit().putString("pending", next.toString()).commit()) throw new Exception("草稿恢复记录尚未确认");
        }
    }
    /**
     * Random UUID names keep concurrent temporaries from colliding.
     */
    private File newFile(String suffix) throws Exception { return new File(directory(), UUID.randomUUID() + suffix); }
    /**
     * Deletes only inside the two owned directories, so a journal path or file Uri pointing
     * elsewhere is left alone; every error is swallowed.
     */
    private void deleteOwned(File file) { try { if (file != null && (file.getCanonicalPath().startsWith(directory().getCanonicalPath() + File.separator) || voiceFile(file))) file.delete(); } catch (Exception ignored) {} }

    /**
     * One preferences file per server origin and owner, named by the SHA-256 hex of origin,
     * newline, owner, so the same user id on another server gets its own journal.
     */
    private SharedPreferences preferences(String owner) { try { return activity.getSharedPreferences("native-media-" + hex(MessageDigest.getInstance("SHA-256").digest((api.origin() + "\n" + owner).getBytes(StandardCharsets.UTF_8))), Activity.MODE_PRIVATE); } catch (Exception error) { throw new IllegalStateException("无法打开附件恢复记录"); } }
    /**
     * The journal is a JSON array under key pending, empty when absent; malformed JSON throws to
     * the caller.
     */
    private JSONArray records(String owner) throws Exception { String raw = preferences(owner).getString("pending", "[]"); if (raw == null) throw new Exception("附件恢复记录无法读取"); return new JSONArray(raw); }
    /**
     * Upsert by id: an entry with the same id is dropped and the new one appended, e.g. [a, b]
     * remembering b' gives [a, b'].
     */
    private void remember(String owner, JSONObject item) throws Exception { synchronized (PENDING_LOCK) { JSONArray old = records(owner), next = new JSONArray(); for (int i = 0; i < old.length(); i++) if (!old.getJSONObject(i).getString("id").equals(item.getString("id"))) next.put(old.getJSONObject(i)); next.put(item); if (!preferences(owner).edit().putString("pending", next.toString()).commit()) throw new Exception("附件恢复记录未保存，本次尚未开始上传"); } }
    /**
     * Removes every entry with this id; an absent id rewrites the same array.
     */
    private void forget(String owner, String id) throws Exception { synchronized (PENDING_LOCK) { JSONArray old = records(owner), next = new JSONArray(); for (int i = 0; i < old.length(); i++) if (!old.getJSONObject(i).getString("id").equals(id)) next.put(old.getJSONObject(i)); if (!preferences(owner).edit().putString("pending", next.toString()).commit()) throw new Exception("本地附件恢复记录尚未确认清理"); } }

    /**
     * Two lowercase hex digits per byte; & 255 turns a negative byte such as -1 into ff.
     */
    private static String hex(byte[] value) { StringBuilder output = new StringBuilder(); for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 255)); return output.toString(); }
    /**
     * Streams the file in 32 KiB buffers so large files are hashed without loading them whole.
     */
    private String hash(File file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[32 * 1024]; try (InputStream in = new FileInputStream(file)) { for (int n; (n = in.read(buffer)) != -1;) digest.update(buffer, 0, n); } return hex(digest.digest()); }
    /**
     * Voice files (file scheme, .m4a) get a fixed name; otherwise the provider's display name is
     * used, and any failure or blank name falls back to a generic name.
     */
    private String name(Uri uri) { try { if ("file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().endsWith(".m4a")) return "语音消息.m4a"; try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) { String value = cursor.getString(0); if (value != null && !value.trim().isEmpty()) return value; } } } catch (Exception ignored) {} return "附件.bin"; }
    /**
     * Parameters after ';' are dropped and the rest lowercased and checked against type/subtype
     * token characters, e.g. "Image/JPEG; q=1" gives image/jpeg, while a value with an inner space
     * gives application/octet-stream.
     */
    private String mime(Uri uri) { if ("file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().endsWith(".m4a")) return "audio/mp4"; String value = activity.getContentResolver().getType(uri); if (value == null) return "application/octet-stream"; String clean = value.split(";")[0].trim().toLowerCase(Locale.ROOT); return clean.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+") ? clean : "application/octet-stream"; }
    /**
     * True only while nothing is uploading or recording.
     */
    public boolean captureAvailable() { return !closed && active == null && recording == null; }
    /**
     * Feeds an externally captured Uri through the same path as a picked file, using the caller's
     * owner and epoch snapshot; the Uri must still use the content scheme or onActivityResult
     * rejects it.
     */
    public boolean acceptCaptured(Uri uri, String conversationId, String owner, long epoch) {
        if (!same(owner, epoch) || !captureAvailable()) { error("请先处理当前媒体操作，拍摄原件保留"); return false; }
        pickOriginal = null; pickConversation = conversationId; pickOwner = owner; pickEpoch = epoch;
        return onActivityResult(PICK_FILE, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Context is stored before launching the picker so the result, which arrives later on the UI
     * thread, stays bound to the conversation and account current at pick time.
     */
    public void chooseFile(String conversationId, boolean imagesOnly) {
        if (closed || active != null || recording != null) { error("请先处理当前媒体操作"); return; }
        String owner = owner(); if (owner == null) { error("请先登录"); return; }
        pickOriginal = null; pickConversation = conversationId; pickOwner = owner; pickEpoch = api.epoch();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(imagesOnly ? "image/*" : "*/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, PICK_FILE);
    }
    /**
     * Returns true whenever the request code belongs here, even when the result is discarded.
     */
    public boolean onActivityResult(int request, int result, Intent data) {
        if (request == SAVE_VOICE_DRAFT) { saveVoiceResult(result, data); return true; }
        // The pick context is cleared before any check so a later result cannot reuse it.
        if (request != PICK_FILE) return false; String conversation = pickConversation, owner = pickOwner; long epoch = pickEpoch; pickConversation = null; pickOwner = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || !same(owner, epoch)) return true;
        // Only document-provider content Uris are accepted here.
        JSONObject original = pickOriginal; pickOriginal = null; Uri uri = data.getData(); if (!"content".equals(uri.getScheme())) { error("请选择系统文档提供器中的文件"); return true; }
        // Persistable read access is taken only when the provider granted both flags, so a resume
        // can reopen the Uri later; a refusal is ignored and the upload uses the temporary grant.
        try { if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 && (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
        String mime = mime(uri);
        // A re-picked original skips the compression choice: it must hash like the record, so it
        // is always copied unchanged.
        if (original != null) sendUri(uri, conversation, owner, epoch, false, original);
        else if (mime.equals("image/jpeg") || mime.equals("image/png") || mime.equals("image/webp")) NativeDialogs.builder(activity, api).setTitle("发送图片").setItems(new String[]{"发送原图", "压缩后发送"}, (dialog, which) -> { if (same(owner, epoch)) sendUri(uri, conversation, owner, epoch, which == 1, null); }).show();
        else sendUri(uri, conversation, owner, epoch, false, null);
        return true;
    }

    /**
     * State of one upload. journalled is set once the record is committed, complete once the
     * server holds every byte, done once the announcement is settled and the record forgotten;
     * requests holds in-flight futures for cancellation. The cleanup in sendUri reads these flags
     * to choose which files and records survive.
     */
    private static final class Job { String owner; long epoch; String conversation; String id; JSONObject record; volatile boolean cancelled; volatile boolean failed; volatile boolean complete; volatile boolean done; volatile boolean journalled; final List<CompletableFuture<?>> requests = Collections.synchronizedList(new ArrayList<>()); AlertDialog dialog; TextView status; ProgressBar progress; }
    /**
     * Copies the Uri into a fresh cache file, checking validity per buffer so a cancel stops the
     * copy. addExact throws on overflow instead of wrapping, the descriptor is synced so the
     * journalled copy survives a crash, and empty input is rejected. chunkCount's result is
     * discarded, so it matters here only if it throws, which like every failure deletes the
     * partial file.
     */
    private File copy(Uri uri, Job job, String mime) throws Exception {
        File file = newFile(".upload"); byte[] buffer = new byte[32 * 1024]; long total = 0;
        try (InputStream in = activity.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new Exception("无法读取所选文件");
            for (int n; (n = in.read(buffer)) != -1;) { if (!valid(job)) throw new CancellationException(); total = Math.addExact(total, n); out.write(buffer, 0, n); }
            out.getFD().sync();
            if (total < 1) throw new Exception("不能发送空文件");
            NativeVideoPlan.chunkCount(total);
        } catch (Exception error) { deleteOwned(file); throw error; }
        return file;
    }
    /**
     * Doubles a power-of-two sample until the longer side divided by it is at most 1600, using
     * integer division; e.g. 4000×3000 tries 4000, 2000, then 1000, giving 4. Non-positive sizes,
     * as left by a failed bounds decode, throw.
     */
    static int sampleSize(int width, int height) { if (width < 1 || height < 1) throw new IllegalArgumentException("图片尺寸无法读取，可保存原文件"); int sample = 1; while (Math.max(width, height) / sample > 1600) sample *= 2; return sample; }
    private InputStream imageInput(Uri uri) throws Exception { InputStream in = activity.getContentResolver().openInputStream(uri); if (in == null) throw new IOException("图片读取失败"); return in; }
    private File compressed(Uri uri, Job job) throws Exception {
        // First pass decodes only the bounds so the sample size is known before pixels are
        // allocated; each pass opens a new stream because decoding consumes it.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; try (InputStream in = imageInput(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight); Bitmap decoded; try (InputStream in = imageInput(uri)) { decoded = BitmapFactory.decodeStream(in, null, options); } if (decoded == null) throw new Exception("图片无法解码");
        File file = newFile(".jpg");
        try {
            if (!valid(job)) throw new CancellationException();
            // Orientation is best effort; unreadable EXIF keeps the decoded bitmap as it is.
            try (InputStream exifInput = imageInput(uri)) {
                // EXIF is read from a third, separate stream.
                int orientation = new ExifInterface(exifInput).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Maps each EXIF orientation to the transform that shows the image upright;
                // transpose and transverse combine a rotation with a horizontal mirror. Normal or
                // unknown values leave the identity matrix.
                Matrix matrix = new Matrix(); if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90); else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180); else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270); else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.setScale(-1, 1); else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.setScale(1, -1); else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) { matrix.setRotate(90); matrix.postScale(-1, 1); } else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) { matrix.setRotate(270); matrix.postScale(-1, 1); }
                // createBitmap can return the same bitmap, so the old one is recycled only when a
                // new one was made, and the finally below recycles whichever is current.
                if (!matrix.isIdentity()) { Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true); if (oriented != decoded) { decoded.recycle(); decoded = oriented; } }
            } catch (IOException ignored) {}
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 85; a false return means nothing usable was written.
                if (!decoded.compress(Bitmap.CompressFormat.JPEG, 85, out)) throw new Exception("图片压缩未完成");
                out.getFD().sync();
            }
            // An empty result fails like any other error, so the file is deleted.
            if (file.length() < 1) throw new Exception("图片压缩结果为空");
        } catch (Exception error) { deleteOwned(file); throw error; } finally { decoded.recycle(); }
        return file;
    }

    /**
     * Runs one upload job end to end. compress selects the JPEG path; resume, when given, is an
     * existing journal record whose id, name and mime are kept and whose hash and size the new
     * copy must match. The UI thread shows the progress dialog and everything else runs on the io
     * thread.
     */
    private void sendUri(Uri uri, String conversationId, String owner, long epoch, boolean compress, JSONObject resume) {
        // A second job while one is active is ignored without a message.
        if (active != null || !same(owner, epoch)) return;
        Job job = new Job(); job.owner = owner; job.epoch = epoch; job.conversation = conversationId; active = job;
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); int pad = (int) (20 * activity.getResources().getDisplayMetrics().density); layout.setPadding(pad, pad, pad, pad);
        job.status = new TextView(activity); job.status.setText("正在读取并核对附件…"); job.progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); job.progress.setMax(1000); layout.addView(job.status); layout.addView(job.progress);
        // Collapse only hides the dialog while the job continues, and showPending can show it
        // again; the cancel button and back both cancel the job.
        job.dialog = NativeDialogs.builder(activity, api).setTitle("发送附件").setView(layout).setNeutralButton("收起", (dialog, which) -> {}).setNegativeButton("取消上传", (dialog, which) -> cancelJob(job)).create(); job.dialog.setOnCancelListener(dialog -> cancelJob(job)); job.dialog.show();
        // Cleanup: the temporary is deleted when the record points at a voice draft, when the job
        // is done, or when nothing was journalled; otherwise it stays as the resume copy. A
        // cancelled job with an id asks the server to delete the upload and, only on a confirmed
        // removal, forgets the record or turns a voice draft back into a draft; otherwise the
        // record stays and the message says whether the server refused (4xx) or the outcome is
        // unknown. active is cleared only if it still refers to this job.
        io.execute(() -> {
            // A file-scheme source, such as a resumed cache copy, is also deleted in cleanup: for
            // a voice draft only once done, otherwise when the job was new, journalled or done, so
            // a voice draft survives until it is sent.
            File temporary = null; boolean voiceDraft = false;
            try {
                // A resumed upload passes the recorded mime to copy.
                temporary = compress ? compressed(uri, job) : copy(uri, job, resume == null ? mime(uri) : resume.optString("mime"));
                // Compressed images keep the base name with the last extension replaced, e.g.
                // photo.png becomes photo.jpg; a name without a dot gets .jpg appended.
                String sendName = compress ? name(uri).replaceAll("\\.[^.]*$", "") + ".jpg" : name(uri);
                String sendMime = compress ? "image/jpeg" : mime(uri); String sha = hash(temporary);
                if (resume != null) { sendName = resume.getString("name"); sendMime = resume.getString("mime"); }
                // Without a resume record, an earlier journal entry for the same conversation,
                // hash, name and size is reused, so picking the same file again continues under
                // that entry's id instead of creating a second upload.
                JSONObject remembered = resume; synchronized (PENDING_LOCK) { if (resume == null) { JSONArray old = records(owner); for (int i = 0; i < old.length(); i++) { JSONObject item = old.getJSONObject(i); if (item.optString("conversation").equals(conversationId) && item.optString("hash").equals(sha) && item.optString("name").equals(sendName) && item.optLong("size") == temporary.length()) { remembered = item; break; } } } }
                // A resume record the new copy does not match stops the job before any server
                // call.
                if (remembered != null && (!remembered.optString("hash").equals(sha) || remembered.optLong("size") != temporary.length() || !remembered.optString("name").equals(sendName))) throw new Exception("所选文件与原附件不一致");
                job.id = remembered == null ? UUID.randomUUID().toString() : remembered.getString("id");
                // For a voice draft the record keeps pointing at the durable draft file, not the
                // temporary copy, which cleanup then deletes.
                job.record = object("id", job.id, "conversation", conversationId, "name", sendName, "mime", sendMime, "size", temporary.length(), "hash", sha, "uri", uri.toString(), "cache", resume != null && resume.optBoolean("voiceDraft") ? resume.getString("cache") : temporary.getCanonicalPath());
                voiceDraft = resume != null && resume.optBoolean("voiceDraft");
                if (voiceDraft) job.record.put("voiceDraft", true);
                // A cancel during copying returns before journalling, so cleanup deletes the
                // temporary.
                if (!valid(job)) return;
                // The record is committed before the first server call, so an upload the server
                // may hold already has a local record naming its id.
                remember(owner, job.record); job.journalled = true;
                transfer(job, temporary);
            } catch (Throwable error) {
                // The error is shown in the still-open dialog, or reported when it was collapsed.
                // The negative button becomes a plain close, and the cancel listener is cleared so
                // closing the dialog does not trigger cancellation.
                if (!job.cancelled && same(job.owner, job.epoch)) activity.runOnUiThread(() -> { if (!job.cancelled && same(job.owner, job.epoch) && job.dialog.isShowing()) { job.status.setText(failure(error) + "；原记录已保留，可在附件恢复中处理。"); job.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("关闭"); job.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> job.dialog.dismiss()); job.dialog.setOnCancelListener(dialog -> {}); } else if (!job.cancelled && same(job.owner, job.epoch)) error(failure(error) + "；原记录已保留，可在附件恢复中处理。"); });
            } finally { if (voiceDraft || job.done || !job.journalled) deleteOwned(temporary); if ("file".equals(uri.getScheme()) && (voiceDraft ? job.done : resume == null || job.journalled || job.done)) deleteOwned(new File(uri.getPath())); if (job.cancelled && !job.done && job.id != null && same(job.owner, job.epoch)) { try { JSONObject removal = api.request("DELETE", PREFIX + "/uploads/" + job.id, new JSONObject(), job.epoch).join(); if (!removal.optBoolean("removed")) throw new Exception("取消结果未确认"); if (voiceDraft) { retainedAfterCancellation(job.owner, job.record); error("上传已确认取消，语音草稿保留；下次发送须重新确认"); } else { forget(job.owner, job.id); deleteOwned(temporary); } } catch (Throwable cleanup) { Throwable root = cleanup; while (root.getCause() != null) root = root.getCause(); String message = root instanceof NativeApiClient.ApiException && ((NativeApiClient.ApiException) root).status >= 400 && ((NativeApiClient.ApiException) root).status < 500 ? "取消请求未成功：" + root.getMessage() + "；原记录保留，请先核对已完成附件或消息" : "取消结果尚待核对，请在待确认上传中保留原编号；不会另发消息"; error(message); } } if (job.journalled || job.done) NativeMediaCapture.releaseDurable(activity, uri, job.owner); if (active == job) active = null; }
        });
    }

    /**
     * Plan for servers that list saved parts rather than paged blocks. Saved part numbers are
     * grouped into blocks of ten, and a block counts only when all its parts are present; the last
     * block needs only the parts that exist, e.g. with 23 parts block 2 is complete with parts 20,
     * 21 and 22. NativeVideoPlan then lists the missing blocks.
     */
    static final class UploadPlan {
        final long size; final int parts; final List<Integer> missing; final long committedBytes;

        UploadPlan(long size, int chunkSize, int blockSize, Set<Integer> saved) {
            // Only the fixed chunk and block geometry is accepted, so part offsets and block
            // lengths below agree with the server's.
            if (chunkSize != NativeVideoPlan.CHUNK || blockSize != BLOCK_BYTES || saved == null) throw new IllegalArgumentException("附件传输参数无效");
            this.size = size; this.parts = NativeVideoPlan.chunkCount(size); Map<Integer, Integer> buckets = new HashMap<>();
            // A null or out-of-range part number rejects the whole record rather than being
            // skipped.
            for (Integer value : saved) { if (value == null || value < 0 || value >= parts) throw new IllegalArgumentException("附件续传记录无效"); int block = value / 10; buckets.put(block, buckets.getOrDefault(block, 0) + 1); }
            Set<Integer> completeBlocks = new HashSet<>(); for (Map.Entry<Integer, Integer> entry : buckets.entrySet()) if (entry.getValue() == Math.min(10, parts - entry.getKey() * 10)) completeBlocks.add(entry.getKey());
            // missing is a read-only view that converts each missing block to its starting part
            // when read.
            NativeVideoPlan block = new NativeVideoPlan(size, chunkSize, blockSize, 10, completeBlocks); committedBytes = block.committedBytes; missing = Collections.unmodifiableList(new AbstractList<Integer>() { @Override public Integer get(int index) { return block.part(block.missing.get(index)); } @Override public int size() { return block.missing.size(); } });
        }
        /**
         * Length of the block starting at part: a full 60000 bytes, or the remainder at the end,
         * e.g. size 130000 and part 20 give 130000 − 120000 = 10000. Only block-starting parts
         * (multiples of 10) are allowed.
         */
        int length(int part) { if (part < 0 || part >= parts || part % 10 != 0) throw new IllegalArgumentException("附件块位置无效"); return (int) Math.min(BLOCK_BYTES, size - part * 6000L); }
    }

    /**
     * Runs the server protocol: create the upload under the job id, learn which blocks are already
     * stored, send the rest, seal it, then announce the message. Any failure throws with the
     * journal record left in place for recovery.
     */
    private void transfer(Job job, File file) throws Exception {
        JSONObject upload = await(job, api.post(PREFIX + "/uploads", object("id", job.id, "conversationId", job.conversation, "name", job.record.getString("name"), "mime", job.record.getString("mime"), "size", job.record.getLong("size"), "hash", job.record.getString("hash")), job.epoch));
        // complete skips the block phase and goes straight to announcing. video-file storage
        // reports savedBlocks and may need polling after the seal; paged-v2 pages its saved
        // blocks; both are planned by NativeVideoPlan directly.
        job.complete = upload.optBoolean("complete"); String storage = upload.optString("storage"); boolean video = storage.equals("video-file"); boolean resumablePlan = "paged-v2".equals(upload.optString("resumeProtocol")); boolean intrinsicPlan = video || resumablePlan;
        if (!job.complete) {
            int blockSize = upload.optInt("binaryBlockBytes");
            Set<Integer> saved = new HashSet<>(); String savedKey = video ? "savedBlocks" : "savedParts";
            if (resumablePlan) {
                NativeVideoPlan.Resume resume = new NativeVideoPlan.Resume(file.length(), blockSize); JSONObject page = upload;
                while (!resume.finished) {
                    // Every page must repeat the first page's geometry; Resume.accept checks the
                    // page's position, and the next page is requested after from − 1 until Resume
                    // reports finished.
                    if (!"paged-v2".equals(page.optString("resumeProtocol")) || page.optInt("chunkBytes") != NativeVideoPlan.CHUNK || page.optInt("binaryBlockBytes") != blockSize || page.optInt("binaryBlockParts") != blockSize / NativeVideoPlan.CHUNK) throw new Exception("附件续传分页几何不一致");
                    JSONArray records = page.getJSONArray("savedBlocks"); List<Integer> result = new ArrayList<>(); for (int index = 0; index < records.length(); index++) result.add(records.getInt(index));
                    resume.accept(page.optInt("totalBlocks", -1), page.optInt("fromBlock", -1), page.isNull("nextBlockAfter") ? null : page.getLong("nextBlockAfter"), result);
                    if (!resume.finished) page = await(job, api.get(PREFIX + "/uploads/" + job.id + "/status?blockAfter=" + (resume.from - 1), job.epoch));
                }
                saved.addAll(resume.saved);
            } else { JSONArray savedParts = upload.optJSONArray(savedKey); if (savedParts != null) for (int index = 0; index < savedParts.length(); index++) { if (!saved.add(savedParts.getInt(index))) throw new Exception("附件续传记录重复"); } }
            UploadPlan plan = intrinsicPlan ? null : new UploadPlan(file.length(), upload.optInt("chunkBytes"), blockSize, saved);
            NativeVideoPlan videoBlocks = intrinsicPlan ? new NativeVideoPlan(file.length(), upload.optInt("chunkBytes"), blockSize, upload.optInt("binaryBlockParts"), saved) : null;
            // Workers share next to claim missing entries in order without overlap, and committed
            // starts at the bytes already stored so progress resumes where it was.
            List<Integer> missing = intrinsicPlan ? videoBlocks.missing : plan.missing; AtomicInteger next = new AtomicInteger(); AtomicLong committed = new AtomicLong(intrinsicPlan ? videoBlocks.committedBytes : plan.committedBytes);
            // Progress is in tenths of a percent, e.g. 30000 of 120000 bytes gives 250 of 1000.
            activity.runOnUiThread(() -> { if (valid(job)) { job.progress.setMax(1000); job.progress.setProgress((int) Math.min(1000, Math.round(committed.get() * 1000.0 / file.length()))); } });
            // Two workers on the blocks pool, each with its own read handle. A failing worker
            // marks the job failed and cancels every in-flight request, which makes valid false so
            // the other worker stops at its next block; allOf then rethrows.
            List<CompletableFuture<Void>> workers = new ArrayList<>(); for (int worker = 0; worker < 2; worker++) workers.add(CompletableFuture.runAsync(() -> {
                // Each block is read from byte part × 6000 and sent with a PUT whose path ends in
                // its starting part.
                try (RandomAccessFile random = new RandomAccessFile(file, "r")) { for (int index; (index = next.getAndIncrement()) < missing.size();) { if (!valid(job)) throw new CancellationException(); int part = intrinsicPlan ? videoBlocks.part(missing.get(index)) : missing.get(index); int bytes = intrinsicPlan ? videoBlocks.length(missing.get(index)) : plan.length(part); byte[] data = new byte[bytes]; random.seek(part * 6000L); random.readFully(data); await(job, api.putBinary(PREFIX + "/uploads/" + job.id + "/blocks/" + part, data, job.epoch)); long done = committed.addAndGet(bytes); activity.runOnUiThread(() -> { if (valid(job) && job.dialog.isShowing()) { job.progress.setProgress((int) Math.min(1000, Math.round(1000.0 * done / file.length()))); job.status.setText("上传 " + Math.min(100, Math.round(done * 100.0 / file.length())) + "%"); } }); } }
                catch (Throwable error) { job.failed = true; synchronized (job.requests) { for (CompletableFuture<?> pending : new ArrayList<>(job.requests)) pending.cancel(true); } throw new CompletionException(error); }
            }, blocks));
            // A cancel leaves by return, keeping the record for a later resume.
            CompletableFuture.allOf(workers.toArray(new CompletableFuture[0])).join(); if (!valid(job)) return;
            // Sealed only after every block was acknowledged.
            JSONObject sealed = await(job, api.post(PREFIX + "/uploads/" + job.id + "/complete", new JSONObject(), job.epoch));
            // Video uploads may finish sealing later: status is polled every 750 ms for up to 130
            // seconds on the elapsed-realtime clock, and a reported failure or the deadline throws
            // with the id kept.
            if (video && !sealed.optBoolean("complete")) { long deadline = SystemClock.elapsedRealtime() + 130000; JSONObject state; do { if (!valid(job) || SystemClock.elapsedRealtime() >= deadline) throw new Exception("附件内容仍待核对，原编号已保留，不会重复发送"); Thread.sleep(750); state = await(job, api.get(PREFIX + "/uploads/" + job.id + "/status", job.epoch)); if (state.optBoolean("failed")) throw new Exception("附件内容核对未通过，请保留原文件与编号"); } while (!state.optBoolean("complete")); }
            job.complete = true;
        }
        // Checked again for an upload that was complete on arrival, so a job cancelled during the
        // create call does not announce.
        if (!valid(job)) return;
        JSONObject announced = await(job, api.post(PREFIX + "/uploads/" + job.id + "/announce", new JSONObject(), job.epoch));
        JSONObject message = announced.optJSONObject("announcement"); String state = message == null ? "pending" : message.optString("state");
        // Only sent or abandoned settle the record; blocked, pending or any other state keeps it
        // for the recovery list.
        if (!"sent".equals(state) && !"abandoned".equals(state)) throw new Exception("附件已保存，消息" + ("blocked".equals(state) ? "发送被阻止" : "结果待核对") + "，请按原记录恢复");
        // The record is forgotten before done is set, so a failing commit leaves done false and
        // the temporary copy kept.
        forget(job.owner, job.id); job.done = true; activity.runOnUiThread(() -> { if (same(job.owner, job.epoch)) { if (job.dialog.isShowing()) job.dialog.dismiss(); if ("sent".equals(state)) listener.onSent(job.conversation); else listener.onError("已停止重试，已发送的消息保留"); } });
    }

    /**
     * If a job is running, re-shows its collapsed dialog; otherwise merges the local journal with
     * the server's pending list on the io thread and offers each entry for action.
     */
    public void showPending() {
        Job current = active; if (current != null && valid(current)) { current.dialog.show(); return; }
        String owner = owner(); long epoch = api.epoch(); if (owner == null) return;
        // A server error is tolerated when local records exist, so recovery works offline; with no
        // local records it is reported.
        io.execute(() -> { try { JSONArray local; synchronized (PENDING_LOCK) { local = records(owner); } JSONArray remote = null; try { JSONObject response = api.get(PREFIX + "/pending", epoch).join(); remote = response.optJSONArray("items"); } catch (Throwable remoteError) { if (local.length() == 0) throw remoteError; }
        // Local records come first and win on id, because only they carry the cache path and draft
        // flags.
        List<JSONObject> items = new ArrayList<>(); Set<String> seen = new HashSet<>(); for (int i = 0; i < local.length(); i++) { JSONObject item = local.getJSONObject(i); items.add(item); seen.add(item.getString("id")); }
        // Server-only entries are rebuilt with the local field names but without cache or uri, so
        // resending them needs the original picked again.
        if (remote != null) for (int i = 0; i < remote.length(); i++) { JSONObject item = remote.getJSONObject(i); if (!seen.contains(item.getString("id"))) items.add(object("id", item.getString("id"), "name", item.optString("name"), "conversation", item.optString("conversationId"), "mime", item.optString("mime"), "size", item.optLong("size"), "hash", item.optString("hash"))); }
        activity.runOnUiThread(() -> { if (!same(owner, epoch)) return; AlertDialog.Builder builder; if (items.isEmpty()) builder = NativeDialogs.builder(activity, api).setMessage("没有待核对附件").setPositiveButton("关闭", null); else { String[] labels = new String[items.size()]; for (int i = 0; i < labels.length; i++) labels[i] = items.get(i).optString("name", "附件") + " · " + items.get(i).optString("id"); builder = NativeDialogs.builder(activity, api).setTitle("续传与核对附件").setItems(labels, (dialog, which) -> pendingAction(items.get(which), owner, epoch)); } builder.show(); }); }
        catch (Throwable error) { if (same(owner, epoch)) error(failure(error)); }});
    }
    /**
     * Acts on one recovery entry. Drafts are moved into durable storage and reopened. Others offer
     * three choices: retry the announcement, resend bytes from the cached copy or a re-picked
     * original, or stop retrying by deleting the announcement.
     */
    private void pendingAction(JSONObject item, String owner, long epoch) {
        if (item.optBoolean("draft")) { io.execute(() -> { try { JSONObject durable = durableVoice(item, owner); activity.runOnUiThread(() -> { if (same(owner, epoch)) showVoiceDraft(durable, owner, epoch); }); } catch (Exception error) { error(error.getMessage()); } }); return; }
        NativeDialogs.builder(activity, api).setTitle(item.optString("name", "附件")).setItems(new String[]{"核对并重试消息", "重新读取原文件续传", "停止重试，已发送的消息保留"}, (dialog, which) -> {
            if (!same(owner, epoch)) return;
            // The cached copy is reused only while it lies in an owned directory; otherwise the
            // picker opens with pickOriginal set, and the chosen file must match the record's hash
            // and size.
            if (which == 1) { String path = item.optString("cache"); try { File cache = new File(path); if (cache.isFile() && (cache.getCanonicalPath().startsWith(directory().getCanonicalPath() + File.separator) || item.optBoolean("voiceDraft") && voiceFile(cache))) { sendUri(Uri.fromFile(cache), item.optString("conversation"), owner, epoch, false, item); return; } } catch (Exception ignored) {} pickOriginal = item; pickConversation = item.optString("conversation"); pickOwner = owner; pickEpoch = epoch; activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PICK_FILE); }
            else io.execute(() -> { try { JSONObject state; if (which == 2) state = api.request("DELETE", PREFIX + "/uploads/" + item.getString("id") + "/announcement", new JSONObject(), epoch).join(); else state = api.post(PREFIX + "/uploads/" + item.getString("id") + "/announce", new JSONObject(), epoch).join(); JSONObject result = state.optJSONObject("announcement"); String value = result == null ? "pending" : result.optString("state"); if ("sent".equals(value) || "abandoned".equals(value)) { if (item.optBoolean("voiceDraft") && "abandoned".equals(value)) retainedAfterCancellation(owner, item); else { forget(owner, item.getString("id")); deleteOwned(new File(item.optString("cache", ""))); } activity.runOnUiThread(() -> { if (same(owner, epoch)) { if ("sent".equals(value)) listener.onSent(item.optString("conversation")); else listener.onError("已停止重试，已发送的消息保留"); } }); } else if (same(owner, epoch)) error("原结果仍待核对：" + value); } catch (Throwable error) { if (same(owner, epoch)) error(failure(error)); }});
        }).show();
    }


    /**
     * Reads the journal on the io thread first, so recording starts only when the draft record can
     * be read and written afterwards.
     */
    public void startRecording(String conversationId) { String owner = owner(); long epoch = api.epoch(); if (owner == null) return; io.execute(() -> { try { records(owner); activity.runOnUiThread(() -> { if (same(owner, epoch)) beginRecording(conversationId); }); } catch (Throwable error) { if (same(owner, epoch)) error("无法核对本机语音草稿，尚未开始新录音"); } }); }
    private void beginRecording(String conversationId) {
        if (active != null || recording != null) { error("请先结束当前媒体操作"); return; }
        String owner = owner(); if (owner == null) return;
        // Without microphone permission the request context is stored and
        // onRequestPermissionsResult restarts through startRecording.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { permissionConversation = conversationId; permissionOwner = owner; permissionEpoch = api.epoch(); activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION); return; }
        // recording is set before setup so no other recording or upload can start meanwhile.
        Recording capture = new Recording(); capture.owner = owner; capture.epoch = api.epoch(); capture.conversation = conversationId; recording = capture;
        capture.dialog = NativeDialogs.builder(activity, api).setTitle("录制语音").setMessage("停止后先保留语音草稿，可试听、保存或发送到录音时的原聊天").setNegativeButton("取消", (dialog, which) -> finishRecording(capture, false)).setPositiveButton("停止录音", (dialog, which) -> finishRecording(capture, true)).create(); capture.dialog.setOnCancelListener(dialog -> finishRecording(capture, false)); capture.dialog.show();
        // Recorder setup runs on the io thread: mono AAC in MPEG-4 at 44.1 kHz and 64 kbit/s. A
        // cancel that arrived during prepare finishes without starting, and a setup failure
        // discards the file.
        io.execute(() -> { try { capture.file = newFile(".m4a"); capture.recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(activity) : new MediaRecorder(); capture.recorder.setAudioSource(MediaRecorder.AudioSource.MIC); capture.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); capture.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); capture.recorder.setAudioChannels(1); capture.recorder.setAudioSamplingRate(44100); capture.recorder.setAudioEncodingBitRate(64000); capture.recorder.setOutputFile(capture.file.getAbsolutePath()); capture.recorder.setOnInfoListener((held, what, arg) -> { if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) finishRecording(capture, true); }); capture.recorder.prepare(); if (capture.cancelled || !same(capture.owner, capture.epoch)) finishRecording(capture, false); else capture.recorder.start(); } catch (Throwable error) { finishRecording(capture, false); if (same(capture.owner, capture.epoch)) error("录音未开始，请核对麦克风权限"); }});
    }
    /**
     * Runs at most once per recording; the synchronized flag absorbs repeated taps, cancel events
     * and recorder info callbacks. send false discards the file.
     */
    private void finishRecording(Recording capture, boolean send) {
        synchronized (capture) { if (capture.finishing) return; capture.finishing = true; capture.cancelled = !send; }
        io.execute(() -> {
            boolean stopped = true;
            try {
                // If stop throws, the file is discarded; the recorder is released either way.
                if (capture.recorder != null) { try { capture.recorder.stop(); } catch (RuntimeException error) { stopped = false; sendResult(capture, false); } finally { capture.recorder.release(); capture.recorder = null; } }
                // An empty file is discarded rather than saved as a draft.
                if (stopped) sendResult(capture, send && capture.file != null && capture.file.length() > 0);
            } finally { if (recording == capture) recording = null; activity.runOnUiThread(() -> { if (capture.dialog != null) capture.dialog.dismiss(); }); }
        });
    }
    /**
     * Saves a finished recording as a draft: syncs the file, journals it under a new id, moves it
     * into the voice directory (re-saving that id with the new path), then shows the draft dialog.
     * It is journalled before the move so a failure in between still leaves a record.
     */
    private void sendResult(Recording capture, boolean send) {
        if (!send) { deleteOwned(capture.file); return; }
        try {
            // Opening in append mode writes nothing; it only provides a descriptor to sync the
            // recorder's output.
            try (FileOutputStream file = new FileOutputStream(capture.file, true)) { file.getFD().sync(); }
            JSONObject draft = object("id", UUID.randomUUID().toString(), "conversation", capture.conversation, "name", "语音消息.m4a", "mime", "audio/mp4", "size", capture.file.length(), "hash", hash(capture.file), "uri", Uri.fromFile(capture.file).toString(), "cache", capture.file.getCanonicalPath(), "draft", true, "voiceDraft", true);
            remember(capture.owner, draft); JSONObject durable = durableVoice(draft, capture.owner); activity.runOnUiThread(() -> { if (same(capture.owner, capture.epoch)) showVoiceDraft(durable, capture.owner, capture.epoch); });
        } catch (Exception error) { error("语音草稿未能确认保存，请保留当前应用并检查可用空间"); }
    }
    /**
     * Confirms the draft file is still owned, non-empty and matches the recorded size and hash
     * before it is played, saved, sent or deleted.
     */
    private File draftFile(JSONObject draft) throws Exception { File file = new File(draft.getString("cache")); if (!file.isFile() || (!file.getCanonicalPath().startsWith(directory().getCanonicalPath() + File.separator) && !voiceFile(file)) || file.length() < 1 || file.length() != draft.getLong("size") || !hash(file).equals(draft.getString("hash"))) throw new Exception("本机语音草稿不完整，请勿重复发送"); return file; }
    private void showVoiceDraft(JSONObject draft, String owner, long epoch) {
        if (!same(owner, epoch) || active != null) return;
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); int pad = (int) (16 * activity.getResources().getDisplayMetrics().density); layout.setPadding(pad, pad, pad, pad);
        TextView status = new TextView(activity); status.setText("语音草稿已保存；尚未上传或发送。发送目标固定为录音时的原聊天。"); layout.addView(status);
        Button playerButton = new Button(activity), save = new Button(activity), send = new Button(activity), delete = new Button(activity);
        playerButton.setText("试听语音"); save.setText("保存录音到设备"); send.setText("发送到原聊天"); delete.setText("丢弃语音草稿");
        for (Button button : new Button[]{playerButton, save, send, delete}) layout.addView(button);
        // One-element arrays are mutable holders shared by the listeners below; dismissing sets
        // the closed flag and releases any player.
        MediaPlayer[] playerRef = new MediaPlayer[1]; boolean[] closedRef = new boolean[1];
        AlertDialog preview = NativeDialogs.builder(activity, api).setTitle("语音草稿").setView(layout).setNegativeButton("保留草稿", null).create();
        preview.setOnDismissListener(dialog -> { closedRef[0] = true; if (playerRef[0] != null) { try { playerRef[0].release(); } catch (Exception ignored) {} playerRef[0] = null; } });
        // The first tap verifies the file on the io thread, then prepares a player asynchronously;
        // later taps pause and resume. Each async callback rechecks the closed flag and the
        // account, since the dialog may be gone.
        playerButton.setOnClickListener(view -> { if (!same(owner, epoch) || closedRef[0]) return; if (playerRef[0] != null) { if (playerRef[0].isPlaying()) { playerRef[0].pause(); playerButton.setText("继续试听"); } else { playerRef[0].start(); playerButton.setText("暂停试听"); } return; } playerButton.setEnabled(false); io.execute(() -> { try { File file = draftFile(draft); activity.runOnUiThread(() -> { if (!same(owner, epoch) || closedRef[0]) return; MediaPlayer player = new MediaPlayer(); playerRef[0] = player; try { player.setDataSource(file.getAbsolutePath()); player.setOnPreparedListener(prepared -> { if (closedRef[0] || !same(owner, epoch)) { prepared.release(); playerRef[0] = null; return; } playerButton.setEnabled(true); playerButton.setText("暂停试听"); status.setText("录音时长 " + String.format(Locale.ROOT, "%.1f", prepared.getDuration() / 1000.0) + " 秒"); prepared.start(); }); player.setOnCompletionListener(done -> { playerButton.setText("重新试听"); done.seekTo(0); }); player.setOnErrorListener((done, what, arg) -> { status.setText("这份录音暂时无法播放，草稿保留"); playerButton.setEnabled(true); done.release(); playerRef[0] = null; return true; }); player.prepareAsync(); } catch (Exception error) { status.setText("录音暂时无法播放，草稿保留"); player.release(); playerRef[0] = null; playerButton.setEnabled(true); } }); } catch (Exception error) { activity.runOnUiThread(() -> { if (!closedRef[0]) { status.setText(error.getMessage()); playerButton.setEnabled(true); } }); } }); });
        // Stores the draft and account for the save-document result.
        save.setOnClickListener(view -> { if (!same(owner, epoch)) return; savingVoice = draft; savingVoiceOwner = owner; savingVoiceEpoch = epoch; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("audio/mp4").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "安民心-语音草稿.m4a"); try { activity.startActivityForResult(intent, SAVE_VOICE_DRAFT); } catch (ActivityNotFoundException error) { savingVoice = null; status.setText("此设备暂未提供保存文件入口"); } });
        // Sending reuses sendUri with the draft as the resume record, so the journal id and the
        // conversation from recording time are kept.
        send.setOnClickListener(view -> { if (!same(owner, epoch) || active != null) return; send.setEnabled(false); io.execute(() -> { try { File file = draftFile(draft); activity.runOnUiThread(() -> { if (same(owner, epoch) && !closedRef[0]) { preview.dismiss(); sendUri(Uri.fromFile(file), draft.optString("conversation"), owner, epoch, false, draft); } }); } catch (Exception error) { activity.runOnUiThread(() -> { if (!closedRef[0]) { status.setText(error.getMessage()); send.setEnabled(true); } }); } }); });
        // Discarding verifies the file, forgets the record, then deletes the file; if forgetting
        // fails the file stays.
        delete.setOnClickListener(view -> NativeDialogs.builder(activity, api).setTitle("丢弃这份语音草稿？").setMessage("仅删除本机尚未发送的这份草稿。").setNegativeButton("保留", null).setPositiveButton("丢弃", (dialog, which) -> { if (!same(owner, epoch)) return; io.execute(() -> { try { File file = draftFile(draft); forget(owner, draft.getString("id")); deleteOwned(file); activity.runOnUiThread(preview::dismiss); } catch (Exception error) { error("草稿清理未确认，请保留原记录"); } }); }).show());
        preview.show();
    }
    /**
     * Copies the verified draft into the document the user created, keeping the draft; the account
     * is rechecked for each buffer.
     */
    private void saveVoiceResult(int result, Intent data) {
        JSONObject draft = savingVoice; String owner = savingVoiceOwner; long epoch = savingVoiceEpoch; savingVoice = null; savingVoiceOwner = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || draft == null || !same(owner, epoch)) return;
        Uri uri = data.getData(); if (!"content".equals(uri.getScheme())) { error("请选择系统文档保存位置"); return; }
        io.execute(() -> {
            try { File source = draftFile(draft); try (InputStream in = new FileInputStream(source); OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) { if (out == null) throw new Exception(); byte[] buffer = new byte[32 * 1024]; for (int n; (n = in.read(buffer)) != -1;) { if (!same(owner, epoch)) throw new Exception("账号已变化，保存未完成"); out.write(buffer, 0, n); } out.flush(); } if (same(owner, epoch)) error("录音已保存到所选位置，原草稿仍保留"); }
            catch (Exception error) { if (same(owner, epoch)) error("保存未完成，语音草稿仍保留"); }
        });
    }
    /**
     * Restarts the full recording flow, journal check included, when permission is granted for the
     * same account.
     */
    public boolean onRequestPermissionsResult(int request, String[] permissions, int[] results) { if (request != RECORD_PERMISSION) return false; String conversation = permissionConversation, owner = permissionOwner; long epoch = permissionEpoch; permissionConversation = null; permissionOwner = null; if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && same(owner, epoch)) startRecording(conversation); else if (same(owner, epoch)) error("未获麦克风权限，没有录音或发送"); return true; }
    /**
     * Marks the job cancelled, cancels its in-flight requests from a snapshot of the list, and
     * closes the dialog; cleanup runs in sendUri's io task.
     */
    private void cancelJob(Job job) { if (job == null) return; job.cancelled = true; synchronized (job.requests) { for (CompletableFuture<?> pending : new ArrayList<>(job.requests)) pending.cancel(true); } if (job.dialog != null) job.dialog.dismiss(); }
    /**
     * A running recording is stopped with send true, so it is kept as a draft rather than lost.
     */
    public void cancelActive() { cancelJob(active); Recording capture = recording; if (capture != null) finishRecording(capture, true); }
    /**
     * closed invalidates pending callbacks; io is shut down without interruption so queued cleanup
     * still runs, while block uploads are interrupted.
     */
    @Override public void close() { closed = true; cancelActive(); io.shutdown(); blocks.shutdownNow(); pickOwner = null; permissionOwner = null; }

    /**
     * cancelled and finishing are written under the instance lock in finishRecording; file and
     * recorder are set on the io thread.
     */
    private static final class Recording { volatile boolean cancelled; String conversation; AlertDialog dialog; long epoch; File file; volatile boolean finishing; String owner; MediaRecorder recorder; }
}
