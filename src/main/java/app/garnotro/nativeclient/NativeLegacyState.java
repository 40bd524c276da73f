/*
 * Tracks which user the native client acts for and keeps that user's unsent-message outbox in step
 * with the API session. expect and logout set the expected user. adopt and restoreRemembered
 * accept an owner only once the API client's authenticated user id matches it, then start refresh
 * and retryPending. refresh counts pending messages and journal operations on the disk lane and
 * publishes them as JSON. Recovery reads pending messages on the lane, removes duplicates and
 * resends them through RecoveryBatch, at most four at a time, confirming each on disk. Recovery
 * fields are changed on the UI thread, and each async step rechecks owner, API epoch and
 * generation so results from a stale session are dropped.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLegacyState implements AutoCloseable {
    private final Activity activity;
    private final NativeApiClient api;
    private final NativeMessageStore messages;
    private final NativeDraftStore drafts;
    private final NativeOperationJournal journal;
    /**
     * Every store read and write in this class is submitted to this lane, including the final
     * store closes in close.
     */
    private final NativeWorkLane disk = new NativeWorkLane("native-private-io", 1);
    private volatile boolean closed;
    /**
     * At most one refresh task is in flight; a caller that loses the compareAndSet returns, and
     * the running task queues another refresh if the owner changed meanwhile.
     */
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    /**
     * The adopted user, set only after the session's user id matched; an empty value means no
     * owner, and expect clears it whenever it differs from expectedOwner.
     */
    private volatile String owner = "";
    private volatile String description = "";
    private volatile String expectedOwner = "";
    private volatile boolean pumping;
    /**
     * Raised by invalidateRecovery and startRecovery on the UI thread; a callback carrying an
     * older value is ignored.
     */
    private long recoveryGeneration;
    private RecoveryBatch<JSONObject> recovery;
    private boolean dispatchingRecovery;
    private String lastRestoreOwner = "";
    private long lastRestoreAt;
    private volatile boolean restoring;
    /**
     * Keys of in-flight sends, built as user, epoch, conversation and client message id joined by
     * newlines; a failed add means that exact message is already being sent.
     */
    private final Set<String> sending = new HashSet<>();
    /**
     * Parameters of the current batch, which settleRecovery uses to resume it when a finishing
     * send belonged to an older batch.
     */
    private String recoveryUser = "";
    private long recoveryApiEpoch;

    NativeLegacyState(Activity activity) {
        this.activity = activity;
        api = new NativeApiClient(activity, "https://chat.example");
        messages = new NativeMessageStore(activity, "https://chat.example");
        drafts = new NativeDraftStore(activity, "https://chat.example");
        journal = new NativeOperationJournal(activity, "https://chat.example");
    }

    boolean authenticated() { return api.authenticated(); }
    NativeApiClient api() { return api; }

    /**
     * A null user is treated as empty. Recovery is invalidated only when the expected user
     * actually changes, so calling expect("a") twice keeps a running batch.
     */
    void expect(String user) {
        if (user == null) user = "";
        boolean same = user.equals(expectedOwner);
        expectedOwner = user;
        if (!expectedOwner.equals(owner)) {
            owner = "";
            description = "";
        }
        if (!same) invalidateRecovery();
    }

    /**
     * True only when the expected, adopted and API-reported user ids all agree and the session is
     * authenticated; owner is compared again after api.user() because it may change on another
     * thread.
     */
    boolean activeOwner(String user) {
        if (closed || !expectedOwner.equals(user)
                || user == null || user.isEmpty() || !user.equals(owner) || !api.authenticated()) return false;
        JSONObject active = api.user();
        return active != null && user.equals(active.optString("id")) && user.equals(owner);
    }

    /**
     * On failure, or if the expected user changed or the session resolved to another id, nothing
     * is set and success never runs.
     */
    void adopt(String cookie, String user, Runnable success) {
        api.adoptBrowserSession(cookie).whenComplete((ignored, error) -> {
            if (closed || !user.equals(expectedOwner) || error != null || api.user() == null || !user.equals(api.user().optString("id"))) return;
            owner = user;
            description = "";
            refresh();
            retryPending();
            success.run();
        });
    }

    /**
     * Delivers a cookie string, or null, on the UI thread unless the state has closed. Store read
     * errors are swallowed and leave the cookie null.
     */
    void readRememberedCookie(Consumer<String> callback) {
        disk.execute(() -> {
            String stored = "";
            String cookie = null;
            long expires = 0L;
            String user = "";
            try {
                JSONObject value = new NativeSessionStore(activity, "https://chat.example").session();
                if (value != null) {
                    stored = value.optString("cookie");
                    expires = value.optLong("expiresAt");
                    JSONObject identity = value.optJSONObject("user");
                    if (identity != null) user = identity.optString("id");
                    if (expires > System.currentTimeMillis() && stored.matches("chat_session=[A-Za-z0-9_-]{43}")) {
                        // Max-Age is the remaining lifetime in whole seconds, at least 1: 90 000
                        // ms left gives 90, while 900 ms left gives 0 and is raised to 1.
                        cookie = stored + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=" + Math.max(1L, (expires - System.currentTimeMillis()) / 1000L);
                    }
                }
            } catch (Exception ignored) { }
            // An expired but well-formed web session is renewed through the remembered native session.
            if (cookie == null && expires <= System.currentTimeMillis() && stored.matches("chat_session=[A-Za-z0-9_-]{43}")
                    && !user.isEmpty() && api.hasRememberedSession()) {
                String storedCookie = stored;
                String storedUser = user;
                // The epoch captured before the restore is passed both to the restore and to
                // verifiedWebCookie, so the returned cookie is checked against that same epoch.
                long epoch = api.epoch();
                api.restoreSessionForWeb(storedCookie, storedUser, epoch).whenComplete((parsed, error) -> {
                    if (closed) return;
                    String verified = error == null ? api.verifiedWebCookie(epoch, storedUser, storedCookie) : null;
                    activity.runOnUiThread(() -> { if (!closed) callback.accept(verified); });
                });
                return;
            }
            String result = cookie;
            activity.runOnUiThread(() -> { if (!closed) callback.accept(result); });
        });
    }

    /**
     * The service is enrolled only after the registration POST completes without error.
     */
    void enrollNotifications() {
        if (!authenticated()) return;
        api.post("/api/calls/notifications/register", new JSONObject()).whenComplete((response, error) -> {
            if (closed || error != null) return;
            NativeCallNotificationService.enroll(activity, api);
        });
    }

    /**
     * Three paths: an already active owner enters at once; an API session already holding this
     * user is adopted locally; otherwise the remembered session is restored, one attempt at a
     * time.
     */
    void restoreRemembered(String user, Runnable entered) {
        if (closed || !user.equals(expectedOwner) || user.isEmpty()) return;
        if (activeOwner(user)) { entered.run(); return; }
        JSONObject active = api.user();
        if (active != null && user.equals(active.optString("id"))) {
            owner = user;
            description = "";
            refresh();
            retryPending();
            entered.run();
            return;
        }
        if (restoring || !api.hasRememberedSession()) return;
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic. An attempt at 10 000 ms followed by one at 35 000 ms for
        // the same user is skipped, since 25 000 is under 30 000.
        if (user.equals(lastRestoreOwner) && now - lastRestoreAt < 30_000L) return;
        lastRestoreOwner = user; lastRestoreAt = now; restoring = true;
        long epoch = api.epoch();
        api.restoreSession().whenComplete((payload, error) -> {
            restoring = false;
            // restoring is cleared first so later attempts are possible even when this result is
            // dropped because the epoch moved, the user changed or the restore failed.
            if (closed || epoch != api.epoch() || !user.equals(expectedOwner) || error != null) return;
            JSONObject recovered = api.user();
            if (recovered == null || !user.equals(recovered.optString("id"))) return;
            owner = user;
            description = "";
            refresh();
            retryPending();
            entered.run();
        });
    }

    /**
     * The ids are cleared before the session, so callbacks that complete afterwards find no
     * expected owner.
     */
    void logout() { expectedOwner = ""; owner = ""; description = ""; invalidateRecovery(); api.clearSession(); }
    String pendingDescription() { return description; }

    void refreshPending() { refresh(); }

    /**
     * Writes on the UI thread and only while the user and epoch are still current, so a slow count
     * for an earlier user cannot overwrite a newer description.
     */
    private void describe(String user, long epoch, String value) {
        activity.runOnUiThread(() -> { if (recoveryCurrent(user, epoch)) description = value; });
    }

    private void refresh() {
        String user = owner;
        if (user.isEmpty() || closed || !refreshQueued.compareAndSet(false, true)) return;
        long epoch = api.epoch();
        // The flag must be released on this early return, or no later refresh could ever start.
        if (!recoveryCurrent(user, epoch)) { refreshQueued.set(false); return; }
        try {
            disk.execute(() -> {
                try {
                    if (!recoveryCurrent(user, epoch)) return;
                    try {
                        // Publishes the counts of pending messages and pending journal operations;
                        // any store error publishes an unavailable marker instead.
                        describe(user, epoch, NativeUi.json("messages", messages.pending(user).length(), "business", journal.pending(user).length()).toString());
                    } catch (Exception ignored) { describe(user, epoch, NativeUi.json("unavailable", true).toString()); }
                } finally {
                    refreshQueued.set(false);
                    // If the owner changed while counting, refresh runs again so the new owner
                    // gets a description.
                    if (!user.equals(owner) && !closed) refresh();
                }
            });
        } catch (RejectedExecutionException ignored) { refreshQueued.set(false); }
    }

    /**
     * Returns "" for an inactive user, a conversation id outside 1 to 128 allowed characters, or
     * any read error. Activity is rechecked after the reads, so a user switch mid-read also yields
     * "".
     */
    String draft(String user, String conversation) {
        String selectedOwner = owner;
        if (!activeOwner(user) || conversation == null || !conversation.matches("[A-Za-z0-9:_-]{1,128}")) return "";
        try {
            String text = drafts.read(selectedOwner, conversation);
            JSONObject reply = drafts.readReply(selectedOwner, conversation);
            if (!activeOwner(user)) return "";
            return NativeUi.json("body", text, "hasReply", reply != null).toString();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Cancelling the batch makes take return null; sends already in flight still settle and
     * release their slots.
     */
    private void invalidateRecovery() {
        activity.runOnUiThread(() -> {
            recoveryGeneration++; pumping = false;
            if (recovery != null) recovery.cancel();
            recovery = null;
        });
    }

    void retryPending() { activity.runOnUiThread(this::startRecovery); }

    /**
     * Skips while a load is pending (pumping) or while an existing batch still has queued or
     * active items.
     */
    private void startRecovery() {
        String user = owner;
        if (user.isEmpty() || closed || pumping || !activeOwner(user)
                || recovery != null && !recovery.drained()) return;
        long generation = ++recoveryGeneration;
        long epoch = api.epoch();
        pumping = true;
        try {
            disk.execute(() -> {
                try {
                    JSONArray saved = messages.pending(user);
                    // Records sharing a conversation and client message id collapse to the first
                    // one, keeping saved order; two copies of one message produce a single send.
                    LinkedHashMap<String, JSONObject> firstByMessage = new LinkedHashMap<>();
                    for (int index = 0; index < saved.length(); index++) {
                        JSONObject record = saved.optJSONObject(index);
                        if (record == null) continue;
                        String key = record.optString("conversationId") + "\n" + record.optString("clientMessageId");
                        firstByMessage.putIfAbsent(key, record);
                    }
                    activity.runOnUiThread(() -> {
                        // A changed generation means this load was superseded, so pumping is left
                        // to the newer run.
                        if (generation != recoveryGeneration) return;
                        pumping = false;
                        if (!recoveryCurrent(user, epoch)) return;
                        // The batch allows four active items, matching the four-slot limit on
                        // sending in pumpRecovery.
                        recovery = new RecoveryBatch<>(firstByMessage.values(), 4);
                        recoveryUser = user;
                        recoveryApiEpoch = epoch;
                        pumpRecovery(user, epoch, generation, recovery);
                    });
                } catch (Exception ignored) {
                    activity.runOnUiThread(() -> {
                        if (generation != recoveryGeneration) return;
                        pumping = false;
                        if (user.equals(owner)) description = NativeUi.json("unavailable", true).toString();
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            pumping = false;
            if (user.equals(owner)) description = NativeUi.json("unavailable", true).toString();
        }
    }

    private boolean recoveryCurrent(String user, long epoch) {
        return !closed && user.equals(owner) && epoch == api.epoch() && activeOwner(user);
    }
    /**
     * A batch that is no longer current is cancelled instead of pumped. After dispatch, a drained
     * current batch is cleared and the counts refreshed.
     */
    private void pumpRecovery(String user, long epoch, long generation,
                              RecoveryBatch<JSONObject> batch) {
        if (generation != recoveryGeneration || recovery != batch || !recoveryCurrent(user, epoch)) {
            batch.cancel();
            return;
        }
        // send can settle synchronously (bad ids or a throwing post), and settle calls back into
        // here; the guard makes that inner call return while the outer loop keeps taking items.
        if (dispatchingRecovery) return;
        dispatchingRecovery = true;
        try {
            // sending spans batches, so sends left over from a cancelled batch still hold slots.
            while (sending.size() < 4) {
                JSONObject item = batch.take();
                if (item == null) break;
                send(user, epoch, generation, batch, item);
            }
        } finally {
            dispatchingRecovery = false;
        }
        if (!batch.drained() || recovery != batch) return;
        recovery = null;
        refresh();
    }

    private void send(String user, long epoch, long generation,
                      RecoveryBatch<JSONObject> batch, JSONObject item) {
        String conversationId = item.optString("conversationId");
        String clientMessageId = item.optString("clientMessageId");
        String operation = user + "\n" + epoch + "\n"
                + conversationId + "\n" + clientMessageId;
        // Items with invalid ids, or already being sent, are finished without a request and
        // without being confirmed.
        if (!conversationId.matches("[A-Za-z0-9:_-]{1,128}")
                || !clientMessageId.matches("[A-Za-z0-9_-]{8,100}")
                || !sending.add(operation)) { batch.finish(item); return; }
        final CompletableFuture<JSONObject> future;
        JSONObject request = NativeUi.json("body", item.optString("body"),
                "clientMessageId", clientMessageId);
        // replyToId is copied only when the saved record has one.
        try { if (item.has("replyToId")) request.put("replyToId", item.get("replyToId")); } catch (Exception ignored) { }
        try {
            future = api.post("/api/conversations/" + NativeMainActivity.enc(conversationId) + "/messages",
                    request, epoch);
        } catch (RuntimeException ignored) { settleRecovery(user, epoch, generation, batch, item, operation); return; }
        try {
            future.whenComplete((response, error) -> activity.runOnUiThread(() -> {
                JSONObject message = response == null ? null : response.optJSONObject("message");
                // The response counts only when the echoed message matches conversation, client id
                // and sender; anything else settles the slot without confirming the record.
                if (error != null || !recoveryCurrent(user, epoch) || message == null
                        || !clientMessageId.equals(message.optString("clientMessageId"))
                        || !conversationId.equals(message.optString("conversationId"))
                        || !user.equals(message.optString("senderId"))) {
                    settleRecovery(user, epoch, generation, batch, item, operation);
                    return;
                }
                try {
                    disk.execute(() -> {
                        try {
                            // Checked again on the lane because the session may have changed while
                            // the response was delivered.
                            if (recoveryCurrent(user, epoch)) {
                                messages.confirm(user, conversationId, clientMessageId, message);
                            }
                        } catch (Exception ignored) { } finally {
                            // Settling in finally frees the slot even when confirm throws.
                            activity.runOnUiThread(() -> settleRecovery(
                                    user, epoch, generation, batch, item, operation));
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    settleRecovery(user, epoch, generation, batch, item, operation);
                }
            }));
        } catch (RuntimeException ignored) { settleRecovery(user, epoch, generation, batch, item, operation); }
    }

    private void settleRecovery(String user, long epoch, long generation,
                                RecoveryBatch<JSONObject> batch, JSONObject item, String operation) {
        // A false remove means this operation was already settled, so a second settle does
        // nothing.
        if (!sending.remove(operation)) return;
        batch.finish(item);
        if (closed) return;
        if (recovery == batch && generation == recoveryGeneration) {
            pumpRecovery(user, epoch, generation, batch);
        } else if (recovery != null) {
            pumpRecovery(recoveryUser, recoveryApiEpoch, recoveryGeneration, recovery);
        }
    }

    /**
     * A FIFO queue plus an identity set of active items; take keeps the active count at or below
     * parallelism, and the batch is drained once both are empty.
     */
    static final class RecoveryBatch<T> {
        private final ArrayDeque<T> waiting;
        private final Set<T> active = Collections.newSetFromMap(new IdentityHashMap<>());
        private final int parallelism;
        private boolean cancelled;

        RecoveryBatch(Collection<T> values, int parallelism) {
            if (parallelism < 1) throw new IllegalArgumentException();
            waiting = new ArrayDeque<>(values);
            this.parallelism = parallelism;
        }

        T take() {
            // With parallelism 4 and four active items this returns null until finish frees one.
            if (cancelled || active.size() >= parallelism) return null;
            T value = waiting.pollFirst();
            if (value != null) active.add(value);
            return value;
        }

        void finish(T value) { active.remove(value); }

        /**
         * Active items stay, so a cancelled batch drains only after its in-flight items finish.
         */
        void cancel() { cancelled = true; waiting.clear(); }

        boolean drained() { return waiting.isEmpty() && active.isEmpty(); }
    }
    @Override public void close() {
        if (closed) return;
        closed = true; api.close();
        // Submitted before shutdown so the lane still accepts the task that closes the stores.
        disk.execute(() -> { messages.close(); drafts.close(); journal.close(); });
        disk.shutdown();
    }
}
