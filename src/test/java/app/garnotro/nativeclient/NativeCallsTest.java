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
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

  /** alice (u1) calls bob (u2) in their direct conversation c1 of the seed; bob's poll shows the prompt. */
  private static AlertDialog ring(Side alice, Side bob, String kind) {
    alice.calls.start("c01", "u2", "Bob", kind);
    until(() -> {
      bob.calls.checkIncoming();
      AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
      return prompt != null && prompt.isShowing();
    });
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String diagnostics(Activity activity) throws Exception {
    File[] files = new File(activity.getNoBackupFilesDir(), "call-diagnostics").listFiles();
    StringBuilder text = new StringBuilder();
    if (files != null) for (File file : files) text.append(Files.readString(file.toPath()));
    return text.toString();
  }

  @Test public void acceptedCallConnectsBothSidesAndDiagnosticsStartOnlyWhenAsked() throws Exception {
    Side alice = new Side("alice", "alice-pass-1"), bob = new Side("bob", "bob-pass-2");
    AlertDialog prompt = ring(alice, bob, "video");
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    try { until(() -> alice.shown.contains("通话中") && bob.shown.contains("通话中")); } catch (AssertionError e) { System.out.println("DBG " + alice.shown + " / " + bob.shown); throw e; }
    assertFalse(alice.shown.toString(), alice.shown.stream().anyMatch(s -> s.startsWith("错误")));
    // Nothing was asked to record yet, so no diagnostic line exists.
    Thread.sleep(1500);
    assertEquals("", diagnostics(alice.activity));
    alice.calls.recordCurrentDiagnostic();
    until(() -> { try { return diagnostics(alice.activity).contains("\"type\":\"stats\""); } catch (Exception e) { return false; } });
    String lines = diagnostics(alice.activity);
    assertTrue(lines, lines.startsWith("{") && lines.contains("\"type\":\"start\"") && lines.contains("\"pcState\":\"CONNECTED\""));
    alice.calls.close();
    until(() -> bob.shown.contains("通话已结束"));
    until(() -> { try { return diagnostics(alice.activity).contains("\"type\":\"end\""); } catch (Exception e) { return false; } });
    bob.calls.close();
  }

  @Test public void declineFromThePromptEndsTheCallersCall() throws Exception {
    Side alice = new Side("alice", "alice-pass-1"), bob = new Side("bob", "bob-pass-2");
    AlertDialog prompt = ring(alice, bob, "audio");
    prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    try { until(() -> alice.shown.contains("通话已结束")); } catch (AssertionError e) { System.out.println("DBG " + alice.shown + " / " + bob.shown); throw e; }
    assertFalse(alice.shown.contains("通话中"));
    alice.calls.close();
    bob.calls.close();
  }
}
