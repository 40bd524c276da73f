/*
 * Posts "new message" notifications for an Activity and maps a tapped notification back to its
 * conversation and message. When show gets an owner and a valid conversation id, it stores a route
 * record in shared preferences with a random nonce, the ids, the notification tag and a timestamp,
 * and puts the nonce on the click intent. hasPendingClick checks a click intent against stored
 * routes without consuming it, while takeRoute removes the matching record and returns JSON with
 * conversationId and messageId. clear empties the seen set and the stored routes and cancels this
 * class's active notifications.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMessageNotifications {
  static final String CHANNEL = "anminxin-messages-v1";
  static final String OPEN_ACTION = "app.garnotro.wechat.OPEN_MESSAGE_NOTIFICATION";
  static final String TAG = "anminxin-new-message";
  private static final String STORE = "native-notification-routes-v2";
  private static final String TOKEN = "notification_route_nonce";
  private static final int MAX_ROUTES = 16;
  /**
   * Route lifetime in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private static final long MAX_AGE = 24L * 60L * 60L * 1000L;
  private final Activity activity;
  /**
   * Message ids already notified by this instance, kept in insertion order so the oldest can be
   * evicted first.
   */
  private final LinkedHashSet<String> seen = new LinkedHashSet<>();

  NativeMessageNotifications(Activity activity) {
    this.activity = activity;
    // permission() reports "denied" while this channel is missing, so it is created before any
    // check runs.
    manager().createNotificationChannel(new NotificationChannel(CHANNEL, "新消息提醒", NotificationManager.IMPORTANCE_DEFAULT));
  }

  private NotificationManager manager() {
    return activity.getSystemService(NotificationManager.class);
  }

  String permission() {
    NotificationManager manager = manager();
    // Below API 33 there is no runtime notification permission. When posting is allowed, the
    // app-wide switch and the channel's importance still decide the result.
    if (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
      return manager.areNotificationsEnabled() && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE
          ? "granted"
          : "denied";
    }
    // The permission is not granted here, so the answer depends on a flag in a separate preference
    // file: "default" until it is set, "denied" after.
    boolean asked = activity.getSharedPreferences("full-ui-v1", 0).getBoolean("messagePermissionAsked", false);
    return asked ? "denied" : "default";
  }

  void settings() {
    Intent channel = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);
    // If the channel settings screen cannot be started, the app-level notification settings are
    // opened instead.
    try {
      activity.startActivity(channel);
    } catch (RuntimeException ignored) {
      activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }
  }

  private SharedPreferences records() {
    return activity.getSharedPreferences(STORE, 0);
  }
  private static boolean validConversationId(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{3,128}");
  }
  private static boolean noticeIntent(Intent intent) {
    return intent != null && OPEN_ACTION.equals(intent.getAction());
  }
  static boolean openedFromNotice(Intent intent) {
    return noticeIntent(intent);
  }
  synchronized boolean hasPendingClick(Intent intent) {
    if (!noticeIntent(intent)) return false;
    String nonce;
    try {
      nonce = intent.getStringExtra(TOKEN);
    } catch (RuntimeException error) {
      return false;
    }
    // A UUID string is 36 characters, but the pattern checks only length and character set.
    if (nonce == null || !nonce.matches("[0-9a-f-]{36}")) return false;
    JSONArray values = load();
    long now = System.currentTimeMillis();
    for (int index = 0; index < values.length(); index++) {
      JSONObject route = values.optJSONObject(index);
      // Only a fresh match counts. The record is left in place, so takeRoute can still consume it
      // later.
      if (route != null && nonce.equals(route.optString("nonce")) && fresh(route, now)) return true;
    }
    return false;
  }
  /**
   * Copies every element except the skipped index. An index out of range copies everything.
   */
  private static JSONArray removeAt(JSONArray values, int skipped) {
    JSONArray output = new JSONArray();
    for (int index = 0; index < values.length(); index++) {
      if (index != skipped) output.put(values.optJSONObject(index));
    }
    return output;
  }
  private JSONArray load() {
    try {
      // Stored text that is not valid JSON is treated as no routes instead of failing.
      return new JSONArray(records().getString("routes", "[]"));
    } catch (JSONException error) {
      return new JSONArray();
    }
  }
  private boolean save(JSONArray values) {
    // commit writes synchronously and returns whether the write succeeded. show and takeRoute
    // depend on that result.
    return records().edit().putString("routes", values.toString()).commit();
  }
  private static boolean fresh(JSONObject route, long now) {
    long at = route.optLong("at", 0);
    // Rejects a missing or zero timestamp and any timestamp in the future. For example, at = 1000
    // and now = 1000 + 86,400,001 is stale.
    return at > 0 && now >= at && now - at <= MAX_AGE;
  }
  synchronized String takeRoute(Intent intent, String owner) {
    if (!noticeIntent(intent) || owner == null || owner.isEmpty()) return "";
    String nonce;
    try {
      nonce = intent.getStringExtra(TOKEN);
    } catch (RuntimeException error) {
      return "";
    }
    if (nonce == null || !nonce.matches("[0-9a-f-]{36}")) return "";
    JSONArray values = load();
    long now = System.currentTimeMillis();
    for (int index = 0; index < values.length(); index++) {
      JSONObject route = values.optJSONObject(index);
      if (route == null || !nonce.equals(route.optString("nonce"))) continue;
      // The record is removed before the freshness and owner checks, so each nonce is used at most
      // once even when rejected. If the removal cannot be saved, nothing is returned.
      if (!save(removeAt(values, index)) || !fresh(route, now) || !owner.equals(route.optString("owner"))) return "";
      String conversation = route.optString("conversation");
      String id = route.optString("id");
      if (!validConversationId(conversation) || !id.matches("[0-9]{1,16}")) return "";
      JSONObject result = new JSONObject();
      try {
        result.put("conversationId", conversation).put("messageId", id);
      } catch (JSONException error) {
        return "";
      }
      return result.toString();
    }
    return "";
  }
  synchronized void show(String id) {
    show(id, null, null);
  }
  synchronized void show(String id, String owner, String conversation) {
    // Ids must be 1 to 16 digits, and the channel must be usable. A repeated id is ignored.
    if (id == null || !id.matches("[0-9]{1,16}") || !permission().equals("granted") || seen.contains(id)) return;
    // The set is then trimmed from its oldest entry down to 64 ids.
    seen.add(id);
    while (seen.size() > 64) seen.remove(seen.iterator().next());
    Intent intent = new Intent(activity, NativeFullUIActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    String groupedTag = TAG;
    // The tag is a name-based UUID of owner|conversation, so a newer message in the same
    // conversation replaces the earlier notification, which has the same tag and id 8401.
    if (owner != null && !owner.isEmpty() && validConversationId(conversation)) {
      groupedTag = TAG + ":" + UUID.nameUUIDFromBytes((owner + "|" + conversation)
          .getBytes(StandardCharsets.UTF_8));
      String nonce = UUID.randomUUID().toString();
      long now = System.currentTimeMillis();
      JSONArray existing = load();
      JSONArray next = new JSONArray();
      for (int index = 0; index < existing.length(); index++) {
        JSONObject route = existing.optJSONObject(index);
        if (route == null) continue;
        String old = route.optString("tag");
        // Dropping the previous record for this tag leaves one route per conversation.
        if (groupedTag.equals(old)) continue;
        // Stale records are discarded, and their notification is cancelled.
        if (fresh(route, now)) next.put(route);
        else manager().cancel(old, 8401);
      }
      // Eviction stops at 15 records, so adding the new one gives at most 16. Each evicted oldest
      // record also loses its notification.
      while (next.length() >= MAX_ROUTES) {
        JSONObject oldest = next.optJSONObject(0);
        if (oldest != null) manager().cancel(oldest.optString("tag"), 8401);
        next = removeAt(next, 0);
      }
      // Stored route lets a later click be matched back by its nonce.
      JSONObject route = new JSONObject();
      try {
        route.put("nonce", nonce).put("id", id).put("owner", owner)
            .put("conversation", conversation).put("tag", groupedTag).put("at", now);
        next.put(route);
        // The intent gets the action, nonce and per-nonce data URI only once the route is saved.
        // The distinct data makes each PendingIntent distinct, so FLAG_CANCEL_CURRENT with the
        // shared request code does not cancel other conversations' intents. On failure the plain
        // tag is used.
        if (save(next)) intent.setAction(OPEN_ACTION)
            .setData(Uri.parse("anminxin-notification://message/" + nonce))
            .putExtra(TOKEN, nonce);
        else groupedTag = TAG;
      } catch (JSONException ignored) {
        groupedTag = TAG;
      }
    }
    PendingIntent pending = PendingIntent.getActivity(activity, 8401, intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notice = new Notification.Builder(activity, CHANNEL)
        .setSmallIcon(R.drawable.app_icon)
        .setContentTitle("安民心")
        .setContentText("你收到一条新消息，打开安民心查看。")
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(pending)
        .setOnlyAlertOnce(false)
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_MESSAGE)
        .build();
    try {
      // A SecurityException from posting is swallowed, so show never throws for a revoked
      // permission.
      manager().notify(groupedTag, 8401, notice);
    } catch (SecurityException ignored) {}
  }

  synchronized void clear() {
    seen.clear();
    // Removes every stored route, so any outstanding click can no longer be matched.
    records().edit().clear().commit();
    for (StatusBarNotification item : manager().getActiveNotifications()) {
      String tag = item.getTag();
      // Only notifications tagged exactly TAG or TAG plus ":" are cancelled.
      if (tag != null && (tag.equals(TAG) || tag.startsWith(TAG + ":"))) manager().cancel(tag, item.getId());
    }
  }
}
