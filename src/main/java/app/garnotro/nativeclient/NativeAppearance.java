/*
 * Keeps a per-account background for the whole interface and an editing dialog for it. When the
 * signed-in identity changes, the stored preferences and original image bytes are read and decoded
 * on the disk executor, then applied through ui.interfaceBackground as a Background drawable. The
 * dialog edits a draft that is previewed live, and saving writes it back to a per-owner JSON file
 * through AtomicFile. Background results are posted to the UI thread and kept only if the
 * generation counter (account loads and saves) or the editGeneration counter (dialog tasks) still
 * matches. The hosting activity must forward activity results so picks made with the PICK code
 * reach onActivityResult.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written from UI-thread code; disk tasks work on captured locals and hand
 * results back through runOnUiThread.
 */
final class NativeAppearance {
    /**
     * Plain mutable value; after read, source is one of default, color or image, mode is one of
     * cover, contain, stretch or tile, zoom is a multiplier and x and y are alignment percentages.
     */
    static final class Preferences {
        String source = "default";
        String mode = "cover";
        int color = 0xffeaf0f3;
        float zoom = 1f, x = 50f, y = 50f;
        /**
         * Every field is a primitive or a String, so the copy is independent; drafts and drawables
         * use copies so later edits do not reach them.
         */
        Preferences copy() {
            Preferences p = new Preferences();
            p.source = source; p.mode = mode; p.color = color; p.zoom = zoom; p.x = x; p.y = y; return p;
        }
        /**
         * Holds the six settings only; write adds the image bytes as a separate key.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("source", source).put("mode", mode).put("color", color)
                    .put("zoom", zoom).put("x", x).put("y", y);
        }
        /**
         * Each field is validated on its own, and unknown or missing values keep the defaults, so
         * an empty object yields all defaults.
         */
        static Preferences read(JSONObject value) {
            Preferences p = new Preferences();
            String source = value.optString("source"), mode = value.optString("mode");
            if (Arrays.asList("default", "color", "image").contains(source)) p.source = source;
            if (Arrays.asList("cover", "contain", "stretch", "tile").contains(mode)) p.mode = mode;
            // OR-ing in the alpha byte forces an opaque colour, e.g. a stored 0x00112233 becomes
            // 0xff112233.
            p.color = value.optInt("color", p.color) | 0xff000000;
            // The 0.5 to 3 range matches the zoom slider, whose 0 to 50 progress maps to 0.5 + 50
            // × 0.05 = 3.0 at the top.
            p.zoom = bound(value.optDouble("zoom", 1), .5f, 3f, 1f);
            p.x = bound(value.optDouble("x", 50), 0f, 100f, 50f);
            p.y = bound(value.optDouble("y", 50), 0f, 100f, 50f);
            return p;
        }
        /**
         * Finite values are clamped and non-finite ones replaced, e.g. zoom 7.2 gives 3 and NaN
         * gives the fallback 1.
         */
        private static float bound(double value, float min, float max, float fallback) {
            return Double.isFinite(value) ? Math.max(min, Math.min(max, (float) value)) : fallback;
        }
    }

    /**
     * Fills its bounds with a colour, then optionally draws the image; tile is the longest side in
     * pixels a tiled image may reach.
     */
    static final class Background extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Preferences preferences; final Bitmap bitmap; final float tile;
        Background(Preferences preferences, Bitmap bitmap, float tile) {
            // Preferences are copied here, so a changed draft needs a new Background, which
            // renderPreview creates on every change.
            this.preferences = preferences.copy(); this.bitmap = bitmap; this.tile = tile;
        }
        /**
         * Alpha and colour filters are ignored; every colour drawn here has full alpha and fills
         * the bounds, which is why OPAQUE is reported.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        @Override public void draw(Canvas canvas) {
            // The clip keeps a scaled-up image inside the bounds, and restoreToCount below undoes
            // it for the caller's canvas.
            Rect bounds = getBounds(); int count = canvas.save(); canvas.clipRect(bounds);
            // The default source uses the fixed DEFAULT colour and ignores color; color and image
            // sources paint the chosen colour, which shows around a contained image.
            canvas.drawColor(preferences.source.equals("default") ? DEFAULT : preferences.color);
            // Without a usable bitmap, such as an image this device could not decode, only the
            // colour is drawn.
            if (preferences.source.equals("image") && bitmap != null && !bitmap.isRecycled()) {
                float width = bounds.width(), height = bounds.height();
                float sourceWidth = bitmap.getWidth(), sourceHeight = bitmap.getHeight();
                Matrix matrix = new Matrix();
                // Stretch scales each axis on its own to fill the bounds exactly, so zoom and
                // position have no effect.
                if (preferences.mode.equals("stretch")) {
                    matrix.setScale(width / sourceWidth, height / sourceHeight);
                    matrix.postTranslate(bounds.left, bounds.top);
                } else {
                    // Worked example with bounds 1080×1920 and bitmap 2000×1000: contain picks
                    // min(0.54, 1.92) = 0.54, cover picks max = 1.92, and tile with tile = 900
                    // picks min(1, 0.45) = 0.45, so tiles are never scaled above their natural
                    // size.
                    float scale = preferences.mode.equals("tile")
                            ? Math.min(1f, tile / Math.max(sourceWidth, sourceHeight))
                            : preferences.mode.equals("contain")
                            ? Math.min(width / sourceWidth, height / sourceHeight)
                            : Math.max(width / sourceWidth, height / sourceHeight);
                    scale *= preferences.zoom;
                    matrix.setScale(scale, scale);
                    // The leftover space times the percentage sets the offset: a cover width of
                    // 3840 in 1080 leaves −2760, and x = 50 shifts by −1380 to centre, while x = 0
                    // aligns the left edges and x = 100 the right edges.
                    matrix.postTranslate(bounds.left + (width - sourceWidth * scale) * preferences.x / 100f,
                            bounds.top + (height - sourceHeight * scale) * preferences.y / 100f);
                }
                // The repeating shader takes the matrix as its local matrix, so scale and offset
                // move the whole pattern; the shader is cleared because the paint is reused.
                if (preferences.mode.equals("tile")) {
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    shader.setLocalMatrix(matrix); paint.setShader(shader);
                    canvas.drawRect(bounds, paint); paint.setShader(null);
                } else canvas.drawBitmap(bitmap, matrix, paint);
            }
            canvas.restoreToCount(count);
        }
    }

    /**
     * Request code for the image picker; onActivityResult ignores any other code.
     */
    static final int PICK = 9291;
    private static final int DEFAULT = 0xfff6f6f6;
    /**
     * COLORS and NAMES are parallel and indexed by row × 3 + column in open, so both need six
     * entries for the 2×3 swatch grid.
     */
    private static final int[] COLORS = {0xffeaf0f3, 0xffeae2d5, 0xffdce8df, 0xffdfe8f5, 0xff354355, 0xff20272d};
    private static final String[] NAMES = {"云白", "暖砂", "青岚", "浅蓝", "暮蓝", "深灰"};
    private final Activity activity; private final NativeUi ui; private final ExecutorService disk;
    private final Supplier<String> identity; private final File directory;
    /**
     * Owner whose background is loaded; empty means nobody is signed in.
     */
    private String account = "";
    /**
     * generation rises on each account change and on close; editGeneration rises on each dialog
     * open, dismissal and leave. Tasks capture the value they started with and compare it later.
     */
    private long generation, editGeneration;
    /**
     * current, image and screenBitmap are what the screen shows; draft, draftImage and
     * previewBitmap belong to the open dialog.
     */
    private Preferences current = new Preferences(), draft;
    private byte[] image, draftImage;
    private Bitmap screenBitmap, previewBitmap;
    private final ArrayList<View> controls = new ArrayList<>();
    private AlertDialog dialog;
    private View preview;
    private Spinner modes;
    private SeekBar zoom, x, y;
    private TextView zoomValue, xValue, yValue, status;
    private Button save, remove, upload;
    /**
     * working disables the controls while a pick or save runs; initializing is true while an
     * account's stored background is still being read and blocks open.
     */
    private boolean working, initializing;
    private boolean closed;

    NativeAppearance(Activity activity, NativeUi ui, ExecutorService disk, Supplier<String> identity) {
        this.activity = activity; this.ui = ui; this.disk = disk; this.identity = identity;
        // Nothing is written here until write creates the directory on the first save.
        directory = new File(activity.getNoBackupFilesDir(), "interface-backgrounds-v1");
    }

    /**
     * A null identity becomes the empty string, so the comparisons below never see null.
     */
    private String owner() { String value = identity.get(); return value == null ? "" : value; }
    private File file(String owner) throws Exception {
        // The digest of a fixed prefix plus the owner names the file, so the owner string never
        // appears in it.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(("https://app.garnotro.example|" + owner)
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        // Masking gives 0..255 before two-digit hex, e.g. byte −1 becomes "ff", making a
        // 64-character name.
        for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new File(directory, name + ".json");
    }
    /**
     * Also rechecks the live identity, so a result is dropped even when an account switch has not
     * yet reached accountChanged.
     */
    private boolean active(String expected, long expectedGeneration) {
        return !closed && !activity.isFinishing() && generation == expectedGeneration
                && account.equals(expected) && owner().equals(expected);
    }
    /**
     * True only while the dialog that started a task is still showing and the signed-in account
     * still matches.
     */
    private boolean editing(long expectedEdit) {
        return !closed && dialog != null && dialog.isShowing() && editGeneration == expectedEdit
                && owner().equals(account) && !account.isEmpty();
    }
    /**
     * On rejection the fallback runs on the calling thread, which for every caller here is the UI
     * thread.
     */
    private void execute(Runnable task, Runnable rejected) {
        try { disk.execute(task); } catch (RejectedExecutionException ignored) { rejected.run(); }
    }

    void accountChanged() {
        // Nothing happens unless ui.wx is set, and an unchanged owner returns at once, so open can
        // call this each time without reloading.
        if (!ui.wx) return;
        String owner = owner();
        if (closed || owner.equals(account)) return;
        // The old account's dialog is closed before its state is reset.
        leave();
        // Bumping generation makes active fail for any load or save still running for the previous
        // account.
        account = owner; long expectedGeneration = ++generation;
        // Defaults and a cleared background show while loading; signing out leaves nothing to
        // load, so initializing stays false.
        current = new Preferences(); image = null; screenBitmap = null; initializing = !owner.isEmpty();
        ui.interfaceBackground(null, false);
        if (owner.isEmpty()) return;
        execute(() -> {
            try {
                // A missing file yields an empty object, so a new account loads as all defaults
                // with no image.
                JSONObject value = read(owner); Preferences stored = Preferences.read(value);
                byte[] loadedImage = bytes(value);
                Bitmap loadedBitmap = decode(stored, loadedImage);
                activity.runOnUiThread(() -> {
                    if (!active(owner, expectedGeneration)) return;
                    // The loaded state is committed and shown only if this load is still current.
                    initializing = false; current = stored; image = loadedImage; screenBitmap = loadedBitmap; apply();
                    // The bytes are kept even when decoding fails, so a later save still writes
                    // the original.
                    if (stored.source.equals("image") && loadedBitmap == null)
                        ui.status("背景原件仍保留，此设备暂无法解码。");
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (active(owner, expectedGeneration)) {
                        initializing = false;
                        ui.status("界面背景未能读取，可在个性设置中重新选择");
                    }
                });
            }
        }, () -> {
            // With the executor refusing work, initializing is cleared so the dialog can still
            // open, just with defaults.
            initializing = false;
            ui.status("本机正在处理其他操作，稍后可重新打开个性设置");
        });
    }

    private void apply() {
        // Only a non-default source gets a drawable; screen tiles are capped at ui.dp(360).
        boolean has = !current.source.equals("default");
        ui.interfaceBackground(has ? new Background(current, screenBitmap, ui.dp(360)) : null, has);
    }

    private JSONObject read(String owner) throws Exception {
        AtomicFile atomic = new AtomicFile(file(owner));
        // AtomicFile can recover from the ".bak" copy left by an unfinished write, so data counts
        // as present if either file exists.
        if (!atomic.getBaseFile().exists() && !new File(atomic.getBaseFile() + ".bak").exists())
            return new JSONObject();
        try (InputStream input = atomic.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            copyOriginal(input, output);
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    private static byte[] bytes(JSONObject value) throws IOException {
        // A missing or empty "image" key means there is no image.
        String encoded = value.optString("image", "");
        if (encoded.isEmpty()) return null;
        // Malformed Base64 becomes an IOException so the whole load fails instead of dropping only
        // the image.
        try { return Base64.decode(encoded, Base64.DEFAULT); }
        catch (IllegalArgumentException ignored) { throw new IOException("背景图片记录无法读取"); }
    }

    // Decoding may run out of memory; that failure only yields no bitmap.
    private static Bitmap decode(Preferences preferences, byte[] value) {
        // Colour and default sources never decode, even when bytes exist.
        if (!preferences.source.equals("image") || value == null) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            // This first pass reads only the dimensions; non-image data leaves them below 1 and
            // returns null.
            BitmapFactory.decodeByteArray(value, 0, value.length, options);
            if (options.outWidth < 1 || options.outHeight < 1) return null;
            options.inSampleSize = 1;
            // The sample size doubles until the longest side fits 2048, e.g. 6000 px goes 1 → 2 →
            // 4, decoding at 1500 px.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(value, 0, value.length, options);
        } catch (OutOfMemoryError ignored) { return null; }
    }

    /** Stages the complete payload and promotes only a completed file atomically. */
    private void write(String owner, Preferences value, byte[] original) throws Exception {
        // The directory is created lazily on the first save.
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("应用存储不可用");
        JSONObject json = value.json();
        // With no original the "image" key is left out, so removing or saving a colour drops the
        // stored bytes.
        if (original != null) json.put("image", Base64.encodeToString(original, Base64.NO_WRAP));
        byte[] serialised = json.toString().getBytes(StandardCharsets.UTF_8);
        AtomicFile atomic = new AtomicFile(file(owner)); FileOutputStream output = null;
        // The sync flushes the data to storage before finishWrite promotes the file, and failWrite
        // drops the partial file before the error is rethrown.
        try { output = atomic.startWrite(); output.write(serialised); output.getFD().sync();
            atomic.finishWrite(output); }
        catch (Exception failure) { if (output != null) atomic.failWrite(output); throw failure; }
    }

    void open() {
        if (!ui.wx) return;
        // Refreshing the account first may start a load, and the initializing check then stops the
        // dialog from opening over defaults.
        accountChanged();
        if (closed || account.isEmpty()) {
            ui.status("请先登录自己的账号");
            return;
        }
        if (initializing) {
            ui.status("正在读取此账号的界面背景，请稍后再打开");
            return;
        }
        // A second open while the dialog is showing does nothing.
        if (dialog != null && dialog.isShowing()) return;
        // A new editGeneration ties every callback built below to this dialog, and the draft
        // starts as a copy of the applied state.
        long expectedEdit = ++editGeneration; draft = current.copy(); draftImage = image; working = false; previewBitmap = null;
        controls.clear();
        LinearLayout body = ui.column(); body.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(18));
        body.addView(ui.text("背景铺在整个软件界面底层；消息和设置面板保留清晰底色。", 14));
        preview = new View(activity); preview.setContentDescription("整界面背景预览");
        body.addView(preview, new LinearLayout.LayoutParams(-1, ui.dp(170)));
        LinearLayout swatches = ui.column(); body.addView(swatches);
        // Two rows of three swatches; absolute indexes both COLORS and NAMES.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(activity);
            for (int index = 0; index < 3; index++) {
                int absolute = row * 3 + index;
                Button swatch = ui.button(NAMES[absolute], () -> {
                    // Only source and colour change, so the mode, zoom and position chosen for an
                    // image survive a switch to colour and back.
                    draft.source = "color"; draft.color = COLORS[absolute]; render();
                });
                swatch.setContentDescription("底色：" + NAMES[absolute]);
                line.addView(swatch, new LinearLayout.LayoutParams(0, -2, 1f)); controls.add(swatch);
            }
            swatches.addView(line);
        }
        // The whole draft is reset, mode and position included, but draftImage is kept so the
        // saved image can still be chosen again.
        Button defaultColor = ui.button("恢复默认底色", () -> { draft = new Preferences(); render(); });
        body.addView(defaultColor); controls.add(defaultColor);
        upload = ui.button("上传背景图片", () -> pick(expectedEdit));
        body.addView(upload); controls.add(upload);
        Button useSaved = ui.button("使用已保存图片", () -> {
            // An image can be chosen only when the draft holds bytes from the stored file or a new
            // pick.
            if (draftImage == null) { message("请先上传背景图片"); } else { draft.source = "image"; render(); }
        });
        body.addView(useSaved); controls.add(useSaved);
        body.addView(ui.text("图片显示方式", 14));
        modes = new Spinner(activity); modes.setContentDescription("图片显示方式");
        modes.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"铺满 · 裁剪边缘", "适应 · 完整显示", "拉伸铺满", "平铺"}));
        body.addView(modes, new LinearLayout.LayoutParams(-1, ui.dp(48)));
        controls.add(modes);
        modes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int item, long id) {
                // The item index maps in the same order as the spinner labels and render's list;
                // the equality check skips the extra render when render's own setSelection fires
                // this listener.
                String mode = new String[]{"cover", "contain", "stretch", "tile"}[item];
                if (!draft.mode.equals(mode)) { draft.mode = mode; render(); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Progress 0..50 maps to zoom 0.5..3.0 in steps of 0.05, e.g. 10 gives 1.0; only the
        // preview is redrawn while dragging.
        zoom = slider(body, "图片缩放", 50, zoomValue = ui.text("", 14), () -> {
            draft.zoom = .5f + zoom.getProgress() * .05f; renderPreview(); });
        // Progress 0..100 is the percentage itself, for x here and y below.
        x = slider(body, "水平位置", 100, xValue = ui.text("", 14), () -> {
            draft.x = x.getProgress(); renderPreview(); });
        y = slider(body, "垂直位置", 100, yValue = ui.text("", 14), () -> {
            draft.y = y.getProgress(); renderPreview(); });
        save = ui.button("保存背景", () -> save(expectedEdit)); ui.primary(save); body.addView(save);
        controls.add(save);
        remove = ui.button("移除此设备的背景图片", () -> remove(expectedEdit));
        body.addView(remove); controls.add(remove);
        status = ui.text("图片只保存在此账号的本机，不会发给聊天中的其他人。", 13);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(status);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(body);
        dialog = NativeDialogs.builder(activity, null).setTitle("个性设置").setView(scroll)
                .setNegativeButton("关闭", null).create();
        // Dismissal bumps editGeneration so pending tasks fail editing(), and drops references to
        // the dialog's views.
        dialog.setOnDismissListener(value -> { editGeneration++; preview = null; previewBitmap = null;
            draftImage = null; dialog = null; controls.clear(); });
        // render runs after show because it returns early unless the dialog is showing.
        dialog.show(); render();
        if (draftImage != null) {
            byte[] pending = draftImage;
            execute(() -> {
                Preferences imagePreferences = new Preferences(); imagePreferences.source = "image";
                Bitmap decoded = decode(imagePreferences, pending);
                // The decoded preview is used only if this edit is still open and draftImage has
                // not since been replaced by a pick or removal.
                activity.runOnUiThread(() -> { if (editing(expectedEdit) && draftImage == pending) {
                    previewBitmap = decoded; renderPreview(); } });
            }, () -> message("预览暂未读取，可稍后重新打开"));
        }
    }

    private SeekBar slider(LinearLayout body, String label, int max, TextView value, Runnable changed) {
        // The value label goes above the bar, and renderPreview keeps its text current.
        body.addView(value); SeekBar bar = new SeekBar(activity); bar.setMax(max);
        bar.setContentDescription(label); body.addView(bar, new LinearLayout.LayoutParams(-1, ui.dp(44)));
        controls.add(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // Only user changes reach the draft, so setProgress calls in render do not feed
                // back.
                if (user) changed.run();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        return bar;
    }

    /**
     * Before the dialog has been built, status is null and messages are dropped.
     */
    private void message(String value) { if (status != null) status.setText(value); }

    private void render() {
        if (dialog == null || !dialog.isShowing()) return;
        // Every control is disabled while a task runs; the image-only rules below then narrow this
        // further.
        for (View control : controls) control.setEnabled(!working);
        boolean enabled = !working && draft.source.equals("image");
        modes.setEnabled(enabled);
        // Stretch ignores zoom and position, so those sliders are disabled for it.
        zoom.setEnabled(enabled && !draft.mode.equals("stretch")); x.setEnabled(zoom.isEnabled());
        y.setEnabled(zoom.isEnabled()); modes.setSelection(Arrays.asList("cover", "contain", "stretch", "tile")
                .indexOf(draft.mode)); zoom.setProgress(Math.round((draft.zoom - .5f) / .05f));
        x.setProgress(Math.round(draft.x)); y.setProgress(Math.round(draft.y));
        save.setText(working ? "正在处理…" : "保存背景"); renderPreview();
    }

    private void renderPreview() {
        // Dialog-built views may already be gone after dismissal, so nothing is drawn then.
        if (preview == null || draft == null) return;
        // The preview tiles at ui.dp(180), half the screen's ui.dp(360), to suit the smaller
        // preview.
        preview.setBackground(new Background(draft, previewBitmap, ui.dp(180)));
        zoomValue.setText("图片缩放  " + Math.round(draft.zoom * 100) + "%");
        xValue.setText("水平位置  " + Math.round(draft.x) + "%");
        yValue.setText("垂直位置  " + Math.round(draft.y) + "%");
    }

    private void pick(long expectedEdit) {
        // Ignored while a task runs or when the edit is no longer the open one.
        if (!editing(expectedEdit) || working) return;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try { activity.startActivityForResult(picker, PICK); }
        catch (ActivityNotFoundException missing) { message("系统图片选择器暂不可用，请稍后重试"); }
    }

    /**
     * Returns true for any PICK result, even one that is ignored, so the caller stops dispatching
     * it.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK) return false;
        // The request code carries no edit number, so the current one is used and checked against
        // the open dialog.
        long expectedEdit = editGeneration;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                && editing(expectedEdit)) {
            // Only content URIs are read; other schemes get a message and no work.
            Uri uri = data.getData(); if (!"content".equals(uri.getScheme())) {
                message("请选择系统相册中的图片"); return true; }
            working = true; render(); message("正在准备图片…");
            execute(() -> {
                try {
                    // Original bytes are read, then decoded only for the preview.
                    byte[] accepted = prepare(activity, uri);
                    Preferences imagePreferences = new Preferences(); imagePreferences.source = "image";
                    Bitmap decoded = decode(imagePreferences, accepted);
                    activity.runOnUiThread(() -> {
                        if (!editing(expectedEdit)) return;
                        draftImage = accepted; previewBitmap = decoded; draft.source = "image";
                        // A new image resets zoom and position to 1 and centred but keeps the
                        // mode.
                        draft.zoom = 1f; draft.x = draft.y = 50f; working = false; render();
                        message(decoded == null ? "此设备暂无法预览；保存时仍会保留图片原件。" :
                                "原件保留；可调整显示方式、缩放和位置，保存后应用到整个界面。");
                    });
                } catch (Exception failure) {
                    activity.runOnUiThread(() -> { if (editing(expectedEdit)) {
                        // IOException messages from prepare or copyOriginal are shown as they are;
                        // other failures, such as the ArithmeticException from an oversized
                        // stream, get a generic message.
                        working = false; render(); message(failure instanceof IOException ? failure.getMessage()
                                : "图片无法处理，请重新选择"); } });
                }
            }, () -> { working = false; render(); message("本机正在处理其他操作，请稍后重试"); });
        }
        return true;
    }

    private void save(long expectedEdit) {
        if (!editing(expectedEdit) || working) return;
        // An image source can't be saved without bytes.
        if (draft.source.equals("image") && draftImage == null) {
            message("请先上传背景图片"); return;
        }
        working = true; render(); message("正在保存背景…");
        // The draft, bytes, account and generation are captured now, so later edits don't change
        // what gets written or checked.
        Preferences value = draft.copy(); byte[] replacement = draftImage;
        String owner = account; long expectedGeneration = generation;
        execute(() -> {
            try {
                // Decoding comes before writing so the screen bitmap is ready on success; the
                // check after it skips the write if the account changed meanwhile.
                Bitmap saved = decode(value, replacement);
                if (!active(owner, expectedGeneration)) return;
                write(owner, value, replacement);
                activity.runOnUiThread(() -> {
                    if (!active(owner, expectedGeneration)) return;
                    // The applied state changes only after the write succeeded, and it is applied
                    // even if the dialog has since closed.
                    current = value; image = replacement; screenBitmap = saved; apply();
                    // The dialog is updated only when this same edit is still showing.
                    if (editing(expectedEdit)) { working = false; render(); message(value.source.equals("image") && saved == null ?
                            "图片原件已保存，此设备暂无法解码背景。" : "背景原件与设置已保存，重新打开软件后仍会保留。"); }
                });
            } catch (Exception ignored) { activity.runOnUiThread(() -> { if (editing(expectedEdit)) {
                working = false; render(); message("背景未能保存，请检查本机空间后重试。"); } }); }
        }, () -> { working = false; render(); message("本机正在处理其他操作，请稍后重试"); });
    }

    private void remove(long expectedEdit) {
        if (!editing(expectedEdit) || working) return;
        // Resetting the draft and clearing the bytes means save writes defaults with no "image"
        // key.
        draft = new Preferences(); draftImage = null; previewBitmap = null; save(expectedEdit);
    }

    void leave() {
        // The explicit bump invalidates pending dialog tasks even when no dialog exists.
        if (dialog != null) dialog.dismiss(); editGeneration++; preview = null; previewBitmap = null;
        draftImage = null; controls.clear();
    }

    void close() {
        // closed makes active and editing false and accountChanged return early; bumping
        // generation drops loads and saves still running, and the screen background is cleared.
        leave(); closed = true; generation++; image = null; screenBitmap = null; ui.interfaceBackground(null, false);
    }

    /**
     * Copies the stream unchanged; Math.addExact fails once the total size
     * would overflow an int.
     */
    private static void copyOriginal(InputStream input, ByteArrayOutputStream output)
            throws IOException {
        // Serves both read and prepare; the ArithmeticException from addExact is not an
        // IOException, so prepare's callers treat it as a generic failure.
        byte[] buffer = new byte[32768];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The overflow check runs before the write, so the buffer never grows past the int
            // limit.
            Math.addExact(output.size(), read); output.write(buffer, 0, read);
        }
    }

    /** Preserve the accepted image's original bytes; do not transcode or rotate. */
    private static byte[] prepare(Activity activity, Uri uri) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // ContentResolver.openInputStream may return null, which is reported as unreadable.
            if (input == null) throw new IOException("图片无法读取");
            copyOriginal(input, output);
            // An empty stream is rejected, so every accepted image has at least one byte.
            if (output.size() == 0) throw new IOException("图片为空");
            return output.toByteArray();
        }
    }

}
