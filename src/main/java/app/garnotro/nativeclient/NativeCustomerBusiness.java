/*
 * Renders the signed-in user's wallet, fund-password, identity-verification, payout-account,
 * withdrawal, prize-wheel and red-packet pages, reading from a plugin business endpoint and
 * handing each mutation body to the injected commit callback. Every render takes a fresh
 * generation from the UI state and the API epoch, and each asynchronous result is dropped unless
 * current() still matches both values and the same user. Specific error codes open login or
 * fund-password dialogs that rerun the failed step once verification succeeds. Identity photos are
 * copied to app storage, listed in a sealed per-account record, and uploaded in 6000-byte parts
 * that can resume from a server-reported offset. The host must forward activity results to
 * onActivityResult so picked photos reach the identity page.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold mutable page state that UI-thread callbacks and tasks on the disk executor both
 * touch, so work queued on the executor re-checks that state and posts its view changes back with
 * runOnUiThread.
 */
final class NativeCustomerBusiness {
    /**
     * Cash and packet flows derive their endpoint from this value by replacing the trailing
     * "/community/business" segment with "/cash".
     */
    private static final String BASE = "/api/plugins/wallet-redpacket/community/business";
    private final Activity activity;
    private final NativeApiClient api;
    private final NativeUi ui;
    private final NativeUiState state;
    private final ExecutorService disk;
    private final Runnable back;
    /**
     * Receives an endpoint and a request body for each mutation submitted from these pages;
     * fund-password changes and identity material uploads are posted through api directly instead.
     */
    private final BiConsumer<String, JSONObject> commit;
    private final Consumer<String> navigate;
    /**
     * Back action used only by the cash and packet sections; other sections fall back to back.
     */
    private Runnable cashBack;
    /**
     * Shared by the login and fund-password dialogs, so at most one verification dialog is shown
     * at a time.
     */
    private boolean authDialog;
    /**
     * before is the paging cursor that path() appends to every action request; owner is the user
     * id captured when the page opened.
     */
    private String section = "", owner = "", before = "";
    /**
     * Volatile because the identity upload loop on the disk executor reads generation while the UI
     * thread may replace it.
     */
    private volatile long generation, epoch;
    private boolean closed;

    /**
     * Describes one retained identity photo: id is also the stem of its file name, side is "front"
     * or "back", hash is the lowercase hex SHA-256 of the bytes and size is the byte length at
     * copy time.
     */
    private static final class Material {
        final String id;
        final String side;
        final String mime;
        final String hash;
        final File file;
        final long size;

        Material(String id, String side, String mime, String hash, File file, long size) {
            this.id = id;
            this.side = side;
            this.mime = mime;
            this.hash = hash;
            this.file = file;
            this.size = size;
        }
    }

    /**
     * Keyed by side; the identity submit requires exactly two entries, one per side.
     */
    private final java.util.Map<String, Material> materials = new java.util.HashMap<>();
    private final java.util.Map<String, android.widget.ImageView> previews = new java.util.HashMap<>();
    private final java.util.Map<String, Button> pickers = new java.util.HashMap<>();
    /**
     * Set while a photo is copied, restored or uploaded; the pickers and the submit button do
     * nothing while it is true.
     */
    private boolean uploading;

    NativeCustomerBusiness(Activity activity, NativeApiClient api, NativeUi ui, NativeUiState state, ExecutorService disk, Runnable back, BiConsumer<String, JSONObject> commit, Consumer<String> navigate) {
        this.activity = activity;
        this.api = api;
        this.ui = ui;
        this.state = state;
        this.disk = disk;
        this.back = back;
        this.commit = commit;
        this.navigate = navigate;
    }

    /**
     * "cash" and "packet" are absent because those sections are entered only through openCash and
     * openPacket.
     */
    boolean handles(String name) {
        return java.util.Arrays.asList("wallet", "identity", "collections", "withdrawals", "fundsSecurity", "activities").contains(name);
    }

    /**
     * Clears selected photos first, records the current user as owner (empty when there is none)
     * and resets the paging cursor before drawing.
     */
    void open(String section) {
        leave();
        this.section = section;
        this.owner = api.user() == null ? "" : api.user().optString("id");
        before = "";
        render();
    }

    /**
     * Gate for every asynchronous result: false after close, after another render or editor page
     * began, after the API epoch moved, after sign-out, or when a different user is signed in.
     */
    private boolean current() {
        return !closed && state.current() == generation && api.epoch() == epoch && api.authenticated() && api.user().optString("id").equals(owner);
    }

    /**
     * A new generation is taken first so responses from earlier renders fail current(); selected
     * photos are cleared and the identity page reloads them from the saved record.
     */
    private void render() {
        if (closed || !api.authenticated()) return;
        generation = state.begin();
        epoch = api.epoch();
        clearMaterials();
        ui.page(title(), section.equals("cash") || section.equals("packet") ? (cashBack == null ? back : cashBack) : back);
        // Refresh re-renders without resetting before, so a page opened from an older cursor
        // reloads the same slice.
        ui.content.addView(ui.button("刷新", this::render));
        // Unrecognised section names fall back to the wallet page, matching the default title.
        switch (section) {
            case "identity": identity(); break;
            case "collections": collections(); break;
            case "cash": cashCreate(); break;
            case "wallet": wallet(); break;
            case "fundsSecurity": fundsSecurity(); break;
            case "withdrawals": withdrawals(); break;
            case "activities": wheel(); break;
            case "packet": packet(); break;
            default: wallet();
        }
    }

    private String title() {
        switch (section) {
            case "identity":
                return "实名认证";
            case "collections":
                return "绑定提现账户";
            case "cash":
                return "发红包";
            case "wallet":
                return "钱包与红包";
            case "fundsSecurity":
                return "资金安全";
            case "withdrawals":
                return "提现";
            case "activities":
                return "转盘与活动";
            case "packet":
                return "红包";
            default:
                return "钱包与红包";
        }
    }

    private LinearLayout body() {
        return ui.scroll();
    }

    /**
     * Returns an empty object for a missing or non-object key so chained opt calls yield their
     * defaults instead of failing.
     */
    private static JSONObject obj(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * The cursor is added to every action, overview included; for example action "entries" with
     * before "abc" gives BASE + "?action=entries&before=abc", with the cursor URL-encoded.
     */
    private String path(String action) {
        return BASE + "?action=" + action + (before.isEmpty() ? "" : "&before=" + NativeMainActivity.enc(before));
    }

    private void row(LinearLayout root, String label, String value) {
        ui.row(root, label, value, null);
    }

    private void get(String action, Consumer<JSONObject> success) {
        getPath(path(action), success);
    }

    /**
     * The generation and epoch are captured at call time, and the epoch travels with the request
     * to the API client.
     */
    private void getPath(String value, Consumer<JSONObject> success) {
        long requestGeneration = generation, epoch = this.epoch;
        api.get(value, epoch).whenComplete((json, error) -> {
            // requestGeneration is compared as well as current(), because a response from an
            // earlier render must not draw into the page of a later one. A failed request retries
            // the same path, keeping any "before" cursor.
            if (!current() || requestGeneration != generation) return;
            if (error != null) failure(error, () -> getPath(value, success));
            else success.accept(json);
        });
    }

    /**
     * The error is unwrapped to its cause; API errors are routed by code, and any other failure
     * shows its own message or a generic fallback.
     */
    private void failure(Throwable error, Runnable retry) {
        Throwable cause = NativeMainActivity.cause(error);
        if (cause instanceof NativeApiClient.ApiException) {
            NativeApiClient.ApiException exception = (NativeApiClient.ApiException) cause;
            // The pattern accepts an optional FINANCIAL_, WALLET_ or SECURITY_ prefix, so
            // "REAUTH_REQUIRED" and "WALLET_REAUTH_EXPIRED" both open the login dialog, while
            // "FUNDS_REAUTH_REQUIRED" fails it and falls to the next branch; unknown-outcome
            // errors tell the user to check pending operations instead of retrying.
            if (exception.code.matches("(?:(?:FINANCIAL|WALLET|SECURITY)_)?REAUTH_(?:REQUIRED|EXPIRED|INVALID)")) unlockLogin(retry);
            else if (exception.code.equals("FUNDS_REAUTH_REQUIRED") || exception.code.equals("FUNDS_PASSWORD_NOT_SET")) unlockFunds(retry);
            else ui.status(exception.unknown ? "结果尚未确认，请到待确认操作核对原编号" : exception.getMessage());
            return;
        }
        ui.status(cause.getMessage() == null ? "操作未完成，请稍后核对" : cause.getMessage());
    }

    private void unlockLogin(Runnable retry) {
        // Only one verification dialog may be open at a time, even when
        // several business operations fail at once.
        if (authDialog || !current()) return;
        // The flag is cleared only by the dismiss listener, so cancelling the dialog also allows a
        // later prompt.
        authDialog = true;
        LinearLayout root = ui.column();
        EditText input = ui.input(root, "当前登录密码", true, 0);
        android.widget.TextView error = ui.text("", 14);
        error.setTextColor(0xFFA33A38);
        error.setVisibility(View.GONE);
        root.addView(error);
        // The positive button is given a null listener here and wired in onShow, so a click does
        // not dismiss the dialog and a failed verification can show its error inside it.
        AlertDialog dialog = NativeDialogs.builder(activity, api).setTitle("验证当前账号").setView(root)
                .setPositiveButton("确认", null).setNegativeButton("取消", null).create();
        dialog.setOnDismissListener(hidden -> {
            input.setText("");
            authDialog = false;
        });
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            // The password is copied and the field wiped before the request, so the text does not
            // stay in the view.
            final String password = input.getText().toString();
            input.setText("");
            error.setText("");
            error.setVisibility(View.GONE);
            // Disabled until the verification completes, preventing a second submission of the
            // same password.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            api.setReauthPassword(password).whenComplete((status, verificationError) -> {
                // If the page changed meanwhile, the dialog closes and the retry is dropped rather
                // than run against a different page or user.
                if (!current()) {
                    dialog.dismiss();
                    return;
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                if (verificationError != null) {
                    String message = NativeMainActivity.cause(verificationError).getMessage();
                    error.setText(message == null ? "验证未完成，请重试" : message);
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                ui.status("");
                dialog.dismiss();
                // The status line is cleared first so the earlier reauth error does not stay on
                // screen after the retry succeeds.
                retry.run();
            });
        }));
        dialog.show();
    }

    /**
     * The login check comes first and re-enters ensure, so a financial action with neither check
     * done shows the login dialog, then the fund-password dialog, then runs.
     */
    private void ensure(boolean financial, Runnable action) {
        if (!api.hasReauth()) unlockLogin(() -> ensure(financial, action));
        else if (financial && !api.hasFunds()) unlockFunds(action);
        else action.run();
    }

    /**
     * Six-digit numeric field with password masking, used for every fund-password entry.
     */
    private EditText pin(LinearLayout root, String label) {
        EditText input = ui.input(root, label, true, 6);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return input;
    }

    private void unlockFunds(Runnable action) {
        // A missing login check is completed first, then the fund check resumes.
        if (!api.hasReauth()) {
            unlockLogin(() -> unlockFunds(action));
            return;
        }
        get("funds-status", status -> {
            // Re-checked after the fetch because another verification dialog may have opened while
            // it was in flight.
            if (authDialog) return;
            authDialog = true;
            LinearLayout root = ui.column();
            boolean configured = status.optBoolean("configured");
            row(root, "独立资金密码", "6位数字，与登录密码分开保存");
            EditText input = pin(root, configured ? "资金密码" : "设置资金密码");
            // The confirmation field exists only when no fund password is configured yet.
            EditText confirm = configured ? null : pin(root, "确认资金密码");
            AlertDialog dialog = NativeDialogs.builder(activity, api)
                    .setTitle(configured ? "验证资金密码" : "首次设置资金密码").setView(root)
                    .setPositiveButton("确认", null).setNegativeButton("取消", null).create();
            dialog.setOnDismissListener(hidden -> { input.setText(""); if (confirm != null) confirm.setText(""); authDialog = false; });
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                String value = input.getText().toString(), next = confirm == null ? "" : confirm.getText().toString();
                input.setText(""); if (confirm != null) confirm.setText("");
                // Requires exactly six digits, and when setting for the first time both entries
                // must match; "12345" fails, and "123456" against "123457" fails.
                if (!value.matches("[0-9]{6}") || !configured && !value.equals(next)) { ui.status("请填写一致的6位数字资金密码"); return; }
                // A configured password goes straight to verification; otherwise funds-set is
                // posted first and the same value is then verified, so action runs only after both
                // succeed.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                (configured ? CompletableFuture.completedFuture(new JSONObject())
                        : api.post(BASE, ui.json("action", "funds-set", "newPassword", value, "confirmPassword", next), epoch))
                        .thenCompose(ignoredObject -> api.verifyFundsPassword(value)).whenComplete((ignoredObject, error) -> {
                    if (!current()) { dialog.dismiss(); return; }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    // Errors go to the page status line and leave the dialog open with its fields
                    // already cleared.
                    if (error != null) { ui.status(NativeMainActivity.cause(error).getMessage()); return; }
                    dialog.dismiss();
                    action.run();
                });
            }));
            dialog.show();
        });
    }

    /**
     * The mutation is handed to commit only after the required checks and only if the page is
     * still current when they finish.
     */
    private void submit(JSONObject body, boolean financial) {
        ensure(financial, () -> { if (current()) commit.accept(BASE, body); });
    }

    /**
     * Entries are fetched inside the overview callback so their rows land below the balance and
     * navigation buttons in the same container.
     */
    private void wallet() {
        get("overview", overview -> {
            LinearLayout root = body();
            JSONObject account = obj(overview, "account");
            // Any account unit other than "CNY", including a missing account, shows an unavailable
            // notice and stops.
            if (!"CNY".equals(account.optString("unit"))) {
                row(root, "钱包暂不可用", "请稍后刷新或联系所属组织");
                return;
            }
            row(root, "可用余额", NativeBusinessPolicy.money(account.optLong("available")));
            JSONObject notice = account.optJSONObject("freezeNotice");
            // The freeze explanation appears only for a positive frozen amount, with one reason
            // line per array element.
            if (notice != null && notice.optLong("amount") > 0L) {
                StringBuilder freeze = new StringBuilder("当前冻结金额：")
                        .append(NativeBusinessPolicy.money(notice.optLong("amount")));
                JSONArray reasons = notice.optJSONArray("reasons");
                if (reasons != null) {
                    for (int index = 0; index < reasons.length(); index++) {
                        freeze.append("\n原因：").append(reasons.optString(index));
                    }
                }
                row(root, "余额冻结说明", freeze.toString());
            }
            root.addView(ui.button("资金安全", () -> open("fundsSecurity")));
            root.addView(ui.button("绑定提现账户", () -> open("collections")));
            root.addView(ui.button("提现", () -> open("withdrawals")));
            get("entries", entries -> {
                JSONArray items = NativeUi.array(entries, "items");
                // Falls back to an "entries" array when "items" is empty or absent.
                if (items.length() == 0) items = NativeUi.array(entries, "entries");
                if (items.length() == 0) row(root, "收支记录", "暂无记录");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject entry = items.optJSONObject(index);
                    // The label falls back to publicNote, then to a fixed caption.
                    row(root, entry.optString("label", entry.optString("publicNote", "收支记录")),
                            NativeBusinessPolicy.money(entry.optLong("amount")) + " · " + NativeDates.format(entry.optLong("created")));
                }
                // The button stores the cursor and re-renders; because path() applies before to
                // every action, the overview request of that render carries it too.
                if (!entries.isNull("nextBefore") && entries.has("nextBefore")) root.addView(ui.button("更早收支记录", () -> { before = entries.optString("nextBefore"); render(); }));
            });
        });
    }

    /**
     * Only a login check is required to view this page (financial is false), since the page itself
     * is where the fund password gets set.
     */
    private void fundsSecurity() {
        ensure(false, () -> get("funds-status", status -> {
            LinearLayout root = body();
            row(root, "资金密码", status.optBoolean("configured") ? "已设置独立资金密码" : "尚未设置资金密码");
            row(root, "使用范围", "用于发红包、提现等资金支出，与登录密码分别保存");
            // The lock row compares lockedUntil with the device clock, so it is hidden once the
            // device time passes that value.
            if (status.optLong("lockedUntil") > System.currentTimeMillis())
                row(root, "暂时锁定", NativeDates.format(status.optLong("lockedUntil")) + " 后可重试或申请恢复");
            boolean configured = status.optBoolean("configured");
            EditText current = configured ? pin(root, "当前资金密码") : null;
            EditText next = pin(root, "新资金密码");
            EditText confirm = pin(root, "确认资金密码");
            root.addView(ui.button(configured ? "保存资金密码" : "设置资金密码", () -> {
                String currentValue = current == null ? "" : current.getText().toString(), nextValue = next.getText().toString(), confirmValue = confirm.getText().toString();
                // All three fields are wiped before validation, so an invalid entry has to be
                // retyped in full.
                if (current != null) current.setText(""); next.setText(""); confirm.setText("");
                if (!nextValue.matches("[0-9]{6}") || !nextValue.equals(confirmValue)) { ui.status("请填写一致的6位数字资金密码"); return; }
                // Posted directly rather than through commit; currentPassword is empty on a first
                // set, and a failure's retry re-renders the page instead of reposting.
                api.post(BASE, ui.json("action", configured ? "funds-change" : "funds-set", "currentPassword", currentValue, "newPassword", nextValue, "confirmPassword", confirmValue), epoch).whenComplete((ignored, error) -> {
                    if (!current()) return; if (error != null) failure(error, this::render); else render();
                });
            }));
            JSONObject recovery = status.optJSONObject("recovery");
            if (recovery != null) row(root, "恢复申请", NativeBusinessPolicy.status(recovery.optString("status")) + " · " + recovery.optString("reviewNote"));
            // The recovery form is offered only when a password exists and no recovery request is
            // pending.
            if (configured && (recovery == null || !"pending".equals(recovery.optString("status")))) {
                EditText reason = ui.input(root, "忘记资金密码的恢复原因", false, 0);
                root.addView(ui.button("申请恢复", () -> submit(ui.json("action", "funds-recover", "reason", reason.getText().toString()), false)));
            }
        }));
    }

    private void identity() {
        get("identity", response -> {
            LinearLayout root = body();
            // The identity capability flag gates the whole form; a missing capabilities object
            // counts as not enabled.
            if (!obj(response, "capabilities").optBoolean("identity")) {
                row(root, "实名认证", "此服务暂未开通，请联系管理员");
                return;
            }
            JSONObject identity = response.optJSONObject("identity");
            row(root, "本人资料", "请填写本人资料并上传证件正反面；所属组织人工审核，不代表权威实名认证");
            if (identity != null) {
                row(root, identity.optString("name"), identity.optString("document") + " · " + NativeBusinessPolicy.status(identity.optString("status")) + " · " + identity.optString("reason"));
                // A pending submission shows only its progress and stops, so no second submission
                // can be built.
                if ("pending".equals(identity.optString("status"))) { row(root, "审核进度", "资料已提交，请等待所属组织审核"); return; }
            }
            EditText name = ui.input(root, "姓名", false, 0);
            EditText document = ui.input(root, "证件号码", false, 18);
            if (identity != null) name.setText(identity.optString("name"));
            // An approved record turns the form into a correction request, which requires a
            // non-empty reason and uses the correction action.
            EditText correction = identity == null || !"approved".equals(identity.optString("status")) ? null : ui.input(root, "更正或补充原因", false, 0);
            for (String side : new String[]{"front", "back"}) {
                Button picker = ui.button(side.equals("front") ? "选择证件正面" : "选择证件反面", () -> chooseMaterial(side));
                // Pickers and previews are registered by side so showMaterial can update them when
                // a photo is chosen or restored.
                pickers.put(side, picker); root.addView(picker);
                android.widget.ImageView preview = new android.widget.ImageView(activity);
                preview.setContentDescription(side.equals("front") ? "证件正面预览" : "证件反面预览");
                preview.setAdjustViewBounds(true); preview.setMaxHeight(ui.dp(180)); root.addView(preview); previews.put(side, preview);
            }
            CheckBox consentBox = new CheckBox(activity);
            consentBox.setText("我确认以上为本人资料，同意用于本次实名审核"); root.addView(consentBox);
            root.addView(ui.button(identity == null || !"approved".equals(identity.optString("status")) ? "提交审核" : "提交重新审核", () -> {
                if (uploading) return;
                try {
                    String fullName = NativeBusinessPolicy.normal(name.getText().toString());
                    // The document number is normalised and checked by the policy against the
                    // current time; its exceptions reach the catch below and show on the status
                    // line.
                    String identityNumber = NativeBusinessPolicy.document(document.getText().toString(), System.currentTimeMillis());
                    if (fullName.isEmpty()) throw new IllegalArgumentException("请填写姓名");
                    if (!consentBox.isChecked()) throw new IllegalArgumentException("请确认本次实名资料使用授权");
                    // Both sides must be selected; the map holds at most one photo per side.
                    if (materials.size() != 2) throw new IllegalArgumentException("请选择证件正面和反面");
                    final String reason = correction == null ? "" : correction.getText().toString().trim();
                    if (correction != null && reason.isEmpty()) throw new IllegalArgumentException("请填写更正或补充原因");
                    JSONObject body = ui.json("action", correction == null ? "identity-submit" : "identity-correction-submit", "name", fullName,
                            "document", identityNumber, "consent", true);
                    // expectedVersion lets the server reject a submission built from an outdated
                    // record.
                    if (identity != null) body.put("expectedVersion", identity.optLong("version"));
                    if (correction != null) body.put("correctionReason", reason);
                    // The upload works on a copy, so choosing a new photo during it does not
                    // change what is sent.
                    java.util.Map<String, Material> snapshot = new java.util.HashMap<>(materials);
                    uploading = true;
                    long pageGeneration = generation, requestEpoch = epoch;
                    // Each request below blocks the executor thread for up to 20 seconds; any
                    // failure aborts the remaining sides and is reported once on the UI thread.
                    disk.execute(() -> {
                        Exception error = null;
                        try {
                            for (String side : new String[]{"front", "back"}) {
                                Material material = snapshot.get(side);
                                // Stops before touching the server if the photo is missing or the
                                // page, user or generation changed.
                                if (material == null || !current() || pageGeneration != generation) throw new IOException("页面或账号已变化，请沿原记录恢复");
                                // The file is re-hashed before upload, so a photo altered or
                                // truncated since it was recorded is refused.
                                verifyMaterial(material);
                                JSONObject initialized = api.post(BASE, ui.json("action", "identity-material-init", "id", material.id,
                                        "side", side, "mime", material.mime, "size", material.size, "hash", material.hash), requestEpoch).get(20, java.util.concurrent.TimeUnit.SECONDS);
                                // A complete reply means the server already holds this photo, so
                                // only its id is added to the body.
                                if (initialized.optBoolean("complete")) {
                                    body.put(side + "Id", material.id);
                                    continue;
                                }
                                long server = initialized.optLong("offset");
                                // The resume offset must lie between 0 and the size and be either
                                // the full size or a multiple of 6000; for a 13000-byte photo, 0,
                                // 6000, 12000 and 13000 pass and 7000 fails.
                                if (server < 0L || server > material.size || server != material.size && server % 6000L != 0L)
                                    throw new IOException("证件照片续传位置尚未确认");
                                try (InputStream input = new FileInputStream(material.file)) {
                                    // skip may return 0 before the end of the stream; reading one
                                    // byte then advances by one or reports EOF, so the loop cannot
                                    // spin.
                                    for (long skipped = 0L; skipped < server;) {
                                        long next = input.skip(server - skipped);
                                        if (next <= 0L) { if (input.read() < 0) throw new java.io.EOFException(); next = 1L; }
                                        skipped += next;
                                    }
                                    byte[] buffer = new byte[6000];
                                    // The part index follows the offset; resuming at 12000 starts
                                    // with part 2.
                                    long offset = server, index = offset / 6000L;
                                    while (offset < material.size) {
                                        if (!current() || pageGeneration != generation) throw new IOException("页面已变化，原照片与编号保留");
                                        int read = readMaterialPart(input, buffer, material.size - offset);
                                        // Each part carries its index and Base64 data without line
                                        // breaks.
                                        api.post(BASE, ui.json("action", "identity-material-part", "id", material.id, "part", index, "data", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)), requestEpoch).get(20, java.util.concurrent.TimeUnit.SECONDS);
                                        // The buffer is zeroed after each part so photo bytes do
                                        // not linger in memory.
                                        offset += read; java.util.Arrays.fill(buffer, (byte) 0); index++;
                                    }
                                }
                                // Completion is posted only after every part up to the size has
                                // been sent.
                                api.post(BASE, ui.json("action", "identity-material-complete", "id", material.id), requestEpoch).get(20, java.util.concurrent.TimeUnit.SECONDS);
                                body.put(side + "Id", material.id);
                            }
                        } catch (Exception failure) {
                            error = failure;
                        }
                        Exception finishedError = error;
                        // uploading is reset even when the page went stale; commit happens only on
                        // success and only while the generation still matches, and the retry
                        // passed to failure does nothing.
                        activity.runOnUiThread(() -> {
                            uploading = false;
                            if (!current()) return;
                            if (finishedError != null) failure(finishedError, () -> {});
                            else if (pageGeneration == generation) commit.accept(BASE, body);
                        });
                    });
                } catch (Exception error) { ui.status(error.getMessage()); }
            }));
            loadMaterialSelection();
        });
    }

    /**
     * Photos and their records live in the no-backup files directory, created on first use.
     */
    private File materialDirectory() throws IOException {
        File directory = new File(activity.getNoBackupFilesDir(), "native-identity-materials");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("证件照片本机存储暂不可用");
        return directory;
    }

    /**
     * Streams the file through SHA-256 and returns 64 lowercase hex characters, two per digest
     * byte; byte 0x0a becomes "0a".
     */
    private static String materialHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder value = new StringBuilder();
        for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    /**
     * One record file per server origin and account, named by the hex SHA-256 of origin + "|" +
     * account plus ".enc".
     */
    private File materialRecord(String account) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder value = new StringBuilder();
        for (byte item : digest.digest((api.origin() + "|" + account).getBytes(StandardCharsets.UTF_8))) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return new File(materialDirectory(), value + ".enc");
    }

    /**
     * Returns an empty object when neither the record nor its ".bak" backup exists, so a first
     * photo starts from no entries.
     */
    private JSONObject readMaterials(String account) throws Exception {
        AtomicFile file = new AtomicFile(materialRecord(account));
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return new JSONObject();
        try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                // Throws ArithmeticException if the accumulated size plus the new count would
                // overflow an int.
                Math.addExact(output.size(), count);
                output.write(buffer, 0, count);
            }
            NativeSessionStore store = new NativeSessionStore(activity, api.origin());
            // The record is unsealed with a label bound to the account, matching the label
            // rememberMaterial seals with.
            return new JSONObject(store.unseal("identity-materials:" + account, output.toString("UTF-8")));
        }
    }

    /**
     * This is a read-modify-write. Only the entry for this side is replaced, and the other side's
     * record is kept. The photo file it replaced is deleted once the new record is confirmed.
     */
    private void rememberMaterial(String account, Material material) throws Exception {
        JSONObject records = readMaterials(account);
        JSONObject replaced = records.optJSONObject(material.side);
        records.put(material.side, ui.json("id", material.id, "side", material.side, "mime", material.mime,
                "size", material.size, "hash", material.hash, "file", material.file.getName()));
        NativeSessionStore store = new NativeSessionStore(activity, api.origin());
        byte[] sealed = store.seal("identity-materials:" + account, records.toString()).getBytes(StandardCharsets.UTF_8);
        // The record is committed and then read back from disk to confirm it.
        AtomicFile file = new AtomicFile(materialRecord(account));
        FileOutputStream output = null;
        // output is nulled right after finishWrite so the catch below calls failWrite only for a
        // write that never finished.
        try { output = file.startWrite(); output.write(sealed); output.getFD().sync(); file.finishWrite(output); output = null;
            // getJSONObject throws if the side is missing after the re-read, which also aborts
            // with the record unconfirmed.
            JSONObject stored = readMaterials(account).getJSONObject(material.side);
            if (!material.id.equals(stored.optString("id")) || !material.hash.equals(stored.optString("hash")) || material.size != stored.optLong("size"))
                throw new IOException("证件照片恢复指针尚未确认，尚未上传");
            // The previous photo of this side is deleted only once the new record is confirmed and
            // only if it is a different file.
            if (replaced != null && !material.file.getName().equals(replaced.optString("file"))) new File(materialDirectory(), replaced.optString("file")).delete();
        } catch (Exception error) {
            // failWrite abandons the unfinished write, leaving the earlier record in place.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    /**
     * Rebuilds a photo from a record entry and rejects it unless the id has 8 to 100 letters,
     * digits, underscores or hyphens, the file is named id + ".original", the side matches, and
     * the file sits directly in the photo directory after canonicalisation.
     */
    private Material storedMaterial(JSONObject value, String side) throws Exception {
        String id = value.getString("id"), fileName = value.getString("file");
        if (!id.matches("[A-Za-z0-9_-]{8,100}") || !fileName.equals(id + ".original") || !side.equals(value.getString("side")))
            throw new IOException("证件照片恢复编号不一致");
        File file = new File(materialDirectory(), fileName).getCanonicalFile();
        if (!file.getParentFile().equals(materialDirectory().getCanonicalFile())) throw new IOException("证件照片路径无法核对");
        Material material = new Material(id, side, value.getString("mime"), value.getString("hash"), file, value.getLong("size"));
        // The hash and size are checked again, so a changed file makes the whole restore fail.
        verifyMaterial(material);
        return material;
    }

    /**
     * Blocks until exactly min(6000, remaining) bytes are read; with 1000 bytes remaining it
     * returns 1000, and a stream ending early throws EOFException.
     */
    private static int readMaterialPart(InputStream input, byte[] buffer, long remaining) throws IOException {
        if (input == null || buffer == null || buffer.length != 6000 || remaining < 1L) throw new IOException("证件照片分片几何不正确");
        int wanted = (int) Math.min(buffer.length, remaining);
        for (int filled = 0; filled < wanted;) {
            int read = input.read(buffer, filled, wanted - filled);
            if (read < 0) throw new java.io.EOFException();
            // A zero-length read falls back to a single-byte read so the loop always makes
            // progress or fails.
            if (read == 0) { int single = input.read(); if (single < 0) throw new java.io.EOFException(); buffer[filled++] = (byte) single; }
            else filled += read;
        }
        return wanted;
    }
    /**
     * Requires a regular file with a positive size equal to its current length and a well-formed
     * hash equal to a fresh SHA-256 of the file.
     */
    private static void verifyMaterial(Material material) throws Exception {
        if (!material.file.isFile() || material.size < 1L || material.file.length() != material.size || !material.hash.matches("[a-f0-9]{64}") || !material.hash.equals(materialHash(material.file)))
            throw new IOException("证件照片原件完整性未确认，请保留原记录");
    }
    /**
     * First reads only the bounds, then doubles the sample size until the longer side divided by
     * it is at most 1000; 4000 by 3000 gives 4000, 2000, 1000, so the sample size is 4.
     */
    private static android.graphics.Bitmap materialPreview(Material material) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(material.file.getAbsolutePath(), options);
            if (options.outWidth < 1 || options.outHeight < 1) return null;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1000) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(material.file.getAbsolutePath(), options);
        } catch (Exception | OutOfMemoryError unsupported) { return null; }
    }

    /**
     * Replaces any earlier selection for the same side and relabels its picker.
     */
    private void showMaterial(Material material) {
        materials.put(material.side, material);
        Button picker = pickers.get(material.side);
        if (picker != null) picker.setText(material.side.equals("front") ? "证件正面已选择（重新选择）" : "证件反面已选择（重新选择）");
        android.widget.ImageView preview = previews.get(material.side);
        if (preview != null) preview.setImageBitmap(materialPreview(material));
    }

    /**
     * Restores previously retained photos for the owner on the disk executor, disabling pickers
     * and submit until it finishes.
     */
    private void loadMaterialSelection() {
        String account = owner;
        long requestGeneration = generation, requestEpoch = epoch;
        uploading = true;
        for (Button picker : pickers.values()) picker.setEnabled(false);
        disk.execute(() -> {
            try {
                JSONObject records = readMaterials(account);
                List<Material> restored = new ArrayList<>();
                for (String side : new String[]{"front", "back"}) {
                    JSONObject value = records.optJSONObject(side);
                    // One bad entry throws and abandons the whole restore, so neither side is
                    // shown.
                    if (value != null) restored.add(storedMaterial(value, side));
                }
                activity.runOnUiThread(() -> {
                    // The success path also requires an unchanged epoch before showing restored
                    // photos; when stale it returns without resetting uploading or the pickers.
                    if (!current() || requestGeneration != generation || requestEpoch != epoch) return;
                    uploading = false;
                    for (Material material : restored) showMaterial(material);
                    for (Button button : pickers.values()) button.setEnabled(true);
                });
            } catch (Exception ignored) {
                // On failure the pickers are re-enabled with a status message and nothing is
                // restored.
                activity.runOnUiThread(() -> {
                    if (!current() || requestGeneration != generation) return;
                    uploading = false;
                    for (Button button : pickers.values()) button.setEnabled(true);
                    ui.status("原证件照片恢复记录暂无法核对，请保留应用资料并重试");
                });
            }
        });
    }

    private void chooseMaterial(String side) {
        if (uploading) return;
        Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // The request code carries the side: 9201 for front, 9202 for back, decoded again in
        // onActivityResult.
        try { activity.startActivityForResult(chooser, side.equals("front") ? 9201 : 9202); }
        catch (ActivityNotFoundException unavailable) { ui.status("系统暂未提供图片选择入口"); }
    }

    /**
     * Returns false for other request codes so the host can route them elsewhere, and true for
     * these two even when the result is ignored.
     */
    boolean onActivityResult(int request, int result, Intent data) {
        if (request != 9201 && request != 9202) return false;
        // Cancelled or empty picks, and results arriving after the user left the identity page,
        // are consumed without action.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || !current() || !section.equals("identity")) return true;
        String side = request == 9201 ? "front" : "back", account = owner;
        Uri source = data.getData();
        long requestGeneration = generation;
        uploading = true;
        disk.execute(() -> {
            Exception error = null; File target = null; boolean retained = false;
            try {
                // A fresh UUID per pick means a new photo never overwrites the file of an earlier
                // one; the old file is removed by rememberMaterial.
                String id = UUID.randomUUID().toString();
                String mime = activity.getContentResolver().getType(source);
                // Only content the resolver reports as an image type is copied, matched
                // case-insensitively and lowercased when stored.
                if (mime == null || !mime.matches("(?i)image/[a-z0-9.+_-]+")) throw new IOException("图片类型无法确认");
                target = new File(materialDirectory(), id + ".original");
                try (InputStream input = activity.getContentResolver().openInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new IOException("无法读取照片");
                    byte[] buffer = new byte[32768];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        // Copying stops as soon as the page, user or generation changes.
                        if (!current() || requestGeneration != generation) throw new IOException("页面已变化，尚未提交照片");
                        output.write(buffer, 0, count);
                    }
                    // The copy is synced before it is hashed and recorded.
                    output.getFD().sync();
                }
                if (target.length() < 1L) throw new IOException("证件照片为空");
                final Material material = new Material(id, side, mime.toLowerCase(Locale.ROOT), materialHash(target), target, target.length());
                // retained is set only after the record is confirmed; otherwise the copied file is
                // deleted below.
                rememberMaterial(account, material); retained = true;
                activity.runOnUiThread(() -> {
                    if (!current() || requestGeneration != generation) return;
                    uploading = false; showMaterial(material);
                    ui.status("证件照片原件已保留，请核对正反面后提交；此设备不能预览的格式仍保留原件。");
                });
            } catch (Exception exception) { error = exception; }
            catch (Error fatal) { if (!retained && target != null) target.delete(); throw fatal; }
            Exception finished = error;
            // A success returns here, so the cleanup below runs only for failures.
            if (finished == null) return;
            activity.runOnUiThread(() -> { if (current() && requestGeneration == generation) { uploading = false; ui.status(finished.getMessage() == null ? "照片读取未完成，尚未提交" : finished.getMessage()); } });
            if (!retained && target != null) target.delete();
        });
        return true;
    }

    private void collections() {
        get("overview", overview -> {
            LinearLayout root = body();
            // The collections capability gates the page; a missing capabilities object counts as
            // not enabled.
            if (!obj(overview, "capabilities").optBoolean("collections")) {
                row(root, "绑定提现账户", "当前组织尚未开放，请联系管理员");
                return;
            }
            row(root, "本人收款方式", "姓名须与已审核姓名一致；更正姓名请先更正实名认证资料");
            root.addView(ui.button("实名认证", () -> open("identity")));
            get("collections", response -> {
                JSONArray items = NativeUi.array(response, "items");
                if (items.length() == 0) row(root, "已绑定的提现账户", "暂无记录");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    row(root, item.optString("label"), item.optString("account") + " · " + item.optString("bank") + " · " + item.optString("branch"));
                    int row = index + 1;
                    // Reading full account details requires the financial check and sends the
                    // listed version with the read.
                    root.addView(ui.button("查看并编辑 " + row, () -> ensure(true, () -> getPath(BASE + "?action=collection-read&id=" + NativeMainActivity.enc(item.optString("id"))
                            + "&expectedVersion=" + item.optLong("version"), detail -> collectionEditor(overview, detail.optJSONObject("collection"), item.optString("method"))))));
                    // Deletion needs confirmation and is sent with the listed version, passing
                    // only the login check.
                    root.addView(ui.button("删除账户 " + row, () -> NativeDialogs.builder(activity, api)
                            .setTitle("删除绑定提现账户").setMessage("历史提现申请中的资料快照会保留。")
                            .setPositiveButton("删除", (dialog, button) -> submit(ui.json("action", "collection-delete", "id", item.optString("id"), "expectedVersion", item.optLong("version")), false))
                            .setNegativeButton("取消", null).show()));
                }
                for (String method : new String[]{"bank", "alipay", "wechat"}) root.addView(ui.button(method.equals("bank") ? "添加银行卡" : method.equals("alipay") ? "添加支付宝" : "添加微信", () -> {
                    // Adding an account requires an approved identity; otherwise the identity page
                    // opens instead.
                    if (!"approved".equals(overview.optString("identityStatus"))) { open("identity"); return; }
                    collectionEditor(overview, null, method); }));
            });
        });
    }

    private void collectionEditor(JSONObject overview, JSONObject existing, String method) {
        // A new generation without render invalidates responses still due for the list page;
        // cancel and back both re-render the list.
        generation = state.begin(); ui.page("填写提现账户", this::render); LinearLayout root = body();
        EditText label = ui.input(root, "收款人姓名", false, 0), account = ui.input(root, "收款账号", false, 0);
        label.setText(existing == null ? "" : existing.optString("label")); account.setText(existing == null ? "" : existing.optString("account"));
        EditText bank = null, branch = null, phone = null;
        if (method.equals("bank")) { bank = ui.input(root, "银行名称", false, 0); branch = ui.input(root, "开户银行", false, 0); phone = ui.input(root, "银行预留手机号", false, 0);
            if (existing != null) { bank.setText(existing.optString("bank")); branch.setText(existing.optString("branch")); phone.setText(existing.optString("phone")); } }
        EditText bankField = bank, branchField = branch, phoneField = phone;
        root.addView(ui.button("保存绑定提现账户", () -> {
            try {
                String labelValue = NativeBusinessPolicy.normal(label.getText().toString()), accountValue = NativeBusinessPolicy.normal(account.getText().toString());
                String bankValue = bankField == null ? "" : NativeBusinessPolicy.normal(bankField.getText().toString()), branchValue = branchField == null ? "" : NativeBusinessPolicy.normal(branchField.getText().toString());
                // Whitespace and hyphens are stripped from the phone and, for bank cards,
                // whitespace from the account; "12-34 56" becomes "123456".
                String phoneValue = phoneField == null ? "" : NativeBusinessPolicy.normal(phoneField.getText().toString()).replaceAll("[\\s-]", "");
                if (method.equals("bank")) accountValue = accountValue.replaceAll("\\s", "");
                // The policy throws with a message on invalid fields, shown by the catch; the two
                // flags tell it whether an existing record and an existing branch are being
                // edited.
                NativeBusinessPolicy.collection(method, labelValue, accountValue, bankValue, branchValue, phoneValue,
                        existing != null, existing != null && !existing.optString("branch").isEmpty());
                JSONObject body = ui.json("action", "collection-save", "method", method, "label", labelValue, "account", accountValue,
                        "bank", bankValue, "branch", branchValue, "phone", phoneValue);
                // Editing sends the id and version so the server can reject a stale edit.
                if (existing != null) { body.put("id", existing.optString("id")); body.put("expectedVersion", existing.optLong("version")); }
                submit(body, false);
            } catch (Exception error) { ui.status(error.getMessage()); }
        }));
        root.addView(ui.button("取消", this::render));
    }

    /**
     * The collections and history requests run independently, so their rows are appended in
     * whichever order the responses arrive.
     */
    private void withdrawals() {
        get("overview", overview -> {
            LinearLayout root = body();
            row(root, "可用余额", NativeBusinessPolicy.money(obj(overview, "account").optLong("available")));
            row(root, "处理说明", "申请受理后，该笔金额暂不可用；请按申请记录查看处理进度和到账结果。");
            // Only new withdrawals depend on the capability; the history below loads either way.
            if (!obj(overview, "capabilities").optBoolean("withdrawals")) { row(root, "新提现暂未开通", "已有记录保留"); }
            else get("collections", collections -> {
                JSONArray items = NativeUi.array(collections, "items");
                if (items.length() == 0) {
                    row(root, "请先绑定本人提现账户", "银行卡、支付宝或微信");
                    root.addView(ui.button("绑定提现账户", () -> open("collections")));
                    return;
                }
                android.widget.Spinner selector = new android.widget.Spinner(activity);
                String[] labels = new String[items.length()];
                for (int index = 0; index < labels.length; index++) { JSONObject item = items.optJSONObject(index); labels[index] = item.optString("label") + " · " + item.optString("account"); }
                selector.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
                selector.setContentDescription("选择本人绑定提现账户"); root.addView(selector); EditText amount = ui.input(root, "提现金额（元）", false, 0); amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // The spinner position indexes items directly, and the amount goes through the
                // policy's cents conversion and is sent as a string under the financial check.
                root.addView(ui.button("提交提现申请", () -> { try { submit(ui.json("action", "withdrawal-submit", "collectionId", items.optJSONObject(selector.getSelectedItemPosition()).optString("id"), "amount", Long.toString(NativeBusinessPolicy.cents(amount.getText().toString()))), true); } catch (Exception error) { ui.status(error.getMessage()); } }));
            });
            get("withdrawals", response -> {
                JSONArray items = NativeUi.array(response, "items");
                for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index), snapshot = obj(item, "collectionSnapshot"); row(root, NativeBusinessPolicy.money(item.optLong("amount")), item.optString("statusLabel", NativeBusinessPolicy.status(item.optString("status"))) + " · " + NativeDates.format(item.optLong("created")) + "\n" + item.optString("reason") + "\n" + snapshot.optString("label") + " " + snapshot.optString("account")); }
                if (items.length() == 0) row(root, "提现记录", "暂无记录");
                // Loads the next slice via the cursor, as on the wallet page.
                if (response.has("nextBefore") && !response.isNull("nextBefore")) root.addView(ui.button("更早提现记录", () -> { before = response.optString("nextBefore"); render(); }));
            });
        });
    }

    private void wheel() {
        get("wheel", response -> {
            LinearLayout root = body();
            root.addView(ui.button("历史活动与问答", () -> navigate.accept("activityHistory")));
            row(root, "转盘抽奖", response.optString("day") + " · 北京时间 · " + (response.optBoolean("checked") ? "今日已签到" : "今日未签到"));
            row(root, "剩余机会", String.valueOf(response.optInt("remainingChances")));
            row(root, "活动规则", response.optString("rules", "中奖后按所属组织规则办理领取"));
            JSONArray prizes = NativeUi.array(response, "prizes");
            for (int index = 0; index < prizes.length(); index++) { JSONObject prize = prizes.optJSONObject(index); row(root, prize.optString("title"), prize.optLong("amount") > 0L ? NativeBusinessPolicy.money(prize.optLong("amount")) : "未获红包"); }
            // The policy chooses among draw, check-in or no action from the server flags;
            // dailyChances defaults to 1 when absent.
            NativeWheelAction.Action action = NativeWheelAction.choose(response.optBoolean("canDraw"), response.optBoolean("checked"), response.optInt("dailyChances", 1), response.optInt("remainingChances"), response.optBoolean("enabled"), response.optBoolean("ready"));
            Button draw = ui.button(action == NativeWheelAction.Action.DRAW ? "开始抽奖" : action == NativeWheelAction.Action.CHECK_IN ? "先去签到" : "暂无抽奖次数", () -> {
                if (action == NativeWheelAction.Action.CHECK_IN) navigate.accept("checkin");
                else if (action == NativeWheelAction.Action.DRAW) submit(ui.json("action", "wheel-draw"), false);
            }); draw.setEnabled(action != NativeWheelAction.Action.NONE); root.addView(draw);
            if (!response.optBoolean("enabled")) row(root, "活动状态", "转盘抽奖暂未开放，请联系管理员");
            else if (!response.optBoolean("ready")) row(root, "活动状态", "奖池暂不可用，已有抽奖次数会保留");
            JSONArray items = NativeUi.array(response, "items");
            // A claim button appears only for pending prizes not flagged for reconciliation, with
            // its caption chosen by payoutMode.
            for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index); String mode = item.optString("payoutMode"); row(root, item.optString("prize"), NativeBusinessPolicy.money(item.optLong("amount")) + " · " + NativeBusinessPolicy.status(item.optString("status")) + " · " + item.optString("day")); if ("pending".equals(item.optString("status")) && !item.optBoolean("needsReconciliation")) root.addView(ui.button("external-manual".equals(mode) ? "登记领奖" : "领取红包", () -> submit(ui.json("action", "wheel-claim", "id", item.optString("id")), false))); }
            if (response.has("nextBefore") && !response.isNull("nextBefore")) root.addView(ui.button("更早抽奖记录", () -> { before = response.optString("nextBefore"); render(); }));
        });
    }

    /**
     * Stores the conversation and a back action for the cash section; owner is read from
     * api.user() with no null check here.
     */
    void openCash(JSONObject conversation, Runnable back) { leave(); cashConversation = conversation; cashBack = back; section = "cash"; owner = api.user().optString("id"); before = ""; render(); }
    private JSONObject cashConversation;
    void openPacket(String id, Runnable back) { leave(); packetId = id; cashBack = back; section = "packet"; owner = api.user().optString("id"); before = ""; render(); }
    private String packetId = "";

    /**
     * Collects conversation members 50 at a time, skipping the owner and duplicate ids, then
     * passes the list to done when hasMore is false.
     */
    private void loadCashRecipients(String conversation, String after, List<JSONObject> selected, Set<String> seen, Consumer<List<JSONObject>> done) {
        getPath("/api/conversations/" + NativeMainActivity.enc(conversation) + "/members?view=directory&limit=50&after=" + NativeMainActivity.enc(after), response -> {
            JSONArray members = NativeUi.array(response, "members");
            for (int index = 0; index < members.length(); index++) { JSONObject member = members.optJSONObject(index); if (member != null && !owner.equals(member.optString("id")) && seen.add(member.optString("id"))) selected.add(member); }
            String next = response.optString("nextCursor");
            // Cursors are recorded in seen with a "cursor:" prefix, so an empty, unchanged or
            // repeated cursor stops paging with a status message instead of looping.
            if (!response.optBoolean("hasMore")) done.accept(selected); else if (!next.isEmpty() && !next.equals(after) && seen.add("cursor:" + next)) loadCashRecipients(conversation, next, selected, seen, done); else ui.status("成员分页位置尚未确认，请重新读取");
        });
    }

    private void cashCreate() {
        // Without a stored conversation nothing is drawn below the page header.
        JSONObject conversation = cashConversation; if (conversation == null) return;
        LinearLayout root = body(); row(root, "发送到", conversation.optString("name", "当前聊天")); row(root, "红包规则", "从可用余额预留，24小时未领取的部分按原约定退回");
        // Uses a top-level available value, falling back to account.available.
        getPath("/api/plugins/wallet-redpacket/cash?action=account", account -> row(root, "可用余额", NativeBusinessPolicy.money(account.optLong("available", obj(account, "account").optLong("available")))));
        EditText amount = ui.input(root, "总金额（元）", false, 0); amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Direct conversations send one share with no type selector or recipient picker.
        boolean direct = "direct".equals(conversation.optString("type"));
        EditText count = direct ? null : ui.input(root, "红包份数", false, 0); if (count != null) { count.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); count.setText("1"); }
        android.widget.Spinner kind = new android.widget.Spinner(activity); kind.setContentDescription("红包类型");
        kind.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"等额红包", "随机红包"})); if (!direct) root.addView(kind);
        EditText greeting = ui.input(root, "祝福语", false, 0); greeting.setText("祝你开心");
        // A one-element array lets the dialog callback replace the selection seen by the send
        // button.
        JSONArray[] recipients = {new JSONArray()};
        if (!direct) root.addView(ui.button("指定接收人（选填）", () -> loadCashRecipients(conversation.optString("id"), "", new ArrayList<>(), new HashSet<>(), members -> {
            String[] names = new String[members.size()]; boolean[] checked = new boolean[names.length]; for (int index = 0; index < names.length; index++) names[index] = members.get(index).optString("displayName", "成员");
            NativeDialogs.builder(activity, api).setTitle("指定领取成员").setMultiChoiceItems(names, checked, (ignored, index, value) -> checked[index] = value).setPositiveButton("确定", (ignored, button) -> {
                JSONArray selected = new JSONArray(); for (int index = 0; index < checked.length; index++) if (checked[index]) selected.put(members.get(index).optString("id")); recipients[0] = selected;
                // Choosing recipients sets the share count to their number, forces equal shares
                // and locks both fields; an empty selection unlocks them.
                if (selected.length() > 0) { count.setText(String.valueOf(selected.length())); kind.setSelection(0); count.setEnabled(false); kind.setEnabled(false); } else { count.setEnabled(true); kind.setEnabled(true); } }).setNegativeButton("取消", null).show();
        })));
        root.addView(ui.button("发送红包", () -> {
            try {
                // Amount, count and how the total divides into shares are validated first, and any
                // exception shows its message.
                long total = NativeBusinessPolicy.cents(amount.getText().toString()); int number = direct ? 1 : NativeBusinessPolicy.cashCount(count.getText().toString()); NativeBusinessPolicy.cashDistribution(total, number);
                JSONObject body = ui.json("action", "create", "conversationId", conversation.optString("id"), "amount", Long.toString(total), "count", number, "kind", direct || kind.getSelectedItemPosition() == 0 ? "equal" : "random", "greeting", greeting.getText().toString().trim());
                if (recipients[0].length() > 0) body.put("recipientIds", recipients[0]);
                // Sending needs confirmation and then the financial check before the body goes to
                // the cash endpoint.
                NativeDialogs.builder(activity, api).setTitle("确认红包").setMessage(NativeBusinessPolicy.money(total) + " · " + number + " 份\n" + greeting.getText().toString() + "\n从可用余额预留，未领取部分按原契约退回").setNegativeButton("返回修改", null).setPositiveButton("确认发送红包", (ignored, button) -> ensure(true, () -> { if (current()) commit.accept(BASE.replace("/community/business", "/cash"), body); })).show();
            } catch (Exception error) { ui.status(error.getMessage()); }
        }));
    }

    private void packet() {
        // An id outside the allowed pattern renders nothing beyond the page header.
        if (!packetId.matches("[A-Za-z0-9_-]{8,100}")) return;
        getPath("/api/plugins/wallet-redpacket/cash?action=detail&id=" + NativeMainActivity.enc(packetId), detail -> {
            JSONObject packet = detail.optJSONObject("packet"); LinearLayout root = body(); if (packet == null) { row(root, "红包", "暂时无法读取，请稍后核对"); return; }
            row(root, packet.optString("greeting", "红包"), "总额 " + NativeBusinessPolicy.money(packet.optLong("amount")) + " · " + packet.optInt("count") + "份 · 已领取" + packet.optInt("claimed") + "份"); row(root, "有效期", NativeDates.format(packet.optLong("expires")));
            // Shows the user's own claim if present, a claim button while the packet is open, or
            // the status label otherwise; claiming commits without a verification check.
            JSONObject mine = packet.optJSONObject("mine"); if (mine != null) row(root, "已领取", NativeBusinessPolicy.money(mine.optLong("amount"))); else if ("open".equals(packet.optString("status"))) root.addView(ui.button("领取红包", () -> commit.accept(BASE.replace("/community/business", "/cash"), ui.json("action", "claim", "id", packetId)))); else row(root, "红包状态", NativeBusinessPolicy.status(packet.optString("status")));
            JSONArray claims = NativeUi.array(packet, "recentClaims"); for (int index = 0; index < claims.length(); index++) { JSONObject claim = claims.optJSONObject(index); row(root, claim.optBoolean("mine") ? "你" : "领取成员", NativeBusinessPolicy.money(claim.optLong("amount")) + " · " + NativeDates.format(claim.optLong("created"))); }
        });
    }

    /**
     * Drops selections and preview bitmaps only; retained photo files and their records stay on
     * disk.
     */
    private void clearMaterials() {
        materials.clear();
        pickers.clear();
        for (android.widget.ImageView preview : previews.values()) preview.setImageDrawable(null);
        previews.clear();
    }
    void leave() { clearMaterials(); }

    /**
     * After close, current() is false, so every pending callback is ignored.
     */
    void close() {
        closed = true;
        clearMaterials();
    }

}
