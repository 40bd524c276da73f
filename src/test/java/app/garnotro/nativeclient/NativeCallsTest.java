package app.garnotro.nativeclient;

import static app.garnotro.nativeclient.TestSupport.await;
import static app.garnotro.nativeclient.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Calls between two signed-in clients through the stub server and the org.webrtc stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {
  private static StubServer server;

  @BeforeClass public static void startServer() throws Exception { server = StubServer.start(); }
  @AfterClass public static void stopServer() { server.stop(); }

  /** One signed-in client with its own activity and NativeCalls, recording what the listener shows. */
  private static final class Side implements NativeCalls.Listener {
    final List<String> shown = new CopyOnWriteArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final NativeApiClient api = new NativeApiClient(activity, "https://chat.example");
    final NativeCalls calls = new NativeCalls(activity, api, this);

    Side(String account, String password) throws Exception {
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
      await(api.adoptBrowserSession(await(api.signIn(account, password)).getString("cookie")));
    }

    @Override public void onState(String state) { shown.add(state); }
    @Override public void onError(String message) { shown.add("错误:" + message); }
  }

  /** alice calls bob in their direct conversation; bob's poll shows the prompt. */
  private static AlertDialog ring(Side alice, Side bob, String kind) throws Exception {
    String peer = bob.api.user().getString("id");
    JSONArray conversations = await(alice.api.get("/api/conversations", alice.api.epoch())).getJSONArray("conversations");
    String direct = null;
    for (int index = 0; index < conversations.length(); index++) {
      JSONObject item = conversations.getJSONObject(index);
      if ("direct".equals(item.optString("type")) && peer.equals(item.optString("peerId"))) direct = item.getString("id");
    }
    alice.calls.start(direct, peer, "Bob", kind);
    until(() -> {
      bob.calls.checkIncoming();
      AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
      return prompt != null && prompt.isShowing();
    });
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Every diagnostic line written on this device (both sides share the app's storage here). */
  private static String diagnostics(Activity activity) {
    File[] files = new File(activity.getNoBackupFilesDir(), "call-diagnostics").listFiles();
    StringBuilder text = new StringBuilder();
    try { if (files != null) for (File file : files) text.append(Files.readString(file.toPath())); }
    catch (IOException failure) { throw new UncheckedIOException(failure); }
    return text.toString();
  }

  @Test public void acceptedCallConnectsBothSidesAndDiagnosticsStartOnlyWhenAsked() throws Exception {
    Side alice = new Side("alice", "alice-pass-1"), bob = new Side("bob", "bob-pass-2");
    AlertDialog prompt = ring(alice, bob, "video");
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> alice.shown.contains("通话中") && bob.shown.contains("通话中"));
    assertFalse(alice.shown.toString(), alice.shown.stream().anyMatch(s -> s.startsWith("错误")));
    // The connected event has passed, but nothing was asked to record yet, so no line exists.
    assertEquals("", diagnostics(alice.activity));
    alice.calls.recordCurrentDiagnostic();
    until(() -> diagnostics(alice.activity).contains("\"type\":\"stats\""));
    String lines = diagnostics(alice.activity);
    assertTrue(lines, lines.startsWith("{") && lines.contains("\"type\":\"start\"") && lines.contains("\"pcState\":\"CONNECTED\""));
    alice.calls.close();
    until(() -> bob.shown.contains("通话已结束"));
    until(() -> diagnostics(alice.activity).contains("\"type\":\"end\""));
    bob.calls.close();
  }

  @Test public void declineFromThePromptEndsTheCallersCall() throws Exception {
    Side alice = new Side("alice", "alice-pass-1"), bob = new Side("bob", "bob-pass-2");
    AlertDialog prompt = ring(alice, bob, "audio");
    prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    until(() -> alice.shown.contains("通话已结束"));
    assertFalse(alice.shown.contains("通话中"));
    alice.calls.close();
    bob.calls.close();
  }
}
