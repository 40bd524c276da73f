/*
 * Checks a fixed metadata endpoint for a newer build, downloads the announced APK into the cache
 * and checks its size, SHA-256, package name, version and signing certificate against both the
 * metadata and the installed app, then hands it to the system installer through a content URI.
 * Network and file work runs on a single worker thread, and results return through ui(), which
 * drops them once the updater is closed or the activity is finishing. The active flag lets only
 * one check, download or re-verification run at a time, and the minimum-version floor is persisted
 * in shared preferences and reported through requirement. Optional prompts are gated by
 * mayPresentOptional and re-driven by presentationChanged(). The host must forward activity
 * results to result() and call close() when done.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeUpdater {
    /**
     * Request codes passed to startActivityForResult; result() acts only on these two.
     */
    static final int SOURCES = 6201;
    static final int INSTALL = 6202;
    /**
     * Name of the preferences file that stores the persisted minimum-version floor under
     * KEY_MINIMUM.
     */
    private static final String STATE = "native-update-v1";
    private static final String KEY_MINIMUM = "minimum";
    private static final String METADATA_URL = "https://updates.example/android/wechat/update.json";
    private static final long CURRENT_VERSION = BuildConfig.VERSION_CODE;

    private final Activity activity;
    private final Consumer<Boolean> requirement;
    private final BooleanSupplier mayPresentOptional;
    /**
     * One thread with a queue of four; under AbortPolicy, execute throws
     * RejectedExecutionException when the queue is full or after shutdownNow.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Set by compareAndSet on the UI thread before a job is queued and cleared on the worker, so a
     * second check, download or install started meanwhile returns early.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    private final Handler presentationHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks in presentationChanged() and close() can withdraw
     * the previously posted presentation.
     */
    private final Runnable presentPending = this::presentPendingOptional;
    /**
     * Published so cancel() on the UI thread can disconnect the request the worker is blocked
     * reading.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    private volatile boolean closed;
    /**
     * The verified candidate file and a copy of the metadata it passed; install() and
     * promptInstall() need both to be non-null.
     */
    private File ready;
    private JSONObject verified;
    private boolean installing;
    /**
     * versionCode the user declined; an automatic check does not prompt again for exactly this
     * version, while a manual check still does. It starts at 0.
     */
    private long dismissedOptionalVersion;
    private JSONObject pendingOptional;
    private AlertDialog optionalDialog;
    private ProgressDialog optionalProgress;
    /**
     * Set when a verified optional install was ready while prompts were not allowed;
     * presentPendingOptional() consumes it.
     */
    private boolean deferredInstall;

    NativeUpdater(Activity activity, Consumer<Boolean> requirement) {
        this(activity, requirement, () -> true);
    }

    NativeUpdater(
            Activity activity,
            Consumer<Boolean> requirement,
            BooleanSupplier mayPresentOptional) {
        this.activity = activity;
        this.requirement = requirement;
        this.mayPresentOptional = mayPresentOptional;
        // Reads the stored floor off the main thread and reports it on the UI thread, so the host
        // learns whether this build is below the last accepted minimum before any network check
        // finishes.
        worker.execute(() -> {
            long floor = activity.getSharedPreferences(STATE, Activity.MODE_PRIVATE)
                    .getLong(KEY_MINIMUM, 0L);
            ui(() -> requirement.accept(required(floor)));
        });
    }

    /**
     * Failed checks become IOExceptions whose text safe() passes to the user and failure()
     * classifies by substring.
     */
    static void need(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }

    private HttpURLConnection open(String value) throws Exception {
        need(NativeOriginPolicy.same(
                value, METADATA_URL), "更新源不符合配置");
        HttpURLConnection link = (HttpURLConnection) new URL(value).openConnection();
        link.setConnectTimeout(10_000);
        link.setReadTimeout(30_000);
        // With redirects off, a 3xx reply yields a non-200 code, which the callers reject instead
        // of leaving the checked origin.
        link.setInstanceFollowRedirects(false);
        link.setRequestProperty("Accept",
                "application/json,application/vnd.android.package-archive");
        // Stored before any request is sent, so cancel() can already abort the connect or the
        // read.
        connection = link;
        return link;
    }

    private JSONObject metadata() throws Exception {
        HttpURLConnection link = open(METADATA_URL);
        try {
            need(link.getResponseCode() == HttpURLConnection.HTTP_OK, "更新服务尚未开通或暂时不可用");
            try (InputStream input = link.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] data = new byte[4096];
                int read;
                while ((read = input.read(data)) != -1) {
                    // Keeps the buffered body at most Integer.MAX_VALUE - 8 bytes, so the
                    // ByteArrayOutputStream never has to grow beyond array limits.
                    need((long) output.size() + read <= Integer.MAX_VALUE - 8L,
                            "更新信息超出当前运行时可表示范围");
                    output.write(data, 0, read);
                }
                // A body that is not JSON, or a missing key read through getString, raises
                // JSONException, which failure() treats as a security failure.
                JSONObject value = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                need(value.optInt("schemaVersion") == 1
                                && value.getString("applicationId").equals("app.garnotro.wechat")
                                && value.getString("variant").equals("wechat"),
                        "更新包身份不匹配");
                need(value.getLong("versionCode") > 0
                                && value.getString("versionName").matches("[0-9A-Za-z.-]+"),
                        "更新版本无效");
                // Hash fields must be exactly 64 lowercase hex characters, the same form hex()
                // produces, so the later string comparisons are exact.
                need(value.getLong("bytes") > 0
                                && value.getString("sha256").matches("[0-9a-f]{64}")
                                && value.getString("certificateSha256").matches("[0-9a-f]{64}")
                                && NativeOriginPolicy.apk(value.getString("apkUrl")),
                        "更新包校验信息不完整");
                // The floor may be absent (treated as 0) but must lie between 0 and the offered
                // versionCode; for example minimum 12 with versionCode 11 is rejected.
                long minimum = value.optLong("minimumVersionCode", 0L);
                need(minimum >= 0 && minimum <= value.getLong("versionCode"), "最低版本配置无效");
                return value;
            }
        } finally {
            // Runs on success and on failure, so a finished request never stays reachable through
            // connection.
            link.disconnect();
            connection = null;
        }
    }

    void check() {
        check(false);
    }

    void checkAutomatic() {
        check(true);
    }

    private void check(boolean automatic) {
        // Refused while closed, while the system installer is open, or while another job holds
        // active; cancelled is reset so an earlier cancel does not abort this check.
        if (closed || installing || !active.compareAndSet(false, true)) return;
        cancelled = false;
        worker.execute(() -> {
            boolean completed = false;
            // Read before the network call so the failure path can still report the requirement
            // from the floor stored earlier.
            long previousFloor = activity.getSharedPreferences(STATE, Activity.MODE_PRIVATE)
                    .getLong(KEY_MINIMUM, 0L);
            try {
                JSONObject value = metadata();
                long newFloor = value.optLong("minimumVersionCode", 0L);
                // Any exception from acceptFloor goes to the catch block, which leaves the stored
                // floor unchanged.
                NativeUpdatePolicy.acceptFloor(
                        previousFloor, newFloor, value.getLong("versionCode"));
                // commit writes synchronously and returns false on failure, which is turned into
                // an error so an unsaved floor is never reported as accepted.
                if (!activity.getSharedPreferences(STATE, Activity.MODE_PRIVATE).edit()
                        .putLong(KEY_MINIMUM, newFloor).commit()) {
                    throw new IOException("更新状态保存失败");
                }
                // active is cleared before posting to the UI thread, so a download started from
                // the resulting dialog can take the flag.
                completed = true;
                active.set(false);
                ui(() -> showUpdateResult(value, automatic));
            } catch (Exception error) {
                active.set(false);
                ui(() -> {
                    // On failure the requirement is re-reported from the stored floor, and an
                    // error dialog appears only for manual checks, and then only when the app is
                    // blocked or prompts are allowed.
                    requirement.accept(required(previousFloor));
                    if (!automatic && (required(previousFloor) || mayPresentOptional.getAsBoolean())) {
                        failure("更新检查未完成：", error);
                    }
                });
            } finally {
                // Also clears active if an Error rather than an Exception escapes the try block.
                if (!completed) active.set(false);
            }
        });
    }

    private boolean required(JSONObject value) {
        return required(value.optLong("minimumVersionCode", 0L));
    }

    private boolean required(long minimum) {
        return NativeUpdatePolicy.required(minimum, CURRENT_VERSION);
    }

    private void showUpdateResult(JSONObject value, boolean automatic) {
        // Three cases: a forced update shows a blocking dialog at once; an offer no newer than
        // this build clears any pending prompt; a newer optional build is queued for
        // presentPendingOptional(). For example, with no force and dismissedOptionalVersion 12, an
        // automatic check offering 12 does nothing, while a manual one queues it again.
        boolean forced = required(value);
        requirement.accept(forced);
        long remote = value.optLong("versionCode");
        if (forced) {
            pendingOptional = null;
            closeOptionalDialog();
            updateDialog(value, true).show();
        } else if (remote <= CURRENT_VERSION) {
            pendingOptional = null;
            closeOptionalDialog();
            if (!automatic && mayPresentOptional.getAsBoolean()) message("当前版本无需更新");
        } else if (!automatic || remote != dismissedOptionalVersion) {
            // A pending offer with a different version or hash closes its open dialog so it is
            // rebuilt from the new data; an identical offer keeps the dialog that is already
            // showing.
            JSONObject existing = pendingOptional;
            if (existing != null && (existing.optLong("versionCode") != remote
                    || !existing.optString("sha256").equals(value.optString("sha256")))) {
                closeOptionalDialog();
            }
            pendingOptional = value;
            presentationChanged();
        }
    }

    private AlertDialog.Builder updateDialog(JSONObject value, boolean forced) {
        return NativeDialogs.builder(activity, null).setTitle(forced ? "此版本需要更新" : "发现新版本")
                .setMessage("版本 " + NativeUpdatePolicy.publicVersion(value.optString("versionName"))
                        + "。覆盖安装保留应用数据，下载完成后会核对包身份与签名。")
                .setPositiveButton("下载更新", (dialog, which) -> {
                    // If prompts became disallowed while an optional dialog was open, the tap only
                    // reschedules presentation and keeps the offer pending.
                    if (!forced && !mayPresentOptional.getAsBoolean()) {
                        presentationChanged();
                    } else {
                        // Cleared before downloading so presentPendingOptional() does not rebuild
                        // this same prompt afterwards.
                        pendingOptional = null;
                        optionalDialog = null;
                        download(value);
                    }
                })
                .setNegativeButton(forced ? "退出应用" : "稍后", (dialog, which) -> {
                    // The forced dialog offers no way to continue except downloading or finishing
                    // the activity.
                    if (forced) activity.finish();
                    else dismissOptional(value);
                });
    }

    private void dismissOptional(JSONObject value) {
        // Records the declined version for automatic checks and forgets the offer without closing
        // anything, since the dialog is already going away.
        dismissedOptionalVersion = value.optLong("versionCode");
        pendingOptional = null;
        optionalDialog = null;
    }

    private void closeOptionalDialog() {
        if (optionalDialog == null) return;
        optionalDialog.dismiss();
        optionalDialog = null;
    }

    void presentationChanged() {
        // Called by the host whenever mayPresentOptional may have changed; while prompts are
        // disallowed the progress dialog is hidden rather than dismissed, so it can be shown again
        // later.
        if (closed) return;
        // Optional prompts are shown shortly after presentation settles and withdrawn while it may not present.
        presentationHandler.removeCallbacks(presentPending);
        if (!mayPresentOptional.getAsBoolean()) {
            closeOptionalDialog();
            if (optionalProgress != null) optionalProgress.hide();
            return;
        }
        // Each call removes the previous posting first, so calls within 120 ms collapse into one
        // presentation.
        presentationHandler.postDelayed(presentPending, 120L);
    }

    private void presentPendingOptional() {
        if (closed || activity.isFinishing() || !mayPresentOptional.getAsBoolean()) return;
        // Order of precedence: a running optional download's progress, then a deferred install
        // prompt, then a pending offer.
        if (optionalProgress != null) {
            if (!optionalProgress.isShowing()) optionalProgress.show();
            return;
        }
        if (deferredInstall) {
            deferredInstall = false;
            promptInstall();
            return;
        }
        // No offer is shown while a job holds active or the installer is open; the next
        // presentationChanged() retries.
        if (pendingOptional == null || optionalDialog != null || active.get() || installing) return;
        JSONObject value = pendingOptional;
        optionalDialog = updateDialog(value, false)
                .setOnCancelListener(dialog -> dismissOptional(value)).create();
        optionalDialog.show();
    }

    private void download(JSONObject value) {
        if (closed || !active.compareAndSet(false, true)) return;
        cancelled = false;
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("正在下载并验证更新…");
        progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", (dialog, which) -> cancel());
        // A forced download's progress is always shown and is not tracked in optionalProgress, so
        // presentationChanged() never hides it.
        boolean forced = required(value);
        if (!forced) optionalProgress = progress;
        if (forced || mayPresentOptional.getAsBoolean()) progress.show();
        worker.execute(() -> {
            boolean completed = false;
            File directory = null;
            File partial = null;
            try {
                directory = new File(activity.getCacheDir(), "native-updates");
                // mkdir creates only the final directory level under the cache directory.
                if (!directory.isDirectory()) need(directory.mkdir(), "无法准备更新目录");
                need(directory.getUsableSpace() >= value.getLong("bytes"), "空间不足，无法安全准备更新");
                partial = new File(directory, "candidate.partial");
                File destination = new File(directory, "candidate.apk");
                HttpURLConnection link = open(value.getString("apkUrl"));
                try {
                    need(link.getResponseCode() == HttpURLConnection.HTTP_OK, "下载失败");
                    long length = link.getContentLengthLong();
                    // An unknown length (-1) is allowed; otherwise the header must equal the
                    // declared byte count exactly.
                    need(length == -1 || length == value.getLong("bytes"), "更新包长度不匹配");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long copied = 0;
                    try (InputStream input = link.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        byte[] data = new byte[65536];
                        int read;
                        while ((read = input.read(data)) != -1) {
                            // Checked once per chunk; cancel() also disconnects, which makes read
                            // throw, and both routes end in the catch block.
                            need(!cancelled && !closed, "更新已取消");
                            copied += read;
                            // Aborts as soon as the stream passes the declared size instead of
                            // downloading the whole excess.
                            need(copied <= value.getLong("bytes"), "更新包超过声明长度");
                            need(directory.getUsableSpace() >= read, "设备空间不足，请释放空间后重试");
                            digest.update(data, 0, read);
                            output.write(data, 0, read);
                        }
                        // Flushes the written bytes to storage before they are hashed as a package
                        // and renamed.
                        output.getFD().sync();
                    }
                    need(copied == value.getLong("bytes")
                            && hex(digest.digest()).equals(value.getString("sha256")),
                            "更新包完整性校验失败");
                    // The partial file is verified before the move, so candidate.apk is replaced
                    // only by a file that passed every check.
                    verifyPackage(partial, value);
                    need(!cancelled && !closed, "更新已取消");
                    // Both files share one directory, which the atomic rename requires;
                    // REPLACE_EXISTING overwrites an earlier candidate.
                    Files.move(partial.toPath(), destination.toPath(),
                            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    ready = destination;
                    // Keeps a separate copy of the metadata this file was verified against, for
                    // the re-check in install().
                    verified = new JSONObject(value.toString());
                    completed = true;
                    active.set(false);
                    ui(() -> {
                        finishProgress(progress);
                        promptInstall();
                    });
                } finally {
                    link.disconnect();
                    connection = null;
                }
            } catch (Exception error) {
                // Only the partial file is removed on failure; a candidate.apk from an earlier
                // download stays in place.
                if (partial != null) partial.delete();
                active.set(false);
                ui(() -> {
                    finishProgress(progress);
                    // Feedback appears only when the update is forced or prompts are allowed;
                    // presentationChanged() then lets a pending offer come back.
                    if (required(value) || mayPresentOptional.getAsBoolean()) {
                        if (cancelled) message("更新已取消，当前应用与数据已保留。");
                        else failure("更新未安装：", error);
                    }
                    presentationChanged();
                });
            } finally {
                if (!completed) active.set(false);
            }
        });
    }

    private void finishProgress(ProgressDialog progress) {
        if (optionalProgress == progress) optionalProgress = null;
        progress.dismiss();
    }

    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff".
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    @SuppressWarnings("deprecation")
    private void verifyPackage(File file, JSONObject value) throws Exception {
        int flags = PackageManager.GET_SIGNATURES;
        // From API 28 the signing-certificate data is requested as well as the legacy signatures.
        if (Build.VERSION.SDK_INT >= 28) flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        PackageManager packages = activity.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), flags);
        // getPackageArchiveInfo returns null for a file it cannot parse, which fails this check.
        need(archive != null && archive.packageName.equals(installed.packageName), "安装包应用身份不一致");
        long archiveVersion = Build.VERSION.SDK_INT >= 28
                ? archive.getLongVersionCode() : archive.versionCode;
        // The archive's version must match the metadata and pass installable() against the running
        // build and the stored floor.
        need(archiveVersion == value.getLong("versionCode")
                        && NativeUpdatePolicy.installable(
                                archiveVersion, CURRENT_VERSION,
                                activity.getSharedPreferences(STATE, Activity.MODE_PRIVATE)
                                        .getLong(KEY_MINIMUM, 0L))
                        && value.getString("versionName").equals(archive.versionName),
                        "安装包版本不一致");
        // Uses the APK content signers from signingInfo on API 28 and later when present,
        // otherwise the legacy signatures array.
        Signature[] archiveSignatures = Build.VERSION.SDK_INT >= 28
                && archive.signingInfo != null
                ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= 28
                && installed.signingInfo != null
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Exactly one signer on each side is required, so comparing one fingerprint covers the
        // whole set.
        need(archiveSignatures != null && installedSignatures != null && archiveSignatures.length == 1
                && installedSignatures.length == 1, "安装包签名不可核实");
        // Fingerprints are SHA-256 over the certificate bytes; the archive's must equal both the
        // installed app's and certificateSha256.
        String archiveFingerprint = hex(MessageDigest.getInstance("SHA-256")
                .digest(archiveSignatures[0].toByteArray()));
        String installedFingerprint = hex(MessageDigest.getInstance("SHA-256")
                .digest(installedSignatures[0].toByteArray()));
        need(archiveFingerprint.equals(installedFingerprint)
                        && archiveFingerprint.equals(value.getString("certificateSha256")),
                "安装包签名不匹配");
    }

    /**
     * Re-checks the ready file before prompting again; reached after returning from settings or
     * choosing retry.
     */
    private void install() {
        if (closed || cancelled || ready == null || verified == null
                || !active.compareAndSet(false, true)) {
            return;
        }
        // The fields are copied so the worker checks exactly the file and metadata that were
        // current when it was queued.
        File exactFile = ready;
        JSONObject exactUpdate = verified;
        worker.execute(() -> {
            boolean completed = false;
            try {
                verifyPackage(exactFile, exactUpdate);
                // The size and hash are recomputed because the file may have changed since it was
                // downloaded.
                need(exactFile.length() == exactUpdate.getLong("bytes")
                                && hash(exactFile).equals(exactUpdate.getString("sha256")),
                        "更新文件已变化");
                need(!cancelled && !closed, "更新已取消");
                completed = true;
                active.set(false);
                ui(this::promptInstall);
            } catch (Exception error) {
                active.set(false);
                ui(() -> failure("未能安装更新：", error));
            } finally {
                if (!completed) active.set(false);
            }
        });
    }

    private void promptInstall() {
        if (closed || cancelled || ready == null || verified == null) return;
        // A verified optional update waits until prompts are allowed; a forced one prompts at
        // once.
        if (!required(verified) && !mayPresentOptional.getAsBoolean()) {
            // Shown later, once optional prompts may be presented again.
            deferredInstall = true;
            return;
        }
        try {
            // Without permission to request installs, the user is sent to settings with SOURCES,
            // and result() then calls install(), which verifies the file again.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                NativeDialogs.builder(activity, null).setMessage("请仅为此应用开启安装更新权限，随后返回继续。")
                        .setPositiveButton("打开系统设置", (dialog, which) -> activity.startActivityForResult(
                                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName())), SOURCES))
                        .setNegativeButton("取消", (dialog, which) -> cancel()).show();
                return;
            }
            // Names candidate.apk under the authority formed from the package name plus
            // ".updates"; the read grant lets the installer open it.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/candidate.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set before launching so check() is refused while the installer is open; result()
            // clears it.
            installing = true;
            activity.startActivityForResult(intent, INSTALL);
        } catch (RuntimeException error) {
            installing = false;
            failure("无法打开系统安装器：", error);
        }
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Streams the file in 64 KiB blocks, so large packages are hashed without loading them
        // whole.
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = new byte[65536];
            int read;
            while ((read = input.read(data)) != -1) digest.update(data, 0, read);
        }
        return hex(digest.digest());
    }

    void result(int requestCode) {
        // Other request codes belong to the host and are ignored.
        if (requestCode != SOURCES && requestCode != INSTALL) return;
        installing = false;
        if (requestCode == SOURCES) {
            install();
            return;
        }
        // The installer's return code is not inspected, so the user is always offered a retry or
        // the external download page.
        NativeDialogs.builder(activity, null)
                .setMessage("若系统尚未完成更新，可重试应用内安装，或打开官方下载页。覆盖安装保留账号和草稿，无需卸载。")
                .setPositiveButton("重试安装", (dialog, which) -> install())
                .setNeutralButton("官方下载页", (dialog, which) -> NativeExternalDownload.open(activity))
                .setNegativeButton("稍后", null).show();
    }

    private void cancel() {
        // cancelled stays set until the next check() or download() resets it, so install() and
        // promptInstall() do nothing meanwhile.
        cancelled = true;
        HttpURLConnection link = connection;
        if (link != null) link.disconnect();
    }

    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            // Actions posted before close() or finishing are dropped here instead of touching
            // dialogs on a dead activity.
            if (!closed && !activity.isFinishing()) action.run();
        });
    }

    private void failure(String prefix, Exception error) {
        String message = safe(error);
        // Transport, parse and security exceptions, and messages from the identity, signature,
        // length, version and origin checks, count as security failures, which hides the external
        // download button.
        boolean security = error instanceof SSLException
                || error instanceof JSONException
                || error instanceof SecurityException
                || error instanceof IllegalArgumentException
                || message.contains("身份") || message.contains("签名")
                || message.contains("校验") || message.contains("长度")
                || message.contains("版本") || message.contains("源不符合")
                || message.contains("最低版本") || message.contains("已变化")
                || message.contains("更新信息过长") || message.contains("超过声明");
        AlertDialog.Builder builder = NativeDialogs.builder(activity, null)
                .setTitle("更新未完成")
                .setMessage(prefix + message + "。当前应用与数据已保留，无需卸载。"
                        + (security
                        ? "安全校验未通过，请重试应用内更新或联系管理员。"
                        : "也可在浏览器打开官方下载页，再下载同一正式签名的更新包。"))
                .setPositiveButton("重试应用内更新", (dialog, which) -> check())
                .setNegativeButton("稍后", null);
        if (!security) {
            builder.setNeutralButton("官方下载页",
                    (dialog, which) -> NativeExternalDownload.open(activity));
        }
        builder.show();
    }

    private void message(String value) {
        NativeDialogs.builder(activity, null).setMessage(value).setPositiveButton("知道了", null).show();
    }

    private static String safe(Exception error) {
        // Only IOException messages, which come from need() or the I/O layer, are shown; anything
        // else gets a generic retry text.
        return error instanceof IOException && error.getMessage() != null
                ? error.getMessage() : "请稍后重试";
    }

    void close() {
        // closed is set first so queued UI actions and the worker's per-chunk checks stop;
        // cancel() unblocks the network read and shutdownNow interrupts the worker.
        closed = true;
        presentationHandler.removeCallbacks(presentPending);
        closeOptionalDialog();
        if (optionalProgress != null) finishProgress(optionalProgress);
        cancel();
        worker.shutdownNow();
    }
}
