/*
 * Robolectric tests for the full web UI activity, run against a stub server that is started once
 * for the class. The first test builds real notification-tap intents, launches the activity with
 * each one and reads the first URL its web view loads. It checks that a route opens only for the
 * signed-in owner, only once, and only while the stored route is fresh, and that a plain page
 * extra also works. The second test feeds fake permission requests to the web view's chrome
 * client. It checks that a camera request is answered by origin, by the runtime camera permission
 * and by whether the activity is resumed.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NativeFullUIActivityTest {
  /**
   * Origin used by every client in this file; each expected URL is this value with a path
   * appended.
   */
  private static final String ORIGIN = "https://chat.example";
  private static StubServer server;

  /**
   * One stub server backs both tests, so the session and stored routes of one step remain visible
   * to the next.
   */
  @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
  @AfterClass public static void stop() { server.stop(); }

  /** Signs alice in as the native client does, which remembers her session for the web view. */
  private static String signIn() throws Exception {
    NativeApiClient api = new NativeApiClient(RuntimeEnvironment.getApplication(), ORIGIN);
    JSONObject login = TestSupport.await(api.signIn("alice", "alice-pass-1"));
    // Adopting the login cookie is what later puts the session cookie into the web view's cookie
    // manager.
    TestSupport.await(api.adoptBrowserSession(login.getString("cookie")));
    api.close();
    // The returned user id is the owner that tapped() stamps on the intents this test treats as
    // its own.
    return login.getJSONObject("user").getString("id");
  }

  /** The intent a tap on the newest message notification delivers. */
  private static Intent tapped(String owner, String conversation) {
    // A plain activity is enough context to post a notice; the pending intent's saved intent is
    // then replayed exactly as a tap would deliver it.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    new NativeMessageNotifications(host).show("42", owner, conversation);
    NotificationManager manager = host.getSystemService(NotificationManager.class);
    return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
  }

  /**
   * Each call builds a new activity instance, waits for its first load and tears it down, so
   * repeated calls never share an activity.
   */
  private static String loaded(Intent intent) {
    ActivityController<NativeFullUIActivity> controller = Robolectric.buildActivity(NativeFullUIActivity.class, intent).setup();
    // The load is not there when setup returns, so the helper polls until the web view has loaded
    // a URL.
    TestSupport.until(() -> shadowOf(controller.get().web).getLastLoadedUrl() != null);
    String url = shadowOf(controller.get().web).getLastLoadedUrl();
    controller.pause().stop().destroy();
    return url;
  }

  @Test public void tappedNoticeOpensItsRouteOnlyForTheSignedInOwnerOnceAndFresh() throws Exception {
    // Notification permission must be granted first, because without it show() posts nothing and
    // tapped() would find no notification.
    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String owner = signIn();
    Intent own = tapped(owner, "conv-1");
    // The first replay of the owner's intent opens conversation conv-1 focused on message 42.
    assertEquals(ORIGIN + "/conversations/conv-1?message=42", loaded(own));
    assertTrue(CookieManager.getInstance().getCookie(ORIGIN).startsWith("chat_session="));
    // Replaying the same intent falls back to the root page, so a route is consumed by its first
    // use.
    assertEquals(ORIGIN + "/", loaded(own));
    // An intent for another user, u2, also gets the root page.
    assertEquals(ORIGIN + "/", loaded(tapped("u2", "conv-2")));
    Intent stale = tapped(owner, "conv-3");
    SharedPreferences routes = RuntimeEnvironment.getApplication().getSharedPreferences("native-notification-routes-v2", 0);
    JSONArray values = new JSONArray(routes.getString("routes", "[]"));
    // Every stored route's "at" is moved back 25 hours (25 × 3,600,000 ms = 90,000,000 ms), which
    // makes the newest route, conv-3, too old to open.
    for (int i = 0; i < values.length(); i++) values.getJSONObject(i).put("at", System.currentTimeMillis() - 25 * 3600_000L);
    // commit() writes synchronously, so the activity launched next reads the aged routes.
    routes.edit().putString("routes", values.toString()).commit();
    assertEquals(ORIGIN + "/", loaded(stale));
    // A "page" extra with no notice route opens that path directly.
    assertEquals(ORIGIN + "/checkin", loaded(new Intent().putExtra("page", "/checkin")));
  }

  /**
   * Fake web permission request for video capture from a given origin. "answer" stays empty until
   * the activity calls grant() or deny().
   */
  private static final class Request extends PermissionRequest {
    final Uri origin; String answer = "";
    Request(String origin) { this.origin = Uri.parse(origin); }
    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
    @Override public void grant(String[] resources) { answer = "granted"; }
    @Override public void deny() { answer = "denied"; }
  }

  @Test public void mediaRequestIsGrantedOnlyWhenCurrentAndInTheForeground() {
    // Granted, so no notification prompt is open when the page asks for the camera.
    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ActivityController<NativeFullUIActivity> controller = Robolectric.buildActivity(NativeFullUIActivity.class).setup();
    WebChromeClient chrome = shadowOf(controller.get().web).getWebChromeClient();
    Request prompted = new Request(ORIGIN);
    chrome.onPermissionRequest(prompted);
    // Without the camera permission, the first request makes the activity ask Android for CAMERA
    // and leaves the web request unanswered.
    assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals("", prompted.answer);
    shadowOf(controller.get()).grantPermissions(Manifest.permission.CAMERA);
    // Delivering a granted result for that permission request completes the pending web request.
    controller.get().onRequestPermissionsResult(7432, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals("granted", prompted.answer);
    Request foreign = new Request("https://other.example");
    // Another origin is denied even though the camera is now allowed.
    chrome.onPermissionRequest(foreign);
    assertEquals("denied", foreign.answer);
    // While paused, even the page's own origin is denied; after resume the request is granted at
    // once because the permission is already held.
    controller.pause();
    Request background = new Request(ORIGIN);
    chrome.onPermissionRequest(background);
    assertEquals("denied", background.answer);
    controller.resume();
    Request current = new Request(ORIGIN);
    chrome.onPermissionRequest(current);
    assertEquals("granted", current.answer);
  }
}
