/*
 * Polls the incoming-calls endpoint every five seconds on the main thread for the account that
 * enroll registered, and mirrors the ringing calls as notifications, one per call id. enroll
 * stores the client and the user id in static fields and starts the service, and each start
 * restarts the poll. read stops the service and clears the notifications once the client is signed
 * out or holds another user. show compares the new ringing set with the shown set, and onDestroy
 * drops pending polls and every shown notification.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * While the enrolled account stays signed in, reads the ringing calls and keeps one notification
 * per ringing call, opening NativeMainActivity; a call that stops ringing loses its notification.
 */
public final class NativeCallNotificationService extends Service {
  private static final String CHANNEL = "native-call-incoming";
  private static final String TAG = "native-call:";
  private static final int NOTICE = 7425;
  private static final long EVERY_MS = 5000;
  /**
   * Static so that a later enroll can swap the client and the owner; both are read and written
   * under the class lock.
   */
  private static NativeApiClient enrolledApi;
  private static String enrolledOwner;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Set<String> shown = new HashSet<>();
  private final Runnable tick = this::read;
  /**
   * Keeps a tick from sending a second request while one is still in flight.
   */
  private boolean reading;
  private boolean stopped;

  static void enroll(Activity activity, NativeApiClient api) {
    JSONObject user = api.user();
    if (user == null) return;
    synchronized (NativeCallNotificationService.class) {
      enrolledApi = api;
      enrolledOwner = user.optString("id");
    }
    activity.startService(new Intent(activity, NativeCallNotificationService.class));
  }

  @Override public void onCreate() {
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "来电提醒", NotificationManager.IMPORTANCE_HIGH));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Removing before posting keeps repeated starts from queuing several ticks.
    handler.removeCallbacks(tick);
    handler.post(tick);
    return START_NOT_STICKY;
  }

  private void read() {
    if (stopped || reading) return;
    NativeApiClient api;
    String owner;
    synchronized (NativeCallNotificationService.class) { api = enrolledApi; owner = enrolledOwner; }
    JSONObject user = api == null ? null : api.user();
    if (user == null || !api.authenticated() || !user.optString("id").equals(owner)) {
      // Signed out or another account: nothing of the old account stays on screen.
      show(new JSONArray());
      stopSelf();
      return;
    }
    reading = true;
    long epoch = api.epoch();
    // The poll is bound to the current epoch, and its answer is ignored if the epoch moved. The
    // next tick is scheduled after every answer, success or failure, so the five seconds count
    // from completion.
    api.get("/api/plugins/calls/incoming", epoch).whenComplete((value, error) -> handler.post(() -> {
      reading = false;
      if (stopped) return;
      if (error == null && api.epoch() == epoch) show(value.optJSONArray("calls"));
      handler.postDelayed(tick, EVERY_MS);
    }));
  }

  private void show(JSONArray calls) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    Set<String> ringing = new HashSet<>();
    if (calls != null) for (int index = 0; index < calls.length(); index++) {
      JSONObject call = calls.optJSONObject(index);
      if (call == null || call.optString("id").isEmpty()) continue;
      // A call without a state counts as ringing.
      if (!call.optString("state", "ringing").equals("ringing")) continue;
      String id = call.optString("id");
      ringing.add(id);
      // A call that is already shown is not notified again, so a notification the user dismissed
      // stays gone while the call keeps ringing.
      if (shown.contains(id)) continue;
      // Tapping the notification opens NativeMainActivity in a new task, or reuses it if it is
      // already on top.
      Intent open = new Intent(this, NativeMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      Notification notice = new Notification.Builder(this, CHANNEL)
          .setSmallIcon(R.drawable.app_icon)
          .setContentTitle(call.optString("callerName", "联系人"))
          .setContentText("video".equals(call.optString("kind")) ? "邀请你视频通话" : "邀请你语音通话")
          .setCategory(Notification.CATEGORY_CALL)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setAutoCancel(true)
          .setContentIntent(PendingIntent.getActivity(this, NOTICE, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
          .build();
      // A refused notify is skipped, and the id still counts as shown.
      try { manager.notify(TAG + id, NOTICE, notice); } catch (SecurityException ignored) {}
    }
    // Notifications of calls missing from this answer are cancelled before the shown set is
    // replaced.
    for (String id : shown) if (!ringing.contains(id)) manager.cancel(TAG + id, NOTICE);
    shown.clear();
    shown.addAll(ringing);
  }

  @Override public void onDestroy() {
    stopped = true;
    handler.removeCallbacksAndMessages(null);
    NotificationManager manager = getSystemService(NotificationManager.class);
    for (String id : shown) manager.cancel(TAG + id, NOTICE);
    shown.clear();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
