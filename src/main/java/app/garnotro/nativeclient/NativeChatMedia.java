/*
 * Turns chat message bodies that carry a media marker into small preview bitmaps on image views.
 * bind first checks an in-memory bitmap cache keyed by user id, epoch and upload id. On a miss it
 * waits 250 ms and then hands a Job to a single worker thread. load fetches upload metadata,
 * streams the content in 64 KiB ranges, and decodes either a scaled image or a first video frame.
 * Every network wait and range read re-checks valid, so a detached view, close, or a change of
 * user or epoch stops the work. Results return to the main thread and are shown only if the view's
 * tag still holds the job's key.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Bounded media preview pipeline.  Requests are serialized, cancelled when the
 * view detaches or the user/epoch changes, cached by user/epoch/upload identity,
 * and can never satisfy another account's tag.
 */
final class NativeChatMedia implements AutoCloseable {
    /**
     * Group 1 is the upload id, 8 to 100 letters, digits, underscores or hyphens. Group 2 is the
     * rest of the body, treated as the file name; DOTALL lets that name span line breaks.
     */
    private static final Pattern MEDIA = Pattern.compile("^⟦cf-media:([A-Za-z0-9_-]{8,100})⟧\\s*(.*)$", Pattern.DOTALL);
    private final Activity activity;
    private final NativeApiClient api;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with an eight-slot queue and AbortPolicy: once one load runs and eight wait,
     * execute throws RejectedExecutionException, which bind turns into a tap hint.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Capacity is counted in bytes through getAllocationByteCount, so about 8 MiB of bitmaps stay
     * cached; a 640 by 360 bitmap at four bytes per pixel costs 921,600 bytes, so roughly nine
     * fit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * Holds jobs accepted for the worker and not yet finished; bind caps it at nine and close
     * cancels everything in it. The main thread adds to it while the worker removes from it, hence
     * the concurrent set.
     */
    private final Set<Job> jobs = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean closed;

    NativeChatMedia(Activity activity, NativeApiClient api) { this.activity = activity; this.api = api; }

    /**
     * Returns the upload id and a kind for a marker body, or null for anything else, including a
     * null body. The kind comes from the lowercased name's extension: a name ending in Clip.MOV
     * gives video, and notes.txt gives file.
     */
    static String[] attachment(String body) {
        Matcher m = MEDIA.matcher(body == null ? "" : body);
        if (!m.matches()) return null;
        String name = m.group(2).toLowerCase(Locale.ROOT);
        String kind = name.matches(".*\\.(?:jpe?g|png|gif|webp|hei[cf])$") ? "image"
                : name.matches(".*\\.(?:mp4|mov|webm)$") ? "video"
                : name.matches(".*\\.(?:m4a|mp3|ogg|wav)$") ? "audio" : "file";
        return new String[] {m.group(1), kind};
    }

    /**
     * A job stays valid only while the client is open, the job is not cancelled and its view is
     * attached. The current user and epoch must also still match those captured in bind; a missing
     * user fails the check.
     */
    private boolean valid(Job job) {
        JSONObject user = api.user();
        return !closed && !job.cancelled && job.attached && job.epoch == api.epoch()
                && user != null && job.owner.equals(user.optString("id"));
    }

    /**
     * Publishes the future before checking valid, so a concurrent cancel either sees the future
     * and cancels it, or sets cancelled first and this check fails. get rethrows cancellation or
     * failure as an exception.
     */
    private JSONObject await(Job job, CompletableFuture<JSONObject> future) throws Exception {
        job.request = future;
        try {
            if (!valid(job)) { future.cancel(true); throw new IOException("Preview cancelled"); }
            return future.get();
        } finally { job.request = null; }
    }
    /**
     * Called from the detach listener and from close, possibly while the worker is blocked in get;
     * cancelling the stored future unblocks it.
     */
    private void cancel(Job job) { job.cancelled = true; CompletableFuture<JSONObject> future = job.request; if (future != null) future.cancel(true); }

    void bind(JSONObject message, ImageView image, TextView status) {
        String[] media = attachment(message.optString("body"));
        JSONObject user = api.user();
        if (media == null || user == null) return;
        // For user u1 in epoch 3 and upload abcdefgh the key is u1:3:abcdefgh. The same key
        // becomes the view tag, so binding the view to another message overwrites it and stale
        // results are dropped.
        String key = user.optString("id") + ":" + api.epoch() + ":" + media[0];
        image.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) { image.setImageBitmap(cached); status.setText(""); status.setVisibility(View.GONE); return; }
        Job job = new Job();
        job.key = key; job.id = media[0]; job.owner = user.optString("id"); job.epoch = api.epoch();
        job.image = new WeakReference<>(image); job.status = new WeakReference<>(status);
        // A recycled view drops the previous message's picture and shows its status again.
        image.setImageDrawable(null); status.setVisibility(View.VISIBLE);
        // Video gets its own status text; every other kind, audio and file included, gets the
        // image text.
        status.setText(media[1].equals("video") ? "正在读取视频预览…" : "正在读取图片…");
        image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { job.attached = true; }
            // Detaching cancels the job and unregisters this listener, so each listener cancels at
            // most once.
            @Override public void onViewDetachedFromWindow(View v) { job.attached = false; cancel(job); v.removeOnAttachStateChangeListener(this); }
        });
        main.postDelayed(() -> {
            // After the delay, a closed client, a detached view, or a tag now bound to another
            // message abandons this job without touching the view.
            if (closed || !image.isAttachedToWindow() || !key.equals(image.getTag())) return;
            // The view is already attached here, and the listener only reports a later attach, so
            // the flag is set directly.
            job.attached = true;
            // Nine matches the worker's capacity: one running load plus eight queued.
            if (jobs.size() >= 9) { status.setText("点击查看"); return; }
            jobs.add(job);
            // If the pool still rejects the task, the job is taken back out so it does not hold
            // one of the nine slots.
            try { worker.execute(() -> load(job, media[1])); }
            catch (RejectedExecutionException ignored) { jobs.remove(job); status.setText("点击查看"); }
        }, 250L);
    }

    /**
     * Runs on the worker thread. Any exception or OutOfMemoryError ends in the catch, which posts
     * a fallback hint. finally deletes the temporary file and frees the job's slot.
     */
    private void load(Job job, String mediaType) {
        File temporary = null; Bitmap result = null;
        try {
            JSONObject metadata = await(job, api.get("/api/plugins/media/uploads/" + job.id, job.epoch));
            long size = metadata.optLong("size");
            String mime = metadata.optString("mime");
            // Only uploads with a positive size and an image or video type go on; audio and other
            // files fail here and get the fallback hint.
            if (size < 1 || !(mime.startsWith("image/") || mime.startsWith("video/")))
                throw new IOException("Preview type");
            String representation = "original";
            JSONObject compat = metadata.optJSONObject("compatibility");
            if (mime.startsWith("image/")) {
                // A ready compatibility record with a preview switches to the compatible
                // representation. Its playback metadata then supplies the size and hash used
                // below.
                if (compat != null && "ready".equals(compat.optString("state")) && compat.optBoolean("preview")) {
                    metadata = await(job, api.get("/api/plugins/media/uploads/" + job.id + "/playback?representation=compatible", job.epoch));
                    size = metadata.optLong("size"); representation = "compatible";
                }
                if (size < 1) throw new IOException("Preview metadata");
                String expected = metadata.optString("hash");
                String path = "/api/plugins/media/uploads/" + job.id + "/content?representation=" + representation;
                try (Ranges data = new Ranges(job, path, size)) {
                    // The expected hash must be 64 lowercase hex characters, the same form the
                    // digest is formatted in below.
                    if (!expected.matches("[a-f0-9]{64}")) throw new IOException("Image integrity metadata");
                    File dir = new File(activity.getCacheDir(), "native-chat-previews");
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Preview cache unavailable");
                    // A random name keeps concurrent or leftover preview files from colliding.
                    temporary = new File(dir, UUID.randomUUID() + ".image");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long offset = 0L;
                    try (FileOutputStream output = new FileOutputStream(temporary)) {
                        byte[] chunk = new byte[64 * 1024];
                        while (offset < size) {
                            // The int cast stays in range because the length is capped at the 64
                            // KiB buffer. A short read just loops again; zero or end of data
                            // throws EOFException.
                            int read = data.readAt(offset, chunk, 0, (int) Math.min(chunk.length, size - offset));
                            if (read <= 0) throw new EOFException(); output.write(chunk, 0, read); digest.update(chunk, 0, read);
                            offset += read;
                        }
                        // Forces the written bytes to storage before the file is reopened for
                        // decoding.
                        output.getFD().sync();
                    }
                    StringBuilder actual = new StringBuilder();
                    // Writes each digest byte as two lowercase hex digits; masking with 0xff makes
                    // a negative byte print as ff instead of a sign-extended value.
                    for (byte item : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                    if (!expected.equals(actual.toString())) throw new IOException("Image integrity mismatch");
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(temporary.getAbsolutePath(), bounds);
                    // A bounds-only decode that cannot read an image header leaves width and
                    // height below 1, so a non-image is rejected even when its hash matched.
                    if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Image dimensions unavailable");
                    int sample = 1;
                    while (bounds.outWidth / sample > 720 || bounds.outHeight / sample > 1280) sample *= 2;
                    if (Build.VERSION.SDK_INT >= 28) {
                        int target = sample;
                        result = ImageDecoder.decodeBitmap(ImageDecoder.createSource(temporary), (decoder, info, source) -> {
                            // Uses the same power-of-two sample size; ALLOCATOR_SOFTWARE asks for
                            // a software bitmap rather than a hardware one.
                            decoder.setTargetSampleSize(target); decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        });
                    } else {
                        bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
                        result = BitmapFactory.decodeFile(temporary.getAbsolutePath(), bounds);
                    }
                }
                // Deleted as soon as decoding finishes; setting it to null keeps finally from
                // deleting it again.
                if (temporary != null) { temporary.delete(); temporary = null; }
            } else {
                if (size < 1) throw new IOException("Preview metadata");
                String path = "/api/plugins/media/uploads/" + job.id + "/content?representation=" + representation;
                // release() exists on every API level; the retriever's close() only from API 29.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Resources close in reverse order, so the retriever is released before the range
                // chunks are cleared.
                try (Ranges data = new Ranges(job, path, size); AutoCloseable released = retriever::release) {
                    retriever.setDataSource(data);
                    // From API 27 the retriever itself scales the frame to fit 640 by 360; older
                    // levels scale by hand below.
                    if (Build.VERSION.SDK_INT >= 27) result = retriever.getScaledFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 640, 360);
                    else {
                        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        // Both dimensions must be present and positive. A non-numeric value throws
                        // NumberFormatException, which also lands in the catch.
                        if (width == null || height == null || Integer.parseInt(width) < 1 || Integer.parseInt(height) < 1)
                            throw new IOException("Video dimensions unavailable");
                        Bitmap frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null) {
                            // A 1280 by 720 frame gets scale 0.5 and becomes 640 by 360. The cap
                            // at 1 means small frames are never enlarged.
                            double scale = Math.min(1d, Math.min(640d / frame.getWidth(), 360d / frame.getHeight()));
                            Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)),
                                    Math.max(1, (int) (frame.getHeight() * scale)), true);
                            // createScaledBitmap can return the same bitmap when the size does not
                            // change, so only a distinct source is recycled.
                            if (scaled != frame) frame.recycle();
                            result = scaled;
                        }
                    }
                }
            }
            // Checked again after the slow decode, so a job cancelled meanwhile never puts its
            // bitmap in the cache.
            if (result == null || !valid(job)) throw new IOException("Preview unavailable");
            cache.put(job.key, result); Bitmap ready = result;
            main.post(() -> {
                ImageView image = job.image.get(); TextView status = job.status.get();
                // On the main thread the job must still be valid and the view must still carry
                // this key; if the weakly held view was collected, nothing is shown.
                if (valid(job) && image != null && job.key.equals(image.getTag())) {
                    image.setImageBitmap(ready); if (status != null) status.setVisibility(View.GONE);
                }
            });
        } catch (Exception | OutOfMemoryError ignored) {
            // Any failure falls back to a tap-to-open hint; the temporary file is removed below.
            main.post(() -> { ImageView image = job.image.get(); TextView status = job.status.get();
                // The hint replaces the status text only on a view still bound to this job's key.
                if (!closed && image != null && job.key.equals(image.getTag()) && status != null)
                    status.setText("预览未打开，点击查看"); });
        } finally { if (temporary != null) temporary.delete(); jobs.remove(job); }
    }

    /**
     * Sets closed first so every later valid check fails. It then cancels in-flight requests,
     * interrupts the worker, drops cached bitmaps, and removes this handler's pending delayed
     * binds and result posts.
     */
    @Override public void close() {
        closed = true; for (Job job : jobs) cancel(job); jobs.clear();
        worker.shutdownNow(); cache.evictAll(); main.removeCallbacksAndMessages(null);
    }

    /**
     * Per-bind state shared by the main and worker threads. The views are held weakly, so a queued
     * job does not keep a recycled row alive.
     */
    private static final class Job {
        String key, id, owner; long epoch; volatile boolean cancelled, attached;
        WeakReference<ImageView> image; WeakReference<TextView> status;
        volatile CompletableFuture<JSONObject> request;
    }

    /**
     * Serves the upload as a random-access MediaDataSource built on 64 KiB aligned range requests.
     * It is used for the sequential image copy and for the retriever's reads.
     */
    private final class Ranges extends MediaDataSource {
        private final Job job;
        private final String path;
        private final long size;
        /**
         * An access-ordered map that evicts beyond four entries, so at most 256 KiB of the most
         * recently used chunks stay in memory.
         */
        private final LinkedHashMap<Long, byte[]> chunks = new LinkedHashMap<Long, byte[]>(5, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) { return size() > 4; }
        };
        Ranges(Job job, String path, long size) { this.job = job; this.path = path; this.size = size; }
        /**
         * Synchronized, so the access-ordered chunk map stays consistent if reads come from more
         * than one thread.
         */
        @Override public synchronized int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
            if (position < 0 || offset < 0 || length < 0 || offset > buffer.length - length) throw new IOException("Preview range");
            // A zero-length read returns 0; a position at or past size reports end of data with
            // -1.
            if (length == 0) return 0; if (position >= size) return -1;
            if (!valid(job)) throw new IOException("Preview cancelled");
            // Rounds down to a chunk boundary. Position 150000 maps to the chunk at 131072, 18928
            // bytes in, so at most 46608 bytes are copied from that chunk.
            long chunkStart = (position / (64L * 1024L)) * (64L * 1024L);
            byte[] chunk = chunks.get(chunkStart);
            if (chunk == null) {
                // The last chunk is shorter: with a size of 200000, the chunk at 196608 asks for
                // 3392 bytes.
                int desired = (int) Math.min(64L * 1024L, size - chunkStart);
                try {
                    chunk = Base64.decode(await(job, api.readMediaRange(path, chunkStart, desired, size, job.epoch)).getString("data"), Base64.NO_WRAP);
                    // A reply of the wrong length is rejected rather than cached, which keeps
                    // offsets inside each chunk exact.
                    if (chunk.length != desired) throw new IOException("Preview range incomplete");
                    chunks.put(chunkStart, chunk);
                } catch (Exception cause) { throw new IOException("Preview range unavailable", cause); }
            }
            int inside = (int) (position - chunkStart); int read = Math.min(length, chunk.length - inside);
            System.arraycopy(chunk, inside, buffer, offset, read); return read;
        }
        @Override public long getSize() { return size; }
        /**
         * Only drops cached chunks; outstanding requests are cancelled through the job, not here.
         */
        @Override public void close() { chunks.clear(); }
    }
}
