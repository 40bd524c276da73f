/*
 * The test covers the path from a video capture request to a sent message. NativeMediaCapture
 * starts a video capture intent whose output URI comes from the app's file provider, and creates
 * the target file right away. onActivityResult then either deletes that file when the capture is
 * cancelled, or hands the file to NativeMedia. NativeMedia uploads it with the signed-in
 * NativeApiClient, posts a message to the conversation, reports it to the listener and removes the
 * file. The test follows both outcomes and checks the resulting message on the stub server.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaCaptureTest {
  private static StubServer server;

  @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
  @AfterClass public static void stop() { server.stop(); }

  private static File file(Activity activity, Uri uri) {
    // Maps a provider URI back to its file under the cache or no-backup directory, so the test can
    // check whether it exists.
    return NativeFileProvider.file(activity.getCacheDir(), activity.getNoBackupFilesDir(), uri);
  }

  @Test public void capturedVideoIsUploadedThenReleasedAndACancelledOneDeleted() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The camera permission is granted up front, so capture() launches the intent directly instead
    // of asking first.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    NativeApiClient api = new NativeApiClient(activity, "https://chat.example");
    JSONObject login = TestSupport.await(api.signIn("alice", "alice-pass-1"));
    TestSupport.await(api.adoptBrowserSession(login.getString("cookie")));
    String owner = api.user().getString("id");
    String[] sent = new String[1];
    NativeMedia media = new NativeMedia(activity, api, new NativeMedia.Listener() {
      @Override public void onSent(String conversationId) { sent[0] = conversationId; }
      @Override public void onError(String message) { }
    });
    NativeMediaCapture capture = new NativeMediaCapture(activity, media);
    ShadowActivity shadow = shadowOf(activity);

    capture.capture(true, "c01", owner, api.epoch());
    // The output file exists as soon as the intent is started, before any camera app has written
    // to it.
    Uri cancelled = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertTrue(file(activity, cancelled).exists());
    // Request code 7422 is the one capture() uses. The method returns true for it, and a cancelled
    // result deletes the reserved file.
    assertTrue(capture.onActivityResult(7422, Activity.RESULT_CANCELED, null));
    assertFalse(file(activity, cancelled).exists());

    capture.capture(true, "c01", owner, api.epoch());
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
    assertEquals(7422, started.requestCode);
    Uri uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // 70,000 bytes of value 7 stand in for the recorded video.
    byte[] bytes = new byte[70_000];
    Arrays.fill(bytes, (byte) 7);
    // The camera app writes through the provider.
    try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) { out.write(bytes); }
    // Releasing with an owner id other than the signed-in user's leaves the file in place.
    NativeMediaCapture.releaseDurable(activity, uri, "someone-else");
    assertTrue(file(activity, uri).exists());

    assertTrue(capture.onActivityResult(7422, Activity.RESULT_OK, new Intent()));
    // The upload runs asynchronously, so the test waits until the listener has seen c01 and the
    // file is gone.
    TestSupport.until(() -> "c01".equals(sent[0]) && !file(activity, uri).exists());
    List<Map<String, Object>> messages = server.messages.get("c01");
    String body = String.valueOf(messages.get(messages.size() - 1).get("body"));
    // The last message in c01 must be a media token followed by a space and the file's name from
    // the URI's last path segment.
    assertTrue(body, body.matches("⟦cf-media:[A-Za-z0-9_-]+⟧ " + uri.getLastPathSegment()));
    media.close();
    api.close();
  }
}
