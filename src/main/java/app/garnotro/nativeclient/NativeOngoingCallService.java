/*
 * begin stores the call's id, its failure callback and the application context in static fields,
 * then starts the service. onStartCommand reads them back under the class lock and goes foreground
 * only if the intent's id is still the active one. finish clears the fields and stops the service
 * only when given the active id, so a late finish for an earlier call leaves a newer call running.
 * If going foreground throws, the service stops itself and posts the recorded failure callback to
 * the main thread.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Keeps a live call running in the foreground (microphone, plus camera for video) with an ongoing
 * notification. One call at a time: finish stops it only for the call that began it.
 */
public final class NativeOngoingCallService extends Service {
  private static final String CHANNEL = "native-call-ongoing";
  private static final int NOTICE = 7426;
  /**
   * The application context rather than the activity, so finish can still stop the service after
   * that activity is gone.
   */
  private static Context application;
  private static String activeId;
  private static Runnable activeFailed;

  static void begin(Activity activity, String id, String kind, Runnable failed) {
    // The fields are set before the start intent is sent, so onStartCommand already sees this id
    // as active; a second begin replaces the first call's id and callback.
    synchronized (NativeOngoingCallService.class) {
      application = activity.getApplicationContext();
      activeId = id;
      activeFailed = failed;
    }
    activity.startForegroundService(new Intent(activity, NativeOngoingCallService.class)
        .putExtra("id", id).putExtra("kind", kind));
  }

  static void finish(String id) {
    Context context;
    synchronized (NativeOngoingCallService.class) {
      if (id == null || !id.equals(activeId)) return;
      activeId = null;
      activeFailed = null;
      context = application;
    }
    // stopService is called outside the lock; onDestroy then removes the notification.
    if (context != null) context.stopService(new Intent(context, NativeOngoingCallService.class));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no id and is stopped by the check below.
    String id = intent == null ? null : intent.getStringExtra("id");
    Runnable failed;
    synchronized (NativeOngoingCallService.class) {
      // A start for a call that already finished stops at once.
      if (id == null || !id.equals(activeId)) { stopSelf(startId); return START_NOT_STICKY; }
      failed = activeFailed;
    }
    // Any kind other than "video" is shown and typed as a voice call.
    boolean video = "video".equals(intent.getStringExtra("kind"));
    try {
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL, "通话进行中", NotificationManager.IMPORTANCE_LOW));
      // SINGLE_TOP makes a tap on the notification reuse the main activity when it is already on
      // top rather than stack another one.
      Intent open = new Intent(this, NativeMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      Notification notice = new Notification.Builder(this, CHANNEL)
          .setSmallIcon(R.drawable.app_icon)
          .setContentTitle(video ? "视频通话进行中" : "语音通话进行中")
          .setContentText("点按返回通话")
          .setOngoing(true)
          .setCategory(Notification.CATEGORY_CALL)
          .setContentIntent(PendingIntent.getActivity(this, NOTICE, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
          .build();
      // From API 29 the foreground types are passed: microphone always, with camera added only for
      // a video call.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            | (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0));
      } else {
        startForeground(NOTICE, notice);
      }
    } catch (RuntimeException refused) {
      // For example a missing foreground-service permission or a start the system no longer allows.
      stopSelf(startId);
      // The callback read under the lock is posted to the main looper, so it runs after this
      // command has returned.
      if (failed != null) new Handler(Looper.getMainLooper()).post(failed);
    }
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    // STOP_FOREGROUND_REMOVE also takes the ongoing notification away.
    stopForeground(STOP_FOREGROUND_REMOVE);
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
