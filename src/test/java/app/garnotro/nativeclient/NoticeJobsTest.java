/*
 * The tests run NativeMainActivity and a second NativeApiClient for bob against a shared stub
 * server. They check call notices and new-message notices. tick() moves the paused main looper
 * forward one second at a time, so the app's polling and the call watcher service both run. Call
 * notices are looked up by tag and id, and message notices by their tag prefix. The call tests
 * start the watcher service by hand from the start intent alice's sign-in produced, and bob's
 * calls drive it. The message tests post messages on the server directly and call
 * NativeMessageNotifications itself.
 */
package app.garnotro.nativeclient;

import static app.garnotro.nativeclient.NativeMainActivityTest.signIn;
import static app.garnotro.nativeclient.NativeMainActivityTest.view;
import static app.garnotro.nativeclient.TestSupport.await;
import static app.garnotro.nativeclient.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** Call notification enrolment and new-message notifications, through NativeMainActivity and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
  private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
  private static StubServer server;

  @BeforeClass public static void up() throws Exception { server = StubServer.start(); }
  @AfterClass public static void down() { server.stop(); }

  /**
   * Returns once home lists Bob's conversation, so alice is signed in and polling has begun.
   */
  private static ActivityController<NativeMainActivity> alice() {
    ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup();
    signIn(app.get(), "alice", "alice-pass-1");
    until(() -> view(app.get(), "Bob") != null);
    return app;
  }

  /** Lets the fake clock run (the poll, the watcher) until condition holds. */
  private static void tick(BooleanSupplier condition) {
    // Each check first moves the main looper one simulated second forward, so polling handlers
    // become due before the condition is tested.
    until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return condition.getAsBoolean(); });
  }

  private static NotificationManager manager() { return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class); }

  /**
   * Only active notifications whose tag starts with the message notice prefix are counted; call
   * notices are left out.
   */
  private static List<StatusBarNotification> messageNotices() {
    List<StatusBarNotification> found = new ArrayList<>();
    for (StatusBarNotification item : manager().getActiveNotifications())
      if (item.getTag() != null && item.getTag().startsWith(NativeMessageNotifications.TAG)) found.add(item);
    return found;
  }

  /**
   * A call notice is posted with the tag "native-call:" plus the call id and notification id 7425.
   */
  private static Notification callNotice(String id) { return shadowOf(manager()).getNotification("native-call:" + id, 7425); }

  private static NativeApiClient bob() throws Exception {
    NativeApiClient bob = new NativeApiClient(RuntimeEnvironment.getApplication(), "https://chat.example");
    // Bob adopts his own session, so his later requests act as bob.
    await(bob.adoptBrowserSession(await(bob.signIn("bob", "bob-pass-2")).getString("cookie")));
    return bob;
  }

  /** alice signed in (which enrols her), the watcher started as the system would, and bob ringing her in c1. */
  private static ServiceController<NativeCallNotificationService> ringing(NativeApiClient bob, String callId) throws Exception {
    // The test first waits for the server to record alice's enrolment. It then takes the service
    // start intent the app issued and runs the service by hand, since Robolectric does not start
    // it.
    until(() -> server.users.get("u1").data.containsKey("callNotificationsRegistered"));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(NativeCallNotificationService.class.getName(), started.getComponent().getClassName());
    ServiceController<NativeCallNotificationService> service = Robolectric.buildService(NativeCallNotificationService.class, started).create().startCommand(0, 1);
    // Bob creates a video call to u1 in c01, and ticks continue until the watcher posts its
    // notice.
    await(bob.post("/api/plugins/calls/create", NativeUi.json("id", callId, "conversationId", "c01", "peerId", "u1", "kind", "video")));
    tick(() -> callNotice(callId) != null);
    return service;
  }

  @Test public void ringingCallFromBobNotifiesAliceUntilItStopsRinging() throws Exception {
    ActivityController<NativeMainActivity> app = alice();
    NativeApiClient bob = bob();
    ringing(bob, "ring-ended-1");
    Notification notice = callNotice("ring-ended-1");
    assertEquals("Bob", notice.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("邀请你视频通话", notice.extras.getString(Notification.EXTRA_TEXT));
    // The caller's name is the title, and a tap opens the main activity.
    assertEquals(NativeMainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    // Ending the call on the server makes the watcher remove the notice on a later tick.
    await(bob.request("PATCH", "/api/plugins/calls/ring-ended-1", NativeUi.json("action", "end"), bob.epoch()));
    tick(() -> callNotice("ring-ended-1") == null);
    bob.close(); app.destroy();
  }

  @Test public void signOutRemovesTheRingingNoticeAndStopsTheWatcher() throws Exception {
    ActivityController<NativeMainActivity> app = alice();
    NativeApiClient bob = bob();
    ServiceController<NativeCallNotificationService> service = ringing(bob, "ring-signout-1");
    view(app.get(), "退出登录").performClick();
    // Sign-out makes the service stop itself and removes its notice.
    tick(() -> shadowOf(service.get()).isStoppedBySelf());
    assertNull(callNotice("ring-signout-1"));
    // The call is still ringing on the server, so signing out declines nothing.
    assertEquals("ringing", await(bob.get("/api/plugins/calls/ring-signout-1", bob.epoch())).getString("state"));
    bob.close(); app.destroy();
  }

  @Test public void newMessageNoticeOpensItsConversationAndSignOutClearsIt() throws Exception {
    ActivityController<NativeMainActivity> app = alice();
    Activity activity = app.get();
    view(activity, "新消息提醒设置").performClick();
    // Before the permission is settled, the button requests POST_NOTIFICATIONS; granting it shows
    // the enabled status label.
    assertEquals(NOTIFY, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(activity.getApplication()).grantPermissions(NOTIFY);
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[]{NOTIFY}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertNotNull(view(activity, "已开启新消息提醒"));
    // The server's id for bob's message becomes the message parameter in the expected conversation
    // URL.
    Object id = server.postMessage("c01", "u2", "晚上见", "bob-evening-1", null).get("id");
    tick(() -> messageNotices().size() == 1);
    Notification notice = messageNotices().get(0).getNotification();
    // The notice text is a fixed sentence and does not contain the message body.
    assertEquals("你收到一条新消息，打开安民心查看。", notice.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
    assertEquals(NativeFullUIActivity.class.getName(), tap.getComponent().getClassName());
    // Launching the full UI activity with the tapped intent loads c01 focused on that message.
    ActivityController<NativeFullUIActivity> web = Robolectric.buildActivity(NativeFullUIActivity.class, tap).setup();
    until(() -> shadowOf(web.get().web).getLastLoadedUrl() != null);
    assertEquals("https://chat.example/conversations/c01?message=" + id, shadowOf(web.get().web).getLastLoadedUrl());
    web.pause().stop().destroy();
    // Once the permission is settled, the button opens this channel's system settings.
    view(activity, "新消息提醒设置").performClick();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(NativeMessageNotifications.CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    server.postMessage("c02", "u3", "明天见", "carol-tomorrow-1", null);
    // A message in c02 adds a second notice instead of replacing the first.
    tick(() -> messageNotices().size() == 2);
    view(activity, "退出登录").performClick();
    // Sign-out clears both notices at once, with no tick needed.
    assertTrue(messageNotices().isEmpty());
    app.destroy();
  }

  @Test public void noNoticeWhileDeniedForOwnMessagesOrTheOpenConversation() {
    ActivityController<NativeMainActivity> app = alice();
    Activity activity = app.get();
    view(activity, "新消息提醒设置").performClick();
    // A denied result shows the status label that points to system settings, and permission()
    // reports "denied".
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[]{NOTIFY}, new int[]{PackageManager.PERMISSION_DENIED});
    assertNotNull(view(activity, "新消息提醒未开启，可在系统设置中开启"));
    assertEquals("denied", new NativeMessageNotifications(activity).permission());
    // The permission is granted afterwards, so the c03 notice below shows the app checks the
    // current permission when posting.
    shadowOf(activity.getApplication()).grantPermissions(NOTIFY);
    ((View) view(activity, "Bob").getParent()).performClick();
    assertNotNull(view(activity, "输入消息"));
    server.postMessage("c01", "u2", "正在看", "bob-read-1", null);
    server.postMessage("c02", "u1", "我自己发的", "alice-own-1", null);
    server.postMessage("c03", "u3", "提醒我", "carol-notify-1", null);
    // One poll lists all three: the conversation being read and alice's own message stay silent, c3 notifies.
    tick(() -> !messageNotices().isEmpty());
    // Exactly one notice appears, for c03.
    assertEquals(1, messageNotices().size());
    assertEquals(tag("u1", "c03"), messageNotices().get(0).getTag());
    app.destroy();
  }

  private static String tag(String owner, String conversation) {
    // Builds the tag the test expects the app to use: the prefix, a colon, and a name-based UUID
    // of "owner|conversation" in UTF-8. For example, tag("u1", "c03") hashes the text "u1|c03".
    return NativeMessageNotifications.TAG + ":" + UUID.nameUUIDFromBytes((owner + "|" + conversation).getBytes(StandardCharsets.UTF_8));
  }

  @Test public void noticesNeedPermissionReplacePerConversationAndKeepSixteenRoutes() {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    NativeMessageNotifications notices = new NativeMessageNotifications(host);
    notices.show("1", "u1", "c01");
    // Without the permission, show() posts nothing.
    assertTrue(messageNotices().isEmpty());
    shadowOf(host.getApplication()).grantPermissions(NOTIFY);
    notices.show("2", "u1", "c01");
    notices.show("3", "u1", "c01");
    notices.show("3", "u1", "c02");
    // Messages 2 and then 3 in c01 replace one notice. Message 3 shown again for c02 is skipped
    // because that id was already shown.
    assertEquals("a newer message replaces its conversation's notice; a seen id is not shown again", 1, messageNotices().size());
    // Sixteen more conversations with ids 10 to 25 bring the total to seventeen, yet only sixteen
    // notices remain, and c01's is the one dropped.
    for (int index = 0; index < 16; index++) notices.show(String.valueOf(10 + index), "u1", "conv" + index);
    assertEquals(16, messageNotices().size());
    for (StatusBarNotification item : messageNotices()) assertTrue(!item.getTag().equals(tag("u1", "c01")));
    shadowOf(manager()).setNotificationsEnabled(false);
    // Turning notifications off in the notification manager also makes permission() report
    // "denied".
    assertEquals("denied", notices.permission());
    notices.clear();
    assertTrue(messageNotices().isEmpty());
  }
}
