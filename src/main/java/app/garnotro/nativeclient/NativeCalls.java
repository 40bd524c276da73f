/*
 * Runs one-to-one voice and video calls over WebRTC. A REST call record under PREFIX serves as the
 * signalling channel for offers, answers, ICE candidates, heartbeats and the end of the call. A
 * call starts from start or from an accepted incoming dialog and passes through begin (runtime
 * permissions), beginAuthorized (foreground service, panel, recovery journal, server create or
 * read), and ensureIce and initialize (peer connection and media). From there a 700 ms poll loop
 * applies the remote description and candidates until end tears everything down. Most signalling
 * work runs on the single signal executor, and asynchronous callbacks recheck current(call) so
 * results for an ended call, another account or a changed api epoch are dropped. Signalling
 * generations, fenced by SignalFence, let either side restart ICE without creating a new call
 * record.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class NativeCalls implements AutoCloseable {
  /**
   * Request code passed to requestPermissions in begin; onRequestPermissionsResult handles only
   * results carrying this code.
   */
  public static final int CALL_PERMISSION = 7424;
  private static final String PREFIX = "/api/plugins/calls";
  /**
   * Process-wide flag guarded by the NativeCalls class lock in initialize, so
   * PeerConnectionFactory.initialize runs at most once however many calls are made.
   */
  private static boolean initialized;
  private final Activity activity;
  private final NativeApiClient api;
  private final Listener listener;
  /**
   * Signalling steps, ICE sending, polling, timers and teardown are queued on this one thread so
   * they run one at a time. Once close() shuts it down, execute silently drops new work.
   */
  private final ScheduledExecutorService signal = Executors.newSingleThreadScheduledExecutor();
  /**
   * The one active call, or null. A second call is refused while this is set, and end clears it
   * only if it still points at the call being ended.
   */
  private volatile Call call;
  /**
   * Request waiting on the system permission dialog. It blocks new calls and incoming checks until
   * onRequestPermissionsResult or close clears it.
   */
  private Pending permission;
  /**
   * Set by recordCurrentDiagnostic when no call is active; beginAuthorized consumes it once to
   * start metrics for the next call.
   */
  private volatile boolean diagnosticNext;
  private Ringtone incomingSound;
  private AlertDialog incomingDialog;
  /**
   * Id of the incoming call whose dialog was offered, or empty when none. checkIncoming uses it to
   * choose between listing new calls and watching this one for its end.
   */
  private String incomingId = "";
  /**
   * True while a checkIncoming request is in flight, so repeated triggers do not overlap.
   */
  private boolean checking;
  /**
   * Set by close. current, sameOwner and the UI callbacks check it so nothing reaches the listener
   * afterwards.
   */
  private volatile boolean closed;

  /**
   * Parses a server generation or sequence number. A null value yields missing as given, even when
   * that is -1. Anything else must be a finite whole Number in 0..Integer.MAX_VALUE, or an
   * IllegalArgumentException is thrown. For example, 3 and 3.0 give 3. 2.5 fails because its
   * double value differs from its long value, and -1 or 2147483648 fail the range check.
   */
  static int signalIndex(Object value, int missing) {
    if (value == null) return missing;
    if (!(value instanceof Number)) throw new IllegalArgumentException("信令编号类型不正确");
    Number number = (Number) value;
    long integer = number.longValue();
    double exact = number.doubleValue();
    if (!Double.isFinite(exact) || exact != integer || integer < 0 || integer > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("信令编号超出当前 Android 整数表示范围");
    }
    return (int) integer;
  }

  /**
   * Returns current + 1. A negative input throws IllegalArgumentException, and Integer.MAX_VALUE
   * throws ArithmeticException from incrementExact, which restartOffer catches to stop the
   * restart.
   */
  static int nextGeneration(int current) {
    if (current < 0) throw new IllegalArgumentException("信令代数无效");
    return Math.incrementExact(current);
  }

  /**
   * Builds the task run at a recovery deadline. It does nothing unless the call is still live, its
   * generation still equals expected and recovery is still flagged, so a later restart or a
   * finished recovery turns an old timer into a no-op. Otherwise it runs recovered or unconfirmed
   * depending on confirmed.
   */
  static Runnable recoveryCheck(BooleanSupplier live, IntSupplier currentGeneration,
      BooleanSupplier recovering, int expected, BooleanSupplier confirmed, Runnable recovered,
      Runnable unconfirmed) {
    return () -> {
      if (live.getAsBoolean() && currentGeneration.getAsInt() == expected && recovering.getAsBoolean()) {
        if (confirmed.getAsBoolean()) recovered.run(); else unconfirmed.run();
      }
    };
  }

  /**
   * A generation counts as connected only when the connection reports connected and both the
   * remote description and the server confirmation are at that generation. For example, generation
   * 2 with remote applied 2 but confirmed 1 gives false.
   */
  static boolean generationConnected(boolean rtcConnected, int generation, int remoteApplied,
      int confirmed) {
    return rtcConnected && remoteApplied == generation && confirmed == generation;
  }

  /**
   * Decides whether reconcile should start a fresh recovery. The server and remote description
   * must agree on the current generation and the local connection must be down. In addition,
   * either no recovery is running or the running one was already marked unconfirmed.
   */
  static boolean retryRecoveryAfterRead(boolean unconfirmed, boolean recovering, boolean localFailed,
      int generation, int remoteApplied, int confirmed) {
    return remoteApplied == generation && confirmed == generation
        && (unconfirmed || !recovering) && localFailed;
  }

  /**
   * Runs one teardown step and swallows any Throwable, so a failing release in end does not stop
   * the steps after it.
   */
  private static void quiet(Runnable action) { try { action.run(); } catch (Throwable ignored) {} }

  /**
   * Unwraps to the innermost cause, since futures wrap errors, and treats HTTP 401 or 403 from the
   * API as loss of access to the call.
   */
  private static boolean accessLost(Throwable error) {
    while (error != null && error.getCause() != null) error = error.getCause();
    return error instanceof NativeApiClient.ApiException
        && (((NativeApiClient.ApiException) error).status == 401
            || ((NativeApiClient.ApiException) error).status == 403);
  }

  /**
   * True only for a 404 whose API error code is CALL_NOT_FOUND; other 404s count as ordinary
   * failures.
   */
  private static boolean notFound(Throwable error) {
    while (error != null && error.getCause() != null) error = error.getCause();
    return error instanceof NativeApiClient.ApiException
        && ((NativeApiClient.ApiException) error).status == 404
        && "CALL_NOT_FOUND".equals(((NativeApiClient.ApiException) error).code);
  }

  /**
   * Receives status text and error messages; both are delivered through runOnUiThread.
   */
  public interface Listener {
    void onState(String state);
    void onError(String message);
  }

  public NativeCalls(Activity activity, NativeApiClient api, Listener listener) {
    this.activity = activity;
    this.api = api;
    this.listener = listener;
  }

  /**
   * Account id from the API session, or null when no user is signed in or the user has no id.
   */
  private String ownerId() {
    JSONObject user = api.user();
    return user == null ? null : user.optString("id", null);
  }

  /**
   * True while not closed and the recorded account and api epoch still match the session. Used for
   * work that has no Call yet, such as pending permissions and incoming dialogs.
   */
  private boolean sameOwner(String id, long epoch) {
    return !closed && id != null && id.equals(ownerId()) && epoch == api.epoch();
  }

  /**
   * Guard for asynchronous steps on a call. The call must still be the active one, this object
   * must not be closed, and its fence must not have ended and must still match the current account
   * and epoch.
   */
  private boolean current(Call target) {
    return call == target && !closed && target.fence.accepts(ownerId(), api.epoch());
  }

  /**
   * Builds a JSONObject from alternating key and value arguments. An odd count or a non-String key
   * fails and is reported as IllegalArgumentException.
   */
  private static JSONObject json(Object... values) {
    try {
      JSONObject result = new JSONObject();
      for (int index = 0; index < values.length; index += 2) {
        result.put((String) values[index], values[index + 1]);
      }
      return result;
    } catch (Exception exception) {
      throw new IllegalArgumentException("通话参数无效");
    }
  }

  /**
   * Hops to the UI thread and drops the message if close has run by then.
   */
  private void error(String message) {
    activity.runOnUiThread(() -> { if (!closed) listener.onError(message); });
  }

  /**
   * Applies status text on the UI thread only if the call is still current. Messages containing
   * either of the two marker phrases tested here show the panel's reconnect button, which runs
   * reconcile; other messages hide it.
   */
  private void state(Call target, String value) {
    activity.runOnUiThread(() -> {
      if (current(target)) {
        if (target.status != null) target.status.setText(value);
        if (target.panel != null) target.panel.reconnectButton.setVisibility(value.contains("待核对") || value.contains("暂不可用") ? View.VISIBLE : View.GONE);
        listener.onState(value);
      }
    });
  }

  /**
   * Recovery journal holding at most one record per server origin and account. A record is written
   * before a call is created on the server and cleared once its end is confirmed or the server no
   * longer knows the call.
   */
  private SharedPreferences journal() {
    return activity.getSharedPreferences("native-call-recovery", Activity.MODE_PRIVATE);
  }

  /**
   * Journal key combining the API origin and the account, so records from different servers or
   * accounts never collide.
   */
  private String key(String owner) { return api.origin() + "|" + owner; }

  /**
   * Registers a request with the call so end can cancel it. Completion removes it again, and if
   * the future is already complete the removal happens at once.
   */
  private <T> CompletableFuture<T> track(Call target, CompletableFuture<T> future) {
    target.requests.add(future);
    future.whenComplete((value, error) -> target.requests.remove(future));
    return future;
  }

  /**
   * Queues work on the signal thread, ignoring it once the executor is shut down or rejects it.
   */
  private void execute(Runnable action) {
    try { if (!signal.isShutdown()) signal.execute(action); } catch (RejectedExecutionException ignored) {}
  }

  public void start(String conversation, String peer, String kind) {
    start(conversation, peer, "联系人", kind);
  }

  /**
   * Reopens an existing call's panel instead of starting a second call. Otherwise it passes the
   * display name under outgoingName, which begin uses to tell an outgoing start from an incoming
   * record.
   */
  public void start(String conversation, String peer, String peerName, String kind) {
    if (showActive()) return;
    begin(conversation, peer, kind, json("outgoingName", peerName));
  }

  /**
   * Returns true when a current call exists, and shows its panel again if a dialog was built, so
   * the caller knows not to start another call.
   */
  public boolean showActive() {
    Call active = call;
    if (active == null || !current(active)) return false;
    if (active.dialog != null) {
      active.metrics.panelVisible = true;
      active.panel.show();
    }
    return true;
  }

  private void begin(String conversation, String peer, String kind, JSONObject details) {
    // Outgoing calls pass only the display name; an incoming call passes the server record.
    JSONObject incoming = details != null && details.has("outgoingName") ? null : details;
    if (closed) return;
    // An incoming acceptance gets through while incomingDialog may still be set, because that
    // dialog is the one being accepted; only outgoing starts are refused by it.
    if (call != null || permission != null || incomingDialog != null && incoming == null) { error("已有进行中的通话"); return; }
    String owner = ownerId();
    if (owner == null) { error("请先登录"); return; }
    if (!"audio".equals(kind) && !"video".equals(kind)) { error("通话类型无效"); return; }
    // Captures the account and api epoch now so that, after a permission dialog, beginAuthorized
    // can refuse to continue if the session changed.
    Pending request = new Pending();
    request.conversation = conversation; request.peer = peer;
    request.peerName = incoming != null ? incoming.optString("callerName", "联系人")
        : details != null ? details.optString("outgoingName", "联系人") : "联系人";
    request.kind = kind; request.owner = owner; request.epoch = api.epoch(); request.incoming = incoming;
    // The microphone is always required, the camera only for video. When anything is missing, the
    // request is parked in permission and resumed from onRequestPermissionsResult.
    List<String> needed = new ArrayList<>();
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      needed.add(Manifest.permission.RECORD_AUDIO);
    }
    if (kind.equals("video") && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      needed.add(Manifest.permission.CAMERA);
    }
    if (!needed.isEmpty()) {
      permission = request;
      activity.requestPermissions(needed.toArray(new String[0]), CALL_PERMISSION);
      return;
    }
    beginAuthorized(request);
  }

  private void beginAuthorized(Pending request) {
    // Rechecks the session because a permission dialog may have run in between, and refuses if
    // another call became active.
    if (!sameOwner(request.owner, request.epoch) || call != null) return;
    Call target = new Call();
    // Outgoing calls choose their own random id, which is sent to the server in create; incoming
    // calls reuse the id from the server record.
    target.id = request.incoming == null ? UUID.randomUUID().toString() : request.incoming.optString("id");
    target.owner = request.owner; target.epoch = request.epoch;
    target.fence = new SignalFence(request.owner, request.epoch);
    target.kind = request.kind; target.conversation = request.conversation; target.peer = request.peer; target.peerName = request.peerName;
    target.incoming = request.incoming != null; target.metrics = new NativeCallMetrics(activity, target.id);
    // Made the active call before any asynchronous step, so current(target) holds for the
    // callbacks that follow.
    call = target;
    if (diagnosticNext) { diagnosticNext = false; execute(() -> { try { target.metrics.start(); } catch (Exception ignored) {} }); }
    // The service callback ends the call and notifies the server if the background service could
    // not start. A synchronous RuntimeException instead ends the call without a server request.
    try { NativeOngoingCallService.begin(activity, target.id, target.kind, () -> { if (current(target)) { error("通话后台运行未能启动，请核对系统权限"); end(target, true, "failed"); } }); }
    catch (RuntimeException exception) { error("通话运行权限未确认，没有开始媒体"); end(target, false, "end"); return; }
    // The six callbacks, in order: hang up, hide the panel while the call continues, toggle mute,
    // toggle the speaker, toggle the camera track, and run reconcile on the signal thread.
    target.panel = new NativeCallPanel(activity, target.peerName, target.kind,
        () -> end(target, true, "end"),
        () -> {
          if (current(target)) {
            target.metrics.panelVisible = false;
            target.panel.hide();
            listener.onState("通话继续中，可从聊天菜单返回通话");
          }
        },
        () -> { if (current(target)) { target.userMuted = !target.userMuted; applyMicrophone(target); target.panel.selected(target.panel.mute, target.userMuted, target.userMuted ? "取消静音" : "静音"); } },
        () -> { if (current(target)) { setSpeaker(target, !target.speakerOn); target.panel.selected(target.panel.speaker, target.speakerOn, target.speakerOn ? "关闭扬声器" : "开启扬声器"); } },
        () -> { if (current(target) && target.videoTrack != null) { boolean before = target.videoTrack.enabled(); target.videoTrack.setEnabled(!before); target.panel.selected(target.panel.camera, before, before ? "开启摄像头" : "关闭摄像头"); } },
        () -> execute(() -> reconcile(target)));
    target.dialog = target.panel.dialog; target.status = target.panel.status; target.local = target.panel.local; target.remote = target.panel.remote;
    // The journal check and server creation run on the signal thread, each step rechecking
    // current(target) because the user may hang up meanwhile.
    execute(() -> {
      try {
        if (!current(target)) return;
        String pending = journal().getString(key(target.owner), "");
        // A saved record for a different call means an earlier call may still be open on the
        // server. The user must end it first, and the new call is not started in either branch.
        if (!pending.isEmpty()) {
          JSONObject saved = new JSONObject(pending);
          String savedId = saved.optString("id");
          if (!savedId.equals(target.id)) {
            activity.runOnUiThread(() -> {
              if (!current(target)) return;
              NativeDialogs.builder(activity, api)
                  .setTitle("上次通话结果待核对")
                  .setMessage("先核对并结束上次通话，再发起新通话。")
                  .setPositiveButton("核对并结束上次通话", (dialog, which) -> track(target, api.request("PATCH", PREFIX + "/" + savedId, json("action", "end"), target.epoch)).whenComplete((ended, failure) -> {
                    if (!current(target)) return;
                    // Success or CALL_NOT_FOUND clears the old record and ends this unstarted call
                    // locally. Any other failure leaves the record in place for a later attempt.
                    if (failure != null && !notFound(failure)) {
                      state(target, "上次通话尚未确认结束，请稍后核对");
                      return;
                    }
                    execute(() -> { clearJournal(target.owner, savedId); end(target, false, "end"); });
                  }))
                  .setNegativeButton("取消", (dialog, which) -> end(target, false, "end"))
                  .show();
            });
            return;
          }
        }
        if (!current(target)) return;
        // The record is committed synchronously before the server create, so if the app dies right
        // after creating, the next start still finds the id. A failed commit jumps to the catch
        // below.
        if (!journal().edit().putString(key(target.owner), json("id", target.id, "conversationId", target.conversation, "kind", target.kind).toString()).commit()) throw new Exception("通话恢复记录无法保存");
        if (!current(target)) return;
        // Incoming calls read the existing server record; outgoing calls create it with the chosen
        // id. A failed request still starts polling so the outcome can be learned, and an ended
        // record finishes the call without a server request.
        track(target, target.incoming ? api.get(PREFIX + "/" + target.id, target.epoch)
            : api.post(PREFIX + "/create", json("id", target.id, "conversationId", target.conversation, "peerId", target.peer, "kind", target.kind), target.epoch)).whenComplete((result, error) -> {
          if (!current(target)) return;
          if (error != null) { state(target, "呼叫结果待核对，可保留原记录或挂断"); poll(target); return; }
          if ("ended".equals(result.optString("state"))) { end(target, false, "end"); return; }
          ensureIce(target); poll(target);
        });
      } catch (Exception exception) {
        // The catch reports the failure without ending the call, so the panel stays up for the
        // user to hang up or reconcile.
        state(target, "通话尚未开始，原记录未确认");
        error("通话初始化失败，请核对权限与本机音视频支持");
      }
    });
  }

  /**
   * Removes the journal entry only if it still names this call id, so ending an older call cannot
   * erase a newer call's record. A missing or unreadable entry makes the parse fail, and nothing
   * is removed.
   */
  private void clearJournal(String owner, String id) {
    String saved = journal().getString(key(owner), "");
    try { if (new JSONObject(saved).optString("id").equals(id)) journal().edit().remove(key(owner)).commit(); }
    catch (Exception ignored) {}
  }

  /**
   * Manual resynchronisation behind the reconnect button; the reconciling flag lets only one run
   * at a time. Depending on the server's answer it recreates a lost outgoing record, ends the
   * call, adopts a new generation, starts recovery, resends the local description or restarts ICE
   * sending.
   */
  private void reconcile(Call target) {
    if (!current(target) || target.reconciling) return;
    target.reconciling = true;
    state(target, "正在核对连接…");
    track(target, api.get(PREFIX + "/" + target.id, target.epoch)).whenComplete((value, error) -> execute(() -> {
      if (!current(target)) return;
      // CALL_NOT_FOUND for an outgoing call means the create never took effect, so it is sent
      // again with the same id. An incoming call cannot recreate the caller's record and falls
      // through to the plain error handling.
      if (error != null && notFound(error) && !target.incoming) {
        track(target, api.post(PREFIX + "/create", json("id", target.id, "conversationId", target.conversation, "peerId", target.peer, "kind", target.kind), target.epoch)).whenComplete((created, createError) -> execute(() -> {
          target.reconciling = false;
          if (!current(target)) return;
          if (createError != null) state(target, "连接结果仍待核对，请稍后重试");
          else if ("ended".equals(created.optString("state"))) end(target, false, "end");
          else ensureIce(target);
        }));
        return;
      }
      target.reconciling = false;
      if (error != null) {
        if (accessLost(error)) { state(target, "无法继续访问通话，已停止音视频"); end(target, true, "end"); return; }
        state(target, "连接结果仍待核对，请稍后重试");
        return;
      }
      if ("ended".equals(value.optString("state"))) { end(target, false, "end"); return; }
      // acceptGeneration may have rejected an out-of-date or unreadable generation; either way
      // nothing more is done with this read.
      if (!acceptGeneration(target, value) || !current(target)) return;
      ensureIce(target);
      // The local connection is disconnected or failed while server and remote sides agree on the
      // generation. The flags are cleared first because recover returns early while recovering is
      // set.
      if (target.pc != null && retryRecoveryAfterRead(target.recoveryUnconfirmed, target.recovering,
          target.connectionState == PeerConnection.PeerConnectionState.DISCONNECTED
              || target.connectionState == PeerConnection.PeerConnectionState.FAILED,
          target.generation, target.remoteAppliedGeneration, target.confirmedGeneration)) {
        target.recovering = false;
        target.recoveryUnconfirmed = false;
        recover(target); return;
      }
      // Resends the current local offer or answer in case its earlier PATCH was lost. An offer
      // ahead of the confirmed generation carries restart, matching what the description observer
      // sends.
      if (target.pc != null && target.pc.getLocalDescription() != null && target.localDescriptionGeneration == target.generation) {
        SessionDescription local = target.pc.getLocalDescription();
        String type = local.type == SessionDescription.Type.OFFER ? "offer" : "answer";
        JSONObject update = json("action", type, "generation", target.generation, "description",
            json("type", type, "sdp", local.description));
        try { if (type.equals("offer") && target.generation > target.confirmedGeneration) update.put("restart", true); }
        catch (Exception ignored) {}
        track(target, api.request("PATCH", PREFIX + "/" + target.id, update, target.epoch))
            .whenComplete((result, failure) -> execute(() -> {
              if (failure != null) { state(target, "协商结果仍待核对"); return; }
              if (current(target) && acceptGeneration(target, result)) {
                if (target.recovering) recoveryDeadline(target, target.generation);
                sendIce(target);
              }
            }));
      }
      // Resets the head candidate's attempt count so a candidate that used up its three tries is
      // sent again.
      if (!target.localIce.isEmpty() && !target.iceBusy) {
        target.localIce.peek().attempts = 0;
        sendIce(target);
      }
    }));
  }

  /**
   * Starts connection setup at most once. The initializing flag blocks repeats while the ICE
   * configuration is fetched, and is cleared only when that fetch fails, so a later poll or
   * reconcile can retry.
   */
  private void ensureIce(Call target) {
    if (!current(target) || target.pc != null || target.initializing) return;
    // failureStage names the phase in progress; the catch in initialize and the failed end request
    // report it.
    target.failureStage = "connection-config";
    target.initializing = true;
    track(target, api.get(PREFIX + "/" + target.id + "/ice-config", target.epoch)).whenComplete((config, error) -> {
      if (!current(target)) return;
      if (error != null) { target.initializing = false; state(target, "连接配置暂不可用，请核对连接"); return; }
      execute(() -> initialize(target, config));
    });
  }

  /**
   * Builds the per-call WebRTC stack on the signal thread: factory, peer connection, microphone
   * track, audio routing, and for video the camera track. Any throw, including from WebRTC, ends
   * the call with the failed action and the stage reached.
   */
  private void initialize(Call target, JSONObject config) {
    boolean authorized = current(target);
    try {
      if (authorized) {
        synchronized (NativeCalls.class) {
          if (!initialized) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(activity.getApplicationContext()).setEnableInternalTracer(false).createInitializationOptions());
            Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);
            initialized = true;
          }
        }
        // Each call gets its own EGL context, audio device module and factory, all released in
        // end.
        target.egl = EglBase.create();
        target.audioDevice = JavaAudioDeviceModule.builder(activity).createAudioDeviceModule();
        target.factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(target.audioDevice)
            .setVideoEncoderFactory(new DefaultVideoEncoderFactory(target.egl.getEglBaseContext(), true, true))
            .setVideoDecoderFactory(new DefaultVideoDecoderFactory(target.egl.getEglBaseContext()))
            .createPeerConnectionFactory();
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        JSONArray iceServers = config.optJSONArray("iceServers");
        // Each ICE server entry may give urls as an array or a single string. Every url becomes
        // its own IceServer sharing that entry's username and credential, and an entry with no url
        // aborts setup.
        if (iceServers != null) for (int index = 0; index < iceServers.length(); index++) {
          JSONObject item = iceServers.getJSONObject(index);
          Object urlValue = item.opt("urls");
          List<String> urls = new ArrayList<>();
          if (urlValue instanceof JSONArray) {
            JSONArray many = (JSONArray) urlValue;
            for (int cursor = 0; cursor < many.length(); cursor++) urls.add(many.getString(cursor));
          } else if (urlValue instanceof String) {
            urls.add((String) urlValue);
          }
          if (urls.isEmpty()) throw new Exception("ICE服务器地址为空");
          for (String url : urls) {
            servers.add(PeerConnection.IceServer.builder(url)
                .setUsername(item.optString("username", ""))
                .setPassword(item.optString("credential", ""))
                .createIceServer());
          }
        }
        PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(servers);
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Relay-only transport is used only when the config says exactly relay; any other or
        // missing value allows all candidate types.
        rtc.iceTransportsType = "relay".equals(config.optString("iceTransportPolicy"))
            ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;
        target.pc = target.factory.createPeerConnection(rtc, observer(target));
        if (target.pc == null) throw new Exception("PeerConnection不可用");
        target.audioSource = target.factory.createAudioSource(new MediaConstraints());
        target.audioTrack = target.factory.createAudioTrack("native-audio", target.audioSource);
        target.pc.addTrack(target.audioTrack, Collections.singletonList("native-media"));

        target.failureStage = "audio-unavailable";
        target.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The previous audio mode and speaker state are saved so end can restore them.
        target.previousAudioMode = target.audioManager.getMode();
        target.previousSpeaker = target.audioManager.isSpeakerphoneOn();
        // Focus changes arrive on another thread and are handled on the signal thread. A negative
        // change code, a focus loss, mutes outgoing audio until focus returns. Regaining focus
        // restores the in-call label only if media is connected.
        target.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setOnAudioFocusChangeListener(change -> execute(() -> {
              if (!current(target)) return;
              target.focusLost = change < 0;
              applyMicrophone(target);
              if (target.focusLost) state(target, "其他应用正在使用声音，返回后继续通话");
              else if (target.connectionState == PeerConnection.PeerConnectionState.CONNECTED) state(target, "通话中");
            }))
            .build();
        if (target.audioManager.requestAudioFocus(target.focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          throw new Exception("音频焦点不可用");
        }
        // Switches to communication mode, routes to the speaker by default only for video, and
        // applies the current mute state to the new audio track.
        target.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeaker(target, target.kind.equals("video"));
        applyMicrophone(target);

        target.failureStage = "capture-unavailable";
        if (target.kind.equals("video")) {
          // Renderer init must run on the UI thread; it is posted and not awaited, while camera
          // setup continues here.
          activity.runOnUiThread(() -> {
            if (current(target)) {
              target.local.init(target.egl.getEglBaseContext(), null);
              target.local.setMirror(true);
              target.remote.init(target.egl.getEglBaseContext(), null);
            }
          });
          // Prefers the Camera2 API when the device supports it. It picks the first front-facing
          // camera, otherwise the first camera listed, and fails setup when there is none.
          CameraEnumerator cameras = Camera2Enumerator.isSupported(activity) ? new Camera2Enumerator(activity) : new Camera1Enumerator(true);
          String selected = null;
          for (String name : cameras.getDeviceNames()) if (cameras.isFrontFacing(name)) { selected = name; break; }
          if (selected == null && cameras.getDeviceNames().length > 0) selected = cameras.getDeviceNames()[0];
          if (selected == null) throw new Exception("摄像头不可用");
          target.capturer = cameras.createCapturer(selected, null);
          if (target.capturer == null) throw new Exception("摄像头无法启动");
          target.texture = SurfaceTextureHelper.create("native-call-camera", target.egl.getEglBaseContext());
          target.videoSource = target.factory.createVideoSource(target.capturer.isScreencast());
          target.capturer.initialize(target.texture, activity, target.videoSource.getCapturerObserver());
          // Capture requests 640 by 480 at 24 frames per second. Frames go to the local preview
          // and to the metrics sink before the track is added to the connection.
          target.capturer.startCapture(640, 480, 24);
          target.videoTrack = target.factory.createVideoTrack("native-video", target.videoSource);
          target.videoTrack.addSink(target.local);
          target.videoTrack.addSink(target.metrics::sourceFrame);
          target.pc.addTrack(target.videoTrack, Collections.singletonList("native-media"));
        }
        target.failureStage = "negotiation";
        state(target, config.optBoolean("relayConfigured") ? "正在连接（中继可用）" : "正在直连（未配置中继）");
        // Only the caller creates the first offer; the callee waits for poll to apply the remote
        // offer and then answers.
        if (!target.incoming) target.pc.createOffer(description(target, "offer"), new MediaConstraints());
      }
    } catch (Throwable error) {
      // Only the audio stage gets the message about another app holding the sound; every other
      // stage shares the permission message.
      if (current(target)) error(target.failureStage.equals("audio-unavailable")
          ? "麦克风或声音正被其他应用占用，请关闭其他通话后重试"
          : "摄像头或麦克风未能打开，请检查系统权限后重试");
      end(target, true, "failed");
    }
  }

  /**
   * Applies the generation the server reports, defaulting to 0 when absent. A value below the
   * confirmed generation is an out-of-date read and is ignored. A higher value means the other
   * side restarted: it becomes both current and confirmed, descriptions and queued candidates are
   * discarded, and recovery starts with its deadline. For example, at generation 1 a server value
   * of 2 resets both applied markers to -1 and sets recovering, while a value of 1 only confirms.
   */
  private boolean acceptGeneration(Call target, JSONObject value) {
    final int generation;
    try { generation = signalIndex(value.opt("generation"), 0); }
    catch (IllegalArgumentException exception) {
      state(target, "信令代数无法核对，原通话保留，可点核对连接");
      return false;
    }
    if (generation < target.confirmedGeneration) return false;
    // serverAccepted latches once the server reports accepted; recover and restartOffer refuse to
    // run before that.
    if ("accepted".equals(value.optString("state"))) target.serverAccepted = true;
    if (generation > target.generation) {
      target.generation = generation;
      target.confirmedGeneration = generation;
      target.localDescriptionGeneration = -1;
      target.remoteAppliedGeneration = -1;
      target.localIce.clear();
      target.recovering = true;
      target.recoveryUnconfirmed = false;
      target.metrics.event("generation-adopted", generation);
      recoveryDeadline(target, generation);
      state(target, "正在恢复媒体连接，结果待核对…");
    } else if (generation == target.generation) {
      target.confirmedGeneration = generation;
    }
    // The server can ask the caller to restart. Only the caller acts on it, and only at the
    // current generation when no recovery is already running.
    if (!target.incoming && value.optBoolean("restartRequested")
        && generation == target.generation && !target.recovering) restartOffer(target);
    return true;
  }

  /**
   * Caller-side ICE restart. It moves to the next generation locally before the server confirms
   * it, so confirmedGeneration lags and the offer PATCH carries restart. For example, at
   * generation 3 confirmed 3, the new offer goes out as generation 4 with restart, and candidates
   * wait in sendIce until a server reply confirms 4.
   */
  private void restartOffer(Call target) {
    if (!current(target) || target.pc == null || target.recovering) return;
    if (!target.serverAccepted) { state(target, "呼叫尚未接通，原通话保留，可点核对连接"); return; }
    final int next;
    try { next = nextGeneration(target.generation); }
    catch (ArithmeticException exception) {
      // At the integer limit no restart is possible. The call stays up, marked recovering and
      // unconfirmed, for a manual check.
      target.recovering = true;
      target.recoveryUnconfirmed = true;
      state(target, "已到当前 Android 信令代数整数边界，原通话保留，请核对连接");
      return;
    }
    target.recovering = true;
    target.recoveryUnconfirmed = false;
    target.generation = next;
    target.localDescriptionGeneration = -1;
    target.remoteAppliedGeneration = -1;
    target.localIce.clear();
    target.metrics.event("restart-offer", target.generation);
    state(target, "正在恢复媒体连接，结果待核对…");
    // The generation must be bumped before description() is called, because the observer captures
    // target.generation when built and drops results for any other generation.
    MediaConstraints constraints = new MediaConstraints();
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
    target.pc.createOffer(description(target, "offer"), constraints);
    recoveryDeadline(target, target.generation);
  }

  /**
   * Starts recovery from the local side. The caller restarts ICE itself, while the callee sends a
   * restart-request PATCH stamped with its current generation and waits for the server to report a
   * higher one.
   */
  private void recover(Call target) {
    if (!current(target) || target.pc == null || target.recovering) return;
    if (!target.serverAccepted) { state(target, "呼叫尚未接通，原通话保留，可点核对连接"); return; }
    if (!target.incoming) { restartOffer(target); return; }
    target.recovering = true;
    target.recoveryUnconfirmed = false;
    int started = target.generation;
    target.metrics.event("restart-request", started);
    state(target, "正在请求恢复连接，结果待核对…");
    track(target, api.request("PATCH", PREFIX + "/" + target.id, json("action", "restart-request", "generation", started), target.epoch))
        .whenComplete((value, error) -> execute(() -> {
          // A reply that arrives after the generation moved on is ignored. A failed request marks
          // the recovery unconfirmed so reconcile can retry it.
          if (!current(target) || started != target.generation) return;
          if (error != null) {
            target.recoveryUnconfirmed = true;
            state(target, "恢复请求尚待核对，可点核对连接");
            return;
          }
          if (!acceptGeneration(target, value)) state(target, "恢复结果仍待核对，原通话保留");
        }));
    recoveryDeadline(target, started);
  }

  /**
   * Schedules the 18-second check for one generation. If the call is then connected at that
   * generation, recovery ends with the in-call label; otherwise recovery is flagged unconfirmed
   * and the user is pointed to reconcile.
   */
  private void recoveryDeadline(Call target, int observed) {
    signal.schedule(recoveryCheck(() -> current(target), () -> target.generation,
        () -> target.recovering, observed,
        () -> generationConnected(target.connectionState == PeerConnection.PeerConnectionState.CONNECTED,
            observed, target.remoteAppliedGeneration, target.confirmedGeneration),
        () -> {
          target.recovering = false;
          target.recoveryUnconfirmed = false;
          state(target, "通话中");
        },
        () -> {
          target.recoveryUnconfirmed = true;
          state(target, "恢复结果待核对，通话与原编号保留，可点核对连接");
        }), 18, TimeUnit.SECONDS);
  }

  /**
   * Reads the value after an ufrag token in a candidate line; for example, "typ host generation 0
   * ufrag Ab12 network-id 1" gives "Ab12". Returns an empty string for null or when no token is
   * present.
   */
  private static String iceUfrag(String candidate) {
    if (candidate == null) return "";
    Matcher matcher = Pattern.compile("(?:^|\\s)ufrag\\s+([^\\s]+)").matcher(candidate);
    return matcher.find() ? matcher.group(1) : "";
  }

  /**
   * Takes the first a=ice-ufrag line of the local SDP, trimmed; with several media sections only
   * the first is compared.
   */
  private static String localUfrag(SessionDescription description) {
    if (description == null) return "";
    Matcher matcher = Pattern.compile("(?m)^a=ice-ufrag:([^\\r\\n]+)").matcher(description.description);
    return matcher.find() ? matcher.group(1).trim() : "";
  }

  /**
   * Observer for createOffer or createAnswer, bound to the generation current when it is built. On
   * success it sets the local description, records its generation, PATCHes it to the server, then
   * tries to send queued candidates. Callbacks for a superseded generation do nothing.
   */
  private SdpObserver description(Call target, String type) {
    final int generation = target.generation;
    return new SdpObserver() {
      @Override public void onCreateSuccess(SessionDescription description) {
        execute(() -> {
          if (!current(target) || generation != target.generation) return;
          target.pc.setLocalDescription(new SdpObserver() {
            @Override public void onSetSuccess() {
              execute(() -> {
                if (!current(target) || generation != target.generation) return;
                target.localDescriptionGeneration = generation;
                JSONObject update = json("action", type, "generation", generation, "description", json("type", type, "sdp", description.description));
                // An offer for a generation the server has not yet confirmed is a restart, so the
                // server is told to move to the new generation.
                if (type.equals("offer") && generation > target.confirmedGeneration) {
                  try { update.put("restart", true); } catch (Exception ignored) {}
                }
                track(target, api.request("PATCH", PREFIX + "/" + target.id, update, target.epoch)).whenComplete((value, error) -> execute(() -> {
                  if (!current(target) || generation != target.generation) return;
                  if (error != null) { state(target, "协商结果待核对，原记录已保留"); return; }
                  // The server reply confirms the generation. For an answer, if media is already
                  // connected at this generation, recovery finishes here.
                  if (acceptGeneration(target, value)) {
                    if (type.equals("answer") && generationConnected(target.connectionState == PeerConnection.PeerConnectionState.CONNECTED, target.generation, target.remoteAppliedGeneration, target.confirmedGeneration)) {
                      target.recovering = false;
                      target.recoveryUnconfirmed = false;
                    }
                    sendIce(target);
                  }
                }));
                // Called right after queuing the PATCH so candidates can flow at once for an
                // unchanged generation; for a restart, sendIce holds them until the reply confirms
                // the new generation.
                sendIce(target);
              });
            }
            @Override public void onSetFailure(String ignored) { if (generation == target.generation) state(target, "本地协商未完成"); }
            @Override public void onCreateSuccess(SessionDescription ignored) {}
            @Override public void onCreateFailure(String ignored) {}
          }, description);
        });
      }
      @Override public void onCreateFailure(String ignored) { if (generation == target.generation) state(target, "通话协商未完成"); }
      @Override public void onSetSuccess() {}
      @Override public void onSetFailure(String ignored) {}
    };
  }

  /**
   * Connection callbacks arrive on WebRTC threads, and anything that touches call state is moved
   * onto the signal thread. Data channels are not used, so any channel the remote side opens is
   * closed at once.
   */
  private PeerConnection.Observer observer(Call target) {
    return new PeerConnection.Observer() {
      @Override public void onSignalingChange(PeerConnection.SignalingState ignored) {}
      @Override public void onIceConnectionChange(PeerConnection.IceConnectionState ignored) {}
      @Override public void onIceConnectionReceivingChange(boolean ignored) {}
      @Override public void onIceGatheringChange(PeerConnection.IceGatheringState ignored) {}
      @Override public void onIceCandidatesRemoved(IceCandidate[] ignored) {}
      @Override public void onAddStream(MediaStream ignored) {}
      @Override public void onRemoveStream(MediaStream ignored) {}
      @Override public void onDataChannel(DataChannel dataChannel) { dataChannel.close(); }
      @Override public void onRenegotiationNeeded() {}
      @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] ignored) { render(target, receiver.track()); }
      @Override public void onTrack(RtpTransceiver transceiver) { render(target, transceiver.getReceiver().track()); }
      @Override public void onIceCandidate(IceCandidate candidate) {
        execute(() -> {
          if (!current(target)) return;
          JSONObject value = json("candidate", candidate.sdp, "sdpMid", candidate.sdpMid == null ? JSONObject.NULL : candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex);
          // Sequence numbers come from the fence and keep rising across generations; -1 means the
          // counter passed Integer.MAX_VALUE or the fence ended.
          int sequence = target.fence.reserveIce();
          if (sequence < 0) { state(target, "ICE序号已到当前 Android 整数表示边界，原通话保留，请核对连接"); return; }
          target.localIce.add(new Ice(sequence, value, target.generation));
          sendIce(target);
        });
      }
      @Override public void onConnectionChange(PeerConnection.PeerConnectionState value) {
        execute(() -> {
          if (!current(target)) return;
          target.connectionState = value;
          target.metrics.event("pc-" + value.name().toLowerCase(Locale.ROOT), target.generation);
          // The change counter lets the delayed check see whether any other state change happened
          // during the three seconds. Recovery starts only if the connection is still disconnected
          // with no change in between, while failed recovers at once.
          long observed = ++target.connectionChanges;
          if (value == PeerConnection.PeerConnectionState.CONNECTED) {
            if (generationConnected(true, target.generation, target.remoteAppliedGeneration, target.confirmedGeneration)) {
              target.recovering = false;
              target.recoveryUnconfirmed = false;
              state(target, "通话中");
            } else {
              state(target, "媒体连接已建立，协商结果待核对");
            }
          } else if (value == PeerConnection.PeerConnectionState.DISCONNECTED) {
            state(target, "连接中断，正在等待恢复…");
            signal.schedule(() -> { if (current(target) && observed == target.connectionChanges && target.connectionState == PeerConnection.PeerConnectionState.DISCONNECTED) recover(target); }, 3, TimeUnit.SECONDS);
          } else if (value == PeerConnection.PeerConnectionState.FAILED) recover(target);
        });
      }
    };
  }

  /**
   * Only remote video tracks are rendered. Both onAddTrack and onTrack call here, so the set of
   * track ids keeps one track from getting the remote and metrics sinks twice.
   */
  private void render(Call target, MediaStreamTrack track) {
    if (!(track instanceof VideoTrack) || target.remote == null) return;
    execute(() -> {
      if (current(target) && target.rendered.add(track.id())) {
        VideoTrack video = (VideoTrack) track;
        video.addSink(target.remote);
        video.addSink(target.metrics::receivedFrame);
      }
    });
  }

  /**
   * Sends queued local candidates one at a time, in order. Nothing goes out until both the local
   * description and the server confirmation match the current generation.
   */
  private void sendIce(Call target) {
    if (!current(target) || target.iceBusy || target.localDescriptionGeneration != target.generation
        || target.confirmedGeneration != target.generation) return;
    // Drop queued candidates from an older generation or whose ufrag no longer
    // matches the current local description.
    while (!target.localIce.isEmpty()) {
      Ice head = target.localIce.peek();
      String candidate = iceUfrag(head.candidate.optString("candidate"));
      String local = localUfrag(target.pc.getLocalDescription());
      // An empty ufrag on either side is not taken as a mismatch, so such candidates are kept.
      if (head.generation == target.generation && (candidate.isEmpty() || local.isEmpty() || candidate.equals(local))) break;
      target.localIce.remove();
    }
    if (target.localIce.isEmpty()) return;
    Ice value = target.localIce.peek();
    // A head that has already failed three times blocks the queue until reconcile resets its
    // attempts.
    if (value.attempts >= 3) return;
    target.iceBusy = true;
    value.attempts++;
    track(target, api.request("PATCH", PREFIX + "/" + target.id, json("action", "ice", "generation", value.generation, "seq", value.seq, "candidate", value.candidate), target.epoch))
        .whenComplete((ignored, error) -> execute(() -> {
          target.iceBusy = false;
          if (!current(target)) return;
          // The queue changed or the generation moved while the request was out, so the decision
          // is redone from the new head rather than removing the wrong entry.
          if (value.generation != target.generation || target.localIce.peek() != value) { sendIce(target); return; }
          if (error == null) { target.localIce.remove(); sendIce(target); return; }
          // A failed send is retried after 700 ms, up to three attempts; after that the queue
          // waits for reconcile.
          if (value.attempts < 3) signal.schedule(() -> sendIce(target), 700, TimeUnit.MILLISECONDS);
          else state(target, "连接结果待核对，可点核对连接重试");
        }));
  }

  /**
   * Polling loop, rescheduled every 700 ms while the call is current. Each read may end the call,
   * adopt a generation, start setup, send a heartbeat, apply the remote description once per
   * generation, and feed in remote candidates that arrived after it.
   */
  private void poll(Call target) {
    if (!current(target)) return;
    // Stats are collected only when the metrics say a sample is due, with the current generation,
    // connection state and microphone state recorded alongside.
    if (target.pc != null && target.metrics.due()) {
      target.metrics.generation = target.generation;
      target.metrics.pcState = target.connectionState == null ? "new" : target.connectionState.name();
      target.metrics.audioEnabled = target.audioTrack != null && target.audioTrack.enabled();
      target.pc.getStats(report -> execute(() -> {
        if (current(target)) try { target.metrics.write(report); } catch (Exception ignored) {}
      }));
    }
    track(target, api.get(PREFIX + "/" + target.id, target.epoch)).whenComplete((value, error) -> execute(() -> {
      if (!current(target)) return;
      if (error == null) {
        if (value.optString("state").equals("ended")) { end(target, false, "end"); return; }
        // A rejected generation skips the remote description and candidates for this read but
        // keeps the loop running.
        if (!acceptGeneration(target, value)) {
          if (current(target)) signal.schedule(() -> poll(target), 700, TimeUnit.MILLISECONDS);
          return;
        }
        if (!current(target)) return;
        if (target.pc == null) ensureIce(target);
        // heartbeat starts at 0, so the first accepted read sends one at once. Later heartbeats go
        // at most every 15000 ms, and their results are not checked.
        if (value.optString("state").equals("accepted") && System.currentTimeMillis() - target.heartbeat > 15000) {
          target.heartbeat = System.currentTimeMillis();
          track(target, api.request("PATCH", PREFIX + "/" + target.id, json("action", "heartbeat"), target.epoch));
        }

        // acceptGeneration has already parsed this same field without error, so this call does not
        // throw here.
        int remoteGeneration = signalIndex(value.opt("generation"), 0);
        if (remoteGeneration == target.generation && target.pc != null && target.remoteAppliedGeneration != target.generation) {
          JSONObject remote = value.optJSONObject(target.incoming ? "offer" : "answer");
          final int observed = target.generation;
          // The callee applies the remote offer and the caller the remote answer. The fence lets
          // each generation start only once, so a poll arriving while setRemoteDescription is
          // still running does not apply it again.
          if (remote != null && target.fence.beginRemote(observed)) {
            SessionDescription remoteDescription = new SessionDescription(target.incoming ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER, remote.optString("sdp"));
            target.pc.setRemoteDescription(new SdpObserver() {
              @Override public void onSetSuccess() { execute(() -> {
                if (!current(target) || observed != target.generation) return;
                target.remoteAppliedGeneration = observed;
                // Once the remote offer is applied, the callee creates its answer; the caller
                // instead checks whether this completes the connection and ends recovery.
                if (target.incoming) target.pc.createAnswer(description(target, "answer"), new MediaConstraints());
                else if (generationConnected(target.connectionState == PeerConnection.PeerConnectionState.CONNECTED, target.generation, target.remoteAppliedGeneration, target.confirmedGeneration)) {
                  target.recovering = false;
                  target.recoveryUnconfirmed = false;
                }
              }); }
              // Reopening the generation in the fence lets the next poll try the same remote
              // description again.
              @Override public void onSetFailure(String ignored) { target.fence.remoteFailed(observed); if (observed == target.generation) state(target, "远端协商尚未完成"); }
              @Override public void onCreateSuccess(SessionDescription ignored) {}
              @Override public void onCreateFailure(String ignored) {}
            }, remoteDescription);
          }
        }
        // Remote candidates are applied only after the remote description of the same generation.
        // Entries are skipped if they have unreadable numbers, a missing sequence (parsed as -1),
        // another generation or an already applied sequence.
        if (remoteGeneration == target.generation && target.pc != null && target.remoteAppliedGeneration == target.generation) {
          JSONArray candidates = value.optJSONArray("ice");
          if (candidates != null) for (int index = 0; index < candidates.length(); index++) {
            JSONObject item = candidates.optJSONObject(index);
            if (item == null) continue;
            int candidateGeneration;
            int candidateSequence;
            try {
              candidateGeneration = signalIndex(item.opt("generation"), 0);
              candidateSequence = signalIndex(item.opt("seq"), -1);
            } catch (IllegalArgumentException exception) { continue; }
            JSONObject candidate = item.optJSONObject("candidate");
            if (candidateGeneration == target.generation && candidate != null
                && target.fence.canApplyRemoteIce(candidateGeneration, candidateSequence)) {
              String mid = candidate.isNull("sdpMid") ? null : candidate.optString("sdpMid");
              // Only candidates the connection accepts are recorded, so a rejected one is tried
              // again on the next poll.
              boolean accepted = target.pc.addIceCandidate(new IceCandidate(mid, candidate.optInt("sdpMLineIndex", 0), candidate.optString("candidate")));
              if (accepted) target.fence.remoteIceApplied(candidateGeneration, candidateSequence);
            }
          }
        }
      } else if (accessLost(error)) {
        state(target, "无法继续访问通话，已停止音视频");
        end(target, true, "end");
        return;
      }
      else state(target, "通话信令暂不可用，媒体状态尚未重新确认");
      // Reached after a successful read or any error other than lost access. Such errors leave
      // media untouched, and the loop goes on while the call is current.
      if (current(target)) signal.schedule(() -> poll(target), 700, TimeUnit.MILLISECONDS);
    }));
  }

  private void stopIncomingSound() {
    Ringtone sound = incomingSound;
    if (sound != null) {
      try { sound.stop(); } catch (RuntimeException ignored) {}
      incomingSound = null;
    }
  }

  /**
   * Rings with the default ringtone only in normal ringer mode with no interruption filter active.
   * Looping needs API 28, and any failure stops the sound.
   */
  private void startIncomingSound() {
    stopIncomingSound();
    try {
      AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      NotificationManager notifications = activity.getSystemService(NotificationManager.class);
      // Respect both the user's system sound profile and Do Not Disturb.
      if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
          || notifications.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return;
      incomingSound = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
      if (incomingSound == null) return;
      incomingSound.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
      if (Build.VERSION.SDK_INT >= 28) incomingSound.setLooping(true);
      incomingSound.play();
    } catch (RuntimeException exception) {
      stopIncomingSound();
    }
  }

  /**
   * Checks for incoming calls while no call, permission request or other check is active. With no
   * offered id, it lists incoming calls and offers only the first one. With an offered id, it
   * reads that call and, once it has ended, stops ringing and dismisses the dialog.
   */
  public void checkIncoming() {
    if (closed || call != null || permission != null || checking) return;
    String owner = ownerId();
    if (owner == null) return;
    long expected = api.epoch();
    checking = true;
    String previous = incomingId;
    api.get(previous.isEmpty() ? PREFIX + "/incoming" : PREFIX + "/" + previous, expected).whenComplete((value, error) -> {
      checking = false;
      if (!sameOwner(owner, expected) || call != null) return;
      if (!previous.isEmpty()) {
        // The id must still match, so a dialog for a different call that appeared meanwhile is not
        // dismissed.
        if (previous.equals(incomingId) && error == null && "ended".equals(value.optString("state"))) {
          AlertDialog visible = incomingDialog;
          incomingId = "";
          stopIncomingSound();
          if (visible != null) visible.dismiss();
        }
        return;
      }
      // Only one incoming dialog is shown at a time.
      if (error != null || incomingDialog != null) return;
      JSONArray values = value.optJSONArray("calls");
      if (values == null || values.length() == 0) return;
      JSONObject incoming = values.optJSONObject(0);
      if (incoming == null) return;
      // One-element array so the accept and decline lambdas can share a mutable flag.
      boolean[] accepted = new boolean[] {false};
      String callId = incomingId = incoming.optString("id");
      // Clears local dialog state and declines on the server only when this call is still the
      // offered one and was not accepted, so running it after an acceptance only clears state.
      Runnable decline = () -> {
        stopIncomingSound();
        incomingDialog = null;
        boolean unresolved = callId.equals(incomingId);
        if (unresolved) incomingId = "";
        if (unresolved && !accepted[0] && sameOwner(owner, expected)) {
          api.request("PATCH", PREFIX + "/" + callId, json("action", "decline"), expected);
        }
      };
      incomingDialog = NativeCallPanel.incoming(activity, incoming.optString("callerName", "联系人"),
          incoming.optString("kind"), () -> {
            accepted[0] = true;
            stopIncomingSound();
            AlertDialog visible = incomingDialog;
            if (visible != null) visible.dismiss();
            // The full server record is passed as details. It has no outgoingName key, so begin
            // treats the call as incoming and uses its callerName.
            if (sameOwner(owner, expected)) begin(incoming.optString("conversation"), incoming.optString("caller"),
                incoming.optString("kind"), incoming);
          }, () -> {
            AlertDialog visible = incomingDialog;
            if (visible != null) visible.dismiss();
          }, decline);
      startIncomingSound();
    });
  }

  /**
   * The microphone track is enabled only when the user has not muted and the app holds audio
   * focus.
   */
  private void applyMicrophone(Call target) {
    if (target.audioTrack != null) target.audioTrack.setEnabled(!target.userMuted && !target.focusLost);
  }

  /**
   * On API 31 and later, routes through the communication device API to the built-in speaker or
   * earpiece and records the choice so end can clear it. When no such device is accepted, or on
   * older versions, it falls back to setSpeakerphoneOn. speakerOn is stored even if routing fails.
   */
  private void setSpeaker(Call target, boolean enabled) {
    if (target.audioManager == null) return;
    target.speakerOn = enabled;
    if (Build.VERSION.SDK_INT >= 31) {
      for (AudioDeviceInfo candidate : target.audioManager.getAvailableCommunicationDevices()) {
        int type = enabled ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        if (candidate.getType() == type && target.audioManager.setCommunicationDevice(candidate)) {
          target.communicationSelected = true;
          return;
        }
      }
    }
    target.audioManager.setSpeakerphoneOn(enabled);
  }

  /**
   * Returns false for other request codes so the activity can handle them. The pending request is
   * consumed first. An empty result array, as from a cancelled request, counts as denied, and a
   * denied incoming call is declined on the server.
   */
  public boolean onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
    if (requestCode != CALL_PERMISSION) return false;
    Pending request = permission;
    permission = null;
    if (request == null) return true;
    boolean granted = results.length > 0;
    for (int result : results) granted = granted && result == PackageManager.PERMISSION_GRANTED;
    if (granted && sameOwner(request.owner, request.epoch)) beginAuthorized(request);
    else if (sameOwner(request.owner, request.epoch)) {
      error("未获得音视频权限，没有开始通话");
      if (request.incoming != null) api.request("PATCH", PREFIX + "/" + request.incoming.optString("id"), json("action", "decline"), request.epoch);
    }
    return true;
  }

  /**
   * Ends a call at most once, guarded by the fence. It detaches the call, cancels outstanding
   * requests, optionally tells the server with the given action, and clears the journal when the
   * end is confirmed. Media is released on the signal thread and views on the UI thread.
   */
  private void end(Call target, boolean notifyServer, String action) {
    if (target == null || !target.fence.endOnce()) return;
    NativeOngoingCallService.finish(target.id);
    if (call == target) call = null;
    // The snapshot copy is iterated under the list's lock because cancelling a future runs its
    // whenComplete callback, which removes it from the same list.
    synchronized (target.requests) {
      for (CompletableFuture<?> request : new ArrayList<>(target.requests)) request.cancel(true);
      target.requests.clear();
    }
    // Without a server request, or after the session changed, an already completed future is used,
    // so the journal is still cleared.
    CompletableFuture<JSONObject> finish = notifyServer && sameOwner(target.owner, target.epoch)
        ? api.request("PATCH", PREFIX + "/" + target.id, json("action", action, "client", "android", "failureStage", action.equals("failed") ? target.failureStage : ""), target.epoch)
        : CompletableFuture.completedFuture(json("state", "ended"));
    finish.whenComplete((value, error) -> {
      // The recovery record is kept unless the server confirmed the end or no longer has the call,
      // so the next start asks about it.
      // Once close() has shut the signalling thread, the record is cleared here instead.
      if (error != null && !notFound(error)) return;
      try { signal.execute(() -> clearJournal(target.owner, target.id)); } catch (RejectedExecutionException rejected) { clearJournal(target.owner, target.id); }
    });
    execute(() -> {
      target.metrics.event(notifyServer ? "local-" + action : "remote-ended", target.generation);
      target.metrics.end();
      if (target.audioTrack != null) quiet(() -> target.audioTrack.setEnabled(false));
      if (target.videoTrack != null) quiet(() -> target.videoTrack.setEnabled(false));
      // The connection is closed before the capturer, sources and factory that feed it are
      // disposed, and the factory is disposed before the audio device module it was built with.
      if (target.pc != null) {
        quiet(target.pc::close);
        quiet(target.pc::dispose);
        target.pc = null;
      }
      if (target.capturer != null) {
        try {
          target.capturer.stopCapture();
        } catch (InterruptedException interrupted) {
          // Restores the interrupt flag so code further up the signal thread still sees it.
          Thread.currentThread().interrupt();
        } catch (Throwable ignored) {}
        quiet(target.capturer::dispose);
      }
      if (target.videoTrack != null) quiet(target.videoTrack::dispose);
      if (target.videoSource != null) quiet(target.videoSource::dispose);
      if (target.texture != null) quiet(target.texture::dispose);
      if (target.audioTrack != null) quiet(target.audioTrack::dispose);
      if (target.audioSource != null) quiet(target.audioSource::dispose);
      if (target.factory != null) quiet(target.factory::dispose);
      if (target.audioDevice != null) quiet(target.audioDevice::release);
      if (target.audioManager != null) {
        // Undo the routing chosen in setSpeaker and restore the audio state saved at setup.
        if (Build.VERSION.SDK_INT >= 31 && target.communicationSelected) {
          quiet(target.audioManager::clearCommunicationDevice);
        }
        quiet(() -> target.audioManager.setSpeakerphoneOn(target.previousSpeaker));
        quiet(() -> target.audioManager.setMode(target.previousAudioMode));
        if (target.focus != null) quiet(() -> target.audioManager.abandonAudioFocusRequest(target.focus));
      }
      // Views and the EGL context are released on the UI thread, the renderers first since they
      // use that context. The final status is sent only if no new call has started.
      activity.runOnUiThread(() -> {
        if (target.dialog != null) quiet(target.dialog::dismiss);
        if (target.local != null) quiet(target.local::release);
        if (target.remote != null) quiet(target.remote::release);
        if (target.egl != null) quiet(target.egl::release);
        if (!closed && call == null) listener.onState("通话已结束");
      });
    });
  }

  /**
   * Starts metrics for the active call now, or flags the next call to start them.
   */
  public void recordCurrentDiagnostic() {
    Call target = call;
    if (target != null && current(target)) execute(() -> { try { target.metrics.start(); } catch (Exception ignored) {} });
    else if (!closed) diagnosticNext = true;
  }

  /**
   * Ringing stops while the activity is hidden and restarts when it returns with the incoming
   * dialog still showing.
   */
  public void activityVisible(boolean visible) {
    if (!visible) stopIncomingSound();
    else if (incomingDialog != null && incomingDialog.isShowing()) startIncomingSound();
    Call target = call;
    if (target != null) target.metrics.activityVisible = visible;
  }

  /**
   * end runs while closed is still false, so its sameOwner check passes and the server is told.
   * Its teardown task is queued before shutdown, which still runs already queued tasks.
   */
  @Override public void close() {
    permission = null;
    incomingId = "";
    stopIncomingSound();
    if (incomingDialog != null) { incomingDialog.dismiss(); incomingDialog = null; }
    Call target = call;
    if (target != null) end(target, true, "end");
    closed = true;
    signal.shutdown();
  }

  /**
   * Per-call signalling guard whose methods are all synchronized. It pins the account and epoch
   * the call began with, ends once, hands out local ICE sequence numbers, and tracks which remote
   * generation has started and which remote candidate sequences were applied in it.
   */
  static final class SignalFence {
    private final String owner;
    private final long epoch;
    private boolean ended;
    /**
     * A long, so the counter can hand out Integer.MAX_VALUE and then report exhaustion instead of
     * wrapping; the first calls return 0, 1, 2.
     */
    private long nextIce;
    private int remoteGeneration = -1;
    /**
     * True while the remote description for remoteGeneration is being or has been applied; cleared
     * by remoteFailed.
     */
    private boolean remoteStarted;
    private final Set<Integer> remoteIce = new HashSet<>();

    SignalFence(String owner, long epoch) {
      if (owner == null || owner.isEmpty()) throw new IllegalArgumentException("账号无效");
      this.owner = owner; this.epoch = epoch;
    }
    synchronized boolean accepts(String account, long currentEpoch) {
      return !ended && owner.equals(account) && epoch == currentEpoch;
    }
    /**
     * Returns true only to the first caller, which makes end idempotent; accepts fails from then
     * on.
     */
    synchronized boolean endOnce() {
      if (ended) return false;
      ended = true;
      remoteIce.clear();
      return true;
    }
    synchronized int reserveIce() {
      if (ended || nextIce > Integer.MAX_VALUE) return -1;
      int sequence = (int) nextIce;
      nextIce++;
      return sequence;
    }
    /**
     * The overloads without an argument use generation 0.
     */
    synchronized boolean beginRemote() { return beginRemote(0); }
    /**
     * Generations only move forward, and a generation may begin again only after remoteFailed. For
     * example beginRemote(2) is true, a second beginRemote(2) is false, after remoteFailed(2)
     * beginRemote(2) is true again, and beginRemote(1) is false.
     */
    synchronized boolean beginRemote(int generation) {
      if (ended || generation < 0 || generation < remoteGeneration
          || remoteStarted && generation == remoteGeneration) return false;
      // A new generation discards the set of applied remote sequences, since numbering is checked
      // per generation.
      if (generation > remoteGeneration) remoteIce.clear();
      remoteGeneration = generation;
      remoteStarted = true;
      return true;
    }
    synchronized void remoteFailed() { remoteFailed(0); }
    synchronized void remoteFailed(int generation) {
      if (!ended && generation == remoteGeneration) remoteStarted = false;
    }
    /**
     * A sequence of -1, which poll uses for a missing seq, is never applied.
     */
    synchronized boolean canApplyRemoteIce(int generation, int sequence) {
      return !ended && remoteStarted && generation == remoteGeneration
          && sequence >= 0 && !remoteIce.contains(sequence);
    }
    /**
     * Re-checks before recording, so a candidate from a generation that changed in between is not
     * recorded.
     */
    synchronized void remoteIceApplied(int generation, int sequence) {
      if (canApplyRemoteIce(generation, sequence)) remoteIce.add(sequence);
    }
  }

  /**
   * Snapshot of a call request kept across the permission dialog, including the session it was
   * made under; incoming holds the server record or null.
   */
  private static final class Pending { String conversation, peer, peerName, kind, owner; long epoch; JSONObject incoming; }
  /**
   * Queued local candidate; attempts counts its sends and is reset by reconcile.
   */
  private static final class Ice { final int seq; final JSONObject candidate; final int generation; int attempts; Ice(int seq, JSONObject candidate, int generation) { this.seq = seq; this.candidate = candidate; this.generation = generation; } }
  /**
   * Mutable state of one call. Generation markers use -1 for nothing applied yet, and fields read
   * by timers and callbacks are volatile.
   */
  private static final class Call {
    /**
     * Identity, the session the call belongs to, the view and WebRTC objects created in initialize
     * and released in end, and the audio state to restore. generation is the current signalling
     * generation.
     */
    String id, owner, kind, conversation, peer, peerName; long epoch; NativeCallPanel panel; Dialog dialog; NativeCallMetrics metrics; TextView status; SurfaceViewRenderer remote; SurfaceViewRenderer local; EglBase egl; PeerConnectionFactory factory; AudioDeviceModule audioDevice; PeerConnection pc; AudioSource audioSource; AudioTrack audioTrack; VideoSource videoSource; VideoTrack videoTrack; VideoCapturer capturer; SurfaceTextureHelper texture; AudioManager audioManager; AudioFocusRequest focus; boolean previousSpeaker; int previousAudioMode; volatile int generation;
    String failureStage = "setup";
    /**
     * confirmedGeneration is the last generation the server reported back; the two -1 markers
     * record which generation the local and remote descriptions belong to.
     */
    volatile int confirmedGeneration; volatile int localDescriptionGeneration = -1; volatile int remoteAppliedGeneration = -1; volatile boolean serverAccepted; volatile boolean recovering; volatile boolean recoveryUnconfirmed; volatile boolean iceBusy; volatile boolean reconciling; volatile boolean initializing; volatile PeerConnection.PeerConnectionState connectionState;
    SignalFence fence;
    /**
     * heartbeat is the time of the last heartbeat in milliseconds; connectionChanges counts
     * connection state changes for the disconnect timer.
     */
    boolean speakerOn; boolean userMuted; boolean communicationSelected; boolean focusLost; boolean incoming; long heartbeat; long connectionChanges;
    /**
     * rendered holds remote track ids that already have sinks, localIce is the ordered send queue,
     * and requests holds in-flight futures for end to cancel.
     */
    final Set<String> rendered = new HashSet<>(); final ArrayDeque<Ice> localIce = new ArrayDeque<>(); final List<CompletableFuture<?>> requests = Collections.synchronizedList(new ArrayList<>());
  }
}
