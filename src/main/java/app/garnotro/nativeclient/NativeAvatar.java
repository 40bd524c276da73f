/*
 * Runs the change-avatar dialog for the signed-in user. It loads any pending avatar operation from
 * a per-user local record on the disk executor, then asks the server for the current avatar
 * profile. The user can pick an image or ask for the default avatar, and on save the request is
 * written and read back from the record before it is posted. The record is deleted once the
 * outcome is known, so a save interrupted mid-request can be retried with the same requestId.
 * Every asynchronous step re-checks same(seq), so results meant for a closed dialog, another user,
 * a changed API epoch or a changed UI generation are dropped.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatar {
    /**
     * Request code for the system image picker; onActivityResult returns false for any other code
     * so the activity can route it elsewhere.
     */
    private static final int PICK = 9214;

    private final Activity activity;
    private final NativeApiClient api;
    private final NativeUi ui;
    private final NativeUiState state;
    private final ExecutorService disk;
    private final NativeSessionStore encryption;
    private AtomicFile record;
    private AlertDialog dialog;
    private TextView status;
    private ImageView preview;
    private Button save;
    private Button choose;
    private Button reset;
    private Button recheck;
    /**
     * Snapshots of api.epoch() and state.current() taken in open; same() rejects callbacks once
     * either has moved on.
     */
    private long epoch, generation;
    /**
     * Incremented by open and close, so any callback holding an older seq fails same() and does
     * nothing; volatile because onActivityResult reads it directly instead of a captured value.
     */
    private volatile long sequence;
    private String owner = "";
    private JSONObject profile;
    /**
     * The unconfirmed operation: requestId and expectedVersion plus either image/fullImage or
     * reset, and a "sent" flag once it has been recorded and posted.
     */
    private JSONObject pending;
    /**
     * busy keeps one load, prepare or save running at a time; closed is set by close and is never
     * cleared here.
     */
    private boolean busy, closed;

    NativeAvatar(Activity activity, NativeApiClient api, NativeUi ui, NativeUiState state, ExecutorService disk) {
        this.activity = activity;
        this.api = api;
        this.ui = ui;
        this.state = state;
        this.disk = disk;
        // Session store for this API origin; read and write use it to seal and unseal the record
        // text.
        encryption = new NativeSessionStore(activity, api.origin());
    }

    /**
     * Holds only while the same non-maintenance user is signed in, this dialog's seq is current,
     * epoch and generation are unchanged, and the dialog is still showing in a live activity. For
     * example, a sign-out makes api.user() null, so every late callback returns early.
     */
    private boolean same(long seq) {
        JSONObject user = api.user();
        return !closed && sequence == seq && user != null && !user.optBoolean("maintenance") && owner.equals(user.optString("id"))
                && api.epoch() == epoch && state.current() == generation && dialog != null && dialog.isShowing()
                && !activity.isFinishing();
    }

    void open() {
        JSONObject user = api.user();
        if (user == null || user.optBoolean("maintenance")) {
            ui.status("请使用自己的普通账号设置头像"); return;
        }
        // A second open while the dialog is showing is ignored, so the existing dialog keeps its
        // seq.
        if (dialog != null && dialog.isShowing()) return;
        owner = user.optString("id");
        epoch = api.epoch(); generation = state.current();
        // Bumping sequence invalidates callbacks left over from a previous dialog before any new
        // state is built.
        long seq = ++sequence; pending = null; profile = null; busy = false;
        try {
            // The file name is the hex SHA-256 of "origin|id", so each server and user pair gets
            // its own record without putting the id in the name.
            String key = NativeSessionStore.hex(MessageDigest.getInstance("SHA-256").digest((api.origin() + "|" + owner).getBytes(StandardCharsets.UTF_8)));
            record = new AtomicFile(new File(activity.getNoBackupFilesDir(), "avatar-" + key + ".enc"));
        } catch (Exception error) {
            ui.status("头像恢复记录暂不可用，请检查应用存储"); return;
        }
        LinearLayout box = ui.column(); box.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), ui.dp(12));
        status = ui.text("正在读取头像…", 14); box.addView(status);
        preview = new ImageView(activity); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("头像预览");
        box.addView(preview, new LinearLayout.LayoutParams(-1, ui.dp(192)));
        choose = ui.button("从相册选择头像", () -> pick(seq));
        save = ui.button("保存头像", () -> persistAndSend(seq));
        reset = ui.button("恢复默认头像", () -> {
            // Reset needs a loaded profile and no pending operation; it only stages a pending
            // reset with a fresh requestId, and nothing is sent until Save.
            if (!same(seq) || busy || pending != null || profile == null) return;
            // expectedVersion is the revision seen now; load later compares it with the server
            // revision to detect changes made elsewhere.
            pending = NativeUi.json("requestId", UUID.randomUUID().toString(), "expectedVersion",
                    profile.optLong("revision"), "reset", true);
            preview.setImageDrawable(null); message("默认头像尚未保存，请点击保存头像"); controls();
        });
        recheck = ui.button("重新核对", () -> load(seq));
        box.addView(choose); box.addView(save); box.addView(reset); box.addView(recheck);
        dialog = NativeDialogs.builder(activity, api).setTitle("更换头像").setView(box)
                .setNegativeButton("关闭", null).show();
        // controls runs first so choose and reset stay disabled until load has fetched a profile.
        controls(); load(seq);
    }

    /**
     * Derives button states from busy, profile and pending: choose and reset need a profile and
     * nothing pending, save needs a pending operation, and recheck only needs not busy.
     */
    private void controls() {
        if (dialog == null) return;
        choose.setEnabled(!busy && profile != null && pending == null);
        reset.setEnabled(!busy && profile != null && pending == null);
        save.setEnabled(!busy && pending != null);
        // Once pending carries "sent", the label offers a retry under the original requestId
        // instead of a new save.
        save.setText(pending != null && pending.optBoolean("sent") ? "按原编号重试保存" : "保存头像");
        recheck.setEnabled(!busy);
    }

    private void message(String text) { status.setText(text); }

    /**
     * If the executor rejects the task, busy is cleared so the dialog is not stuck disabled.
     */
    private void work(long seq, Runnable task) {
        try { disk.execute(task); }
        catch (RejectedExecutionException rejected) {
            if (same(seq)) { busy = false; message("本机正在处理其他操作，请稍后重试"); controls(); }
        }
    }

    private void load(long seq) {
        if (!same(seq) || busy) return;
        busy = true; controls(); message("正在核对头像…");
        // Record and owner are captured before leaving the UI thread, so the background task uses
        // this dialog's values even if a later open reassigns the fields.
        AtomicFile current = record; String key = owner;
        work(seq, () -> {
            try {
                JSONObject saved = read(current, key);
                activity.runOnUiThread(() -> {
                    if (!same(seq)) return;
                    // A record left by an earlier session becomes the pending operation; with no
                    // record, pending returns to null.
                    pending = saved;
                    // A stored requestId is sent as a query parameter so the response can report
                    // an "operation" for that request.
                    String query = saved == null ? "" : "?requestId=" + NativeMainActivity.enc(saved.optString("requestId"));
                    api.get("/api/profile/avatar" + query, epoch).whenComplete((body, error) -> {
                        if (!same(seq)) return;
                        if (error != null) { busy = false; error(error); controls(); return; }
                        profile = body.optJSONObject("avatarProfile");
                        if (profile == null) { busy = false; message("头像信息未完整返回，请重试"); controls(); return; }
                        // An "operation" in the response means the recorded request already took
                        // effect, so the record is deleted and the save is reported.
                        if (pending != null && body.optJSONObject("operation") != null) {
                            clearThen(seq, "头像已保存"); return;
                        }
                        // The server revision differs from the one the request was built on, for
                        // example 5 against an expectedVersion of 4, so the stale request is
                        // discarded.
                        if (pending != null && profile.optLong("revision") != pending.optLong("expectedVersion")) {
                            clearThen(seq, "头像已在其他页面变化，请重新选择"); return;
                        }
                        busy = false;
                        String summary;
                        if (pending != null) { showPreview(); summary = "上次保存尚未确认，可按原编号重试或重新核对"; }
                        else summary = profile.optBoolean("uploaded") ? "当前使用上传的头像，可重新选择" : "当前使用默认头像";
                        message(summary); controls();
                    });
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!same(seq)) return;
                    busy = false; message("本机头像恢复记录无法读取，请检查应用存储；不会丢弃未确认操作");
                    // After controls, choose and reset are forced off so no new operation can
                    // replace a record that cannot be read; recheck stays available.
                    controls(); choose.setEnabled(false); reset.setEnabled(false);
                });
            }
        });
    }

    private void pick(long seq) {
        // No picking while an operation is pending, so an unconfirmed request is never replaced by
        // a new one.
        if (!same(seq) || busy || pending != null) return;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try { activity.startActivityForResult(picker, PICK); }
        catch (ActivityNotFoundException unavailable) { message("系统图片选择器暂不可用，请稍后重试"); }
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK) return false;
        // The picker result carries no seq, so the current sequence is used and same() decides
        // whether the dialog that is open now accepts it.
        long seq = sequence;
        // Returns true even when the result is ignored, because the request code was this class's.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || !same(seq)) return true;
        Uri uri = data.getData();
        if (!"content".equals(uri.getScheme())) { message("请选择系统相册中的图片"); return true; }
        busy = true; message("正在准备头像预览…"); controls();
        work(seq, () -> {
            try {
                Prepared prepared = prepare(uri);
                activity.runOnUiThread(() -> {
                    if (!same(seq)) return;
                    // Each new image gets a fresh requestId and the current profile revision as
                    // expectedVersion.
                    pending = NativeUi.json("requestId", UUID.randomUUID().toString(),
                            "expectedVersion", profile.optLong("revision"),
                            "image", prepared.preview, "fullImage", prepared.original);
                    busy = false;
                    showPreview(); message("原件保留；方形图片用于头像预览，请确认后保存"); controls();
                });
            } catch (Exception | OutOfMemoryError error) {
                activity.runOnUiThread(() -> {
                    if (!same(seq)) return;
                    busy = false;
                    // IOExceptions thrown by prepare carry user-facing text, so their message is
                    // shown as is; other failures get a generic message.
                    message(error instanceof IOException ? error.getMessage()
                            : error instanceof OutOfMemoryError
                            ? "设备内存暂不足，图片尚未上传，原件保留"
                            : "图片无法处理，请重新选择");
                    controls();
                });
            }
        });
        return true;
    }

    /**
     * Reads the whole image, checks its MIME type and builds a data URL of the original bytes. It
     * then tries to build a 192×192 PNG preview, center-cropped and rotated according to EXIF; if
     * that fails, the original data URL is used as the preview too.
     */
    private Prepared prepare(Uri uri) throws Exception {
        byte[] original;
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("无法读取图片");
            byte[] block = new byte[32768]; int read;
            // Math.addExact throws if the total would overflow int, which ends reading of
            // oversized streams before the buffer wraps.
            while ((read = input.read(block)) != -1) { Math.addExact(out.size(), read); out.write(block, 0, read); }
            original = out.toByteArray();
        }
        if (original.length == 0) throw new IOException("图片为空");
        BitmapFactory.Options dims = new BitmapFactory.Options(); dims.inJustDecodeBounds = true;
        // A bounds-only decode fills the MIME type and size without allocating pixels; for data
        // the decoder cannot parse, outMimeType stays null and the resolver's type is used.
        BitmapFactory.decodeByteArray(original, 0, original.length, dims);
        String mime = dims.outMimeType != null ? dims.outMimeType
                : activity.getContentResolver().getType(uri);
        // The type must look like image/subtype, for example image/jpeg or image/svg+xml, or the
        // pick fails with a message.
        if (mime == null || !mime.matches("(?i)image/[a-z0-9.+_-]+")) throw new IOException("图片类型无法确认");
        String full = "data:" + mime.toLowerCase(Locale.ROOT) + ";base64," +
                Base64.encodeToString(original, Base64.NO_WRAP);
        String preview = full;
        // The finally zeroes the original byte array once both data URLs are built; full already
        // holds its Base64 copy.
        try {
            if (dims.outWidth > 0 && dims.outHeight > 0) {
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                // Unreadable EXIF data leaves orientation at normal.
                try (ByteArrayInputStream probe = new ByteArrayInputStream(original)) {
                    orientation = new ExifInterface(probe).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException ignored) { }
                dims.inSampleSize = 1;
                while (Math.max(dims.outWidth, dims.outHeight) / dims.inSampleSize > 768) dims.inSampleSize *= 2;
                dims.inJustDecodeBounds = false;
                Bitmap image = BitmapFactory.decodeByteArray(original, 0, original.length, dims);
                if (image != null) {
                    Matrix turn = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> turn.setScale(-1f, 1f);
                        case ExifInterface.ORIENTATION_ROTATE_180 -> turn.setRotate(180f);
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> turn.setScale(1f, -1f);
                        // Transpose is a 90° rotation followed by a horizontal mirror; transverse
                        // uses −90° instead.
                        case ExifInterface.ORIENTATION_TRANSPOSE -> { turn.setRotate(90f); turn.postScale(-1f, 1f); }
                        case ExifInterface.ORIENTATION_ROTATE_90 -> turn.setRotate(90f);
                        case ExifInterface.ORIENTATION_TRANSVERSE -> { turn.setRotate(-90f); turn.postScale(-1f, 1f); }
                        case ExifInterface.ORIENTATION_ROTATE_270 -> turn.setRotate(-90f);
                        default -> { }
                    }
                    // With an identity matrix createBitmap can return the same bitmap, which is
                    // why the recycle below is guarded.
                    Bitmap oriented = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), turn, true);
                    if (oriented != image) image.recycle();
                    Bitmap square = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(square);
                    // The crop is the shorter side, centered: a 500×375 bitmap gives crop 375,
                    // left 62, top 0.
                    int crop = Math.min(oriented.getWidth(), oriented.getHeight());
                    // 居中裁出正方形
                    int cropLeft = (oriented.getWidth() - crop) / 2;
                    int cropTop = (oriented.getHeight() - crop) / 2;
                    Rect from = new Rect(cropLeft, cropTop, cropLeft + crop, cropTop + crop);
                    canvas.drawBitmap(oriented, from, new Rect(0, 0, 192, 192), new Paint(Paint.FILTER_BITMAP_FLAG));
                    oriented.recycle();
                    // Pixels are copied out before the square bitmap is recycled, then passed to
                    // NativeAvatarPng.encode with width 192.
                    int[] pixels = new int[192 * 192]; square.getPixels(pixels, 0, 192, 0, 0, 192, 192); square.recycle();
                    preview = "data:image/png;base64," + Base64.encodeToString(
                            NativeAvatarPng.encode(pixels, 192), Base64.NO_WRAP);
                }
            }
        } catch (Exception | OutOfMemoryError previewError) {
            // 方形预览生成失败时以原件作预览
        } finally { Arrays.fill(original, (byte) 0); }
        return new Prepared(preview, full);
    }

    private void showPreview() {
        // A pending reset has no image, so the preview is cleared.
        if (pending == null || !pending.has("image")) { preview.setImageDrawable(null); return; }
        String source = pending.optString("image");
        try {
            // Decodes only the payload after the first comma of the data URL, using the same 768
            // px downsampling as prepare.
            byte[] bytes = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 768) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            preview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
        } catch (Exception | OutOfMemoryError ignored) { message("头像预览暂不可用，原件仍保留，可继续保存或重新核对"); }
    }

    /**
     * Builds "send" for the server and "sent" for the record, with "sent" added. The record is
     * written and verified before posting, so if the process dies mid-request, load finds it and
     * offers a retry under the same requestId.
     */
    private void persistAndSend(long seq) {
        if (!same(seq) || busy || pending == null) return;
        busy = true; controls(); message("正在保存头像…");
        JSONObject send = NativeUi.json("requestId", pending.optString("requestId"),
                "expectedVersion", pending.optLong("expectedVersion"));
        try {
            if (pending.has("image")) {
                send.put("image", pending.getString("image"));
                if (pending.has("fullImage")) send.put("fullImage", pending.getString("fullImage"));
            } else send.put("reset", true);
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        // Built from send rather than pending, so the record holds exactly what is posted plus the
        // flag.
        JSONObject sent = NativeUi.json("requestId", send.optString("requestId"),
                "expectedVersion", send.optLong("expectedVersion"), "sent", true);
        try {
            if (send.has("image")) {
                sent.put("image", send.getString("image"));
                if (send.has("fullImage")) sent.put("fullImage", send.getString("fullImage"));
            } else sent.put("reset", true);
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        AtomicFile current = record; String key = owner;
        work(seq, () -> {
            try {
                write(current, key, sent);
                activity.runOnUiThread(() -> {
                    if (!same(seq)) return;
                    // pending becomes the recorded copy, so a failed post leaves save offering the
                    // retry under the original requestId.
                    pending = sent;
                    api.post("/api/profile/avatar", send, epoch).whenComplete((body, error) -> {
                        if (!same(seq)) return;
                        if (error == null) {
                            // Prefers currentAvatarProfile and falls back to avatarProfile.
                            profile = body.optJSONObject("currentAvatarProfile");
                            if (profile == null) profile = body.optJSONObject("avatarProfile");
                            clearThen(seq, "头像已保存"); return;
                        }
                        Throwable actual = NativeMainActivity.cause(error);
                        // A known 4xx rejection, excluding 408 and 429, deletes the record and
                        // nulls profile, which keeps choose and reset off until a recheck. Any
                        // other failure keeps pending and the record for a retry.
                        if (actual instanceof NativeApiClient.ApiException rejected) {
                            if (!rejected.unknown && rejected.status >= 400 && rejected.status < 500
                                    && rejected.status != 408 && rejected.status != 429) {
                                profile = null; // 请求被明确拒绝：需重新核对后才能再选
                                clearThen(seq, actual.getMessage() + "；请重新核对后选择");
                            } else { busy = false; error(error); controls(); }
                        } else { busy = false; error(error); controls(); }
                    });
                });
            } catch (Exception storageError) {
                activity.runOnUiThread(() -> {
                    if (!same(seq)) return;
                    busy = false; message("本机恢复记录未能保存，头像尚未发送，请检查应用存储");
                    controls();
                });
            }
        });
    }

    /**
     * Deletes the record on the executor and clears pending only after the base file is confirmed
     * gone; on failure pending stays, so a recheck can finish the cleanup.
     */
    private void clearThen(long seq, String completed) {
        AtomicFile current = record;
        work(seq, () -> {
            try {
                current.delete();
                // AtomicFile.delete removes both base and backup; this check turns a base file
                // that survived into a failure.
                if (current.getBaseFile().exists()) throw new IOException();
                activity.runOnUiThread(() -> {
                    if (!same(seq)) return;
                    pending = null; busy = false; message(completed); controls();
                });
            } catch (Exception cleanupError) {
                activity.runOnUiThread(() -> {
                    if (!same(seq)) return;
                    busy = false; message("头像结果已确认，本机恢复记录待清理，请重新核对");
                    controls();
                });
            }
        });
    }

    /**
     * Returns null only when neither the base file nor its .bak exists; otherwise openRead reads,
     * preferring the backup if one is present.
     */
    private JSONObject read(AtomicFile current, String key) throws Exception {
        if (!current.getBaseFile().exists() && !new File(current.getBaseFile() + ".bak").exists()) return null;
        try (InputStream input = current.openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] block = new byte[4096]; int read;
            while ((read = input.read(block)) != -1) { Math.addExact(out.size(), read); out.write(block, 0, read); }
            // Unsealed with the same "avatar:"-prefixed label that write uses for this owner.
            return new JSONObject(encryption.unseal("avatar:" + key, out.toString("UTF-8")));
        }
    }

    private void write(AtomicFile current, String key, JSONObject value) throws Exception {
        byte[] encoded = encryption.seal("avatar:" + key, value.toString()).getBytes(StandardCharsets.UTF_8);
        FileOutputStream out = null;
        try {
            // The sync runs before finishWrite; nulling out afterwards keeps the catch from
            // calling failWrite on a finished write.
            out = current.startWrite(); out.write(encoded); out.getFD().sync(); current.finishWrite(out); out = null;
            // The record is read back and compared as text, so posting proceeds only when the
            // stored copy matches exactly.
            JSONObject verified = read(current, key);
            if (verified == null || !verified.toString().equals(value.toString()))
                throw new IOException("头像恢复记录完整性未确认，尚未发送");
        } catch (Exception error) { if (out != null) current.failWrite(out); throw error; }
    }

    /**
     * An ApiException marked unknown means the outcome is unconfirmed and retry advice is shown;
     * other ApiExceptions show their own message; anything else is treated as a connection
     * problem.
     */
    private void error(Throwable error) {
        Throwable actual = NativeMainActivity.cause(error);
        message(actual instanceof NativeApiClient.ApiException rejected
                ? (rejected.unknown ? "保存结果尚未确认，请按原编号重试或重新核对" : actual.getMessage())
                : "头像暂未读取，请检查连接后重试");
    }

    /**
     * Setting closed and bumping sequence makes every in-flight callback fail same(); clearing
     * dialog lets the next open build a new one.
     */
    void close() {
        closed = true; sequence++;
        if (dialog != null) dialog.dismiss(); dialog = null;
    }

    /**
     * Pairs the preview data URL with the data URL of the original bytes.
     */
    private static final class Prepared {
        final String preview, original;
        Prepared(String preview, String original) { this.preview = preview; this.original = original; }
    }
}
