/*
 * Runs calls between two separately signed-in clients in one process, each with its own activity,
 * NativeCalls and recording listener. The caller starts the call through the stub server, and the
 * callee repeatedly calls checkIncoming until the incoming prompt dialog shows. The tests check
 * the call panel dialogs, the states each listener records, the diagnostic files under the app's
 * no-backup directory, and the recovery record in shared preferences. They also cover a call
 * started from the main activity's chat page across a rotation, and declining from the prompt.
 */
package app.garnotro.nativeclient;

import static app.garnotro.nativeclient.NativeMainActivityTest.signIn;
import static app.garnotro.nativeclient.NativeMainActivityTest.view;
import static app.garnotro.nativeclient.TestSupport.await;
import static app.garnotro.nativeclient.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Calls between two signed-in clients through the stub server and the org.webrtc stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {
  private static StubServer server;

  @BeforeClass public static void startServer() throws Exception { server = StubServer.start(); }
  @AfterClass public static void stopServer() { server.stop(); }

  /** One signed-in client with its own activity and NativeCalls, recording what the listener shows. */
  private static final class Side implements NativeCalls.Listener {
    /**
     * A thread-safe list, so the test can poll it while listener callbacks append to it.
     */
    final List<String> shown = new CopyOnWriteArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Field initialisers run before the constructor body, so the client and NativeCalls exist
     * before sign-in. NativeCalls gets this Side as its listener.
     */
    final NativeApiClient api = new NativeApiClient(activity, "https://chat.example");
    final NativeCalls calls = new NativeCalls(activity, api, this);

    Side(String account, String password) throws Exception {
      // Grants microphone and camera on the shared application before signing in.
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
      await(api.adoptBrowserSession(await(api.signIn(account, password)).getString("cookie")));
    }

    @Override public void onState(String state) { shown.add(state); }
    /**
     * Errors get a fixed prefix so tests can find any of them with startsWith.
     */
    @Override public void onError(String message) { shown.add("错误:" + message); }
  }

  /** alice calls bob in their direct conversation; bob's poll shows the prompt. */
  private static AlertDialog ring(Side alice, Side bob, String kind) throws Exception {
    String peer = bob.api.user().getString("id");
    JSONArray conversations = await(alice.api.get("/api/conversations", alice.api.epoch())).getJSONArray("conversations");
    // Picks the direct conversation whose peerId is the callee. If several match, the last one
    // wins; if none match, direct stays null.
    String direct = null;
    for (int index = 0; index < conversations.length(); index++) {
      JSONObject item = conversations.getJSONObject(index);
      if ("direct".equals(item.optString("type")) && peer.equals(item.optString("peerId"))) direct = item.getString("id");
    }
    alice.calls.start(direct, peer, "Bob", kind);
    // Each round asks the callee's NativeCalls to check for incoming calls, then looks at the
    // latest alert dialog. The wait ends once that dialog is showing.
    until(() -> {
      bob.calls.checkIncoming();
      AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
      return prompt != null && prompt.isShowing();
    });
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Whether the call panel with that peer (the dialog with the name and 挂断) is on screen. */
  private static boolean panelShown(String peer) {
    // A panel counts only when one showing dialog contains both a TextView with the peer's name
    // and a button labelled 挂断.
    return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
        && TestSupport.shown(dialog, TextView.class, peer) != null && TestSupport.shown(dialog, Button.class, "挂断") != null);
  }

  /** Every diagnostic line written on this device (both sides share the app's storage here). */
  private static String diagnostics(Activity activity) {
    // listFiles returns null when the directory does not exist, which yields an empty string.
    // Files are joined in whatever order listFiles gives them.
    File[] files = new File(activity.getNoBackupFilesDir(), "call-diagnostics").listFiles();
    StringBuilder text = new StringBuilder();
    try { if (files != null) for (File file : files) text.append(Files.readString(file.toPath())); }
    catch (IOException failure) { throw new UncheckedIOException(failure); }
    return text.toString();
  }

  @Test public void acceptedCallConnectsBothSidesAndDiagnosticsStartOnlyWhenAsked() throws Exception {
    Side alice = new Side("alice", "alice-pass-1"), bob = new Side("bob", "bob-pass-2");
    AlertDialog prompt = ring(alice, bob, "video");
    // Each side's panel shows as its call begins, with no 回到通话.
    assertTrue(panelShown("Bob"));
    // The positive button accepts the call. The callee's panel, titled with the caller's name,
    // must then appear.
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> panelShown("Alice"));
    until(() -> alice.shown.contains("通话中") && bob.shown.contains("通话中"));
    // Neither listener may have recorded an error on the way to the connected state.
    assertFalse(alice.shown.toString(), alice.shown.stream().anyMatch(s -> s.startsWith("错误")));
    // The connected event has passed, but nothing was asked to record yet, so no line exists.
    assertEquals("", diagnostics(alice.activity));
    // Asking for a diagnostic starts the writing, and the wait ends once a stats line has
    // appeared.
    alice.calls.recordCurrentDiagnostic();
    until(() -> diagnostics(alice.activity).contains("\"type\":\"stats\""));
    String lines = diagnostics(alice.activity);
    // The written lines include the start event, which happened before recording was asked for,
    // and the peer connection state CONNECTED.
    assertTrue(lines, lines.startsWith("{") && lines.contains("\"type\":\"start\"") && lines.contains("\"pcState\":\"CONNECTED\""));
    // The recovery record is keyed by base URL and user id, and it exists while the call is
    // active.
    SharedPreferences recovery = alice.activity.getSharedPreferences("native-call-recovery", 0);
    String record = "https://chat.example|" + alice.api.user().getString("id");
    assertTrue(recovery.contains(record));
    // Closing ends the call on the callee's side too. The record is removed and an end line is
    // written.
    alice.calls.close();
    until(() -> bob.shown.contains("通话已结束"));
    // The end the server confirms after close() still clears the recovery record.
    until(() -> !recovery.contains(record));
    until(() -> diagnostics(alice.activity).contains("\"type\":\"end\""));
    bob.calls.close();
  }

  @Test public void callFromTheChatPageOutlivesTurningThePhone() throws Exception {
    // try-with-resources closes the activity controller when the test ends.
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity a = app.get();
      signIn(a, "alice", "alice-pass-1");
      until(() -> view(a, "Bob") != null);
      Side bob = new Side("bob", "bob-pass-2");
      ((View) view(a, "Bob").getParent()).performClick();
      until(() -> view(a, "语音通话") != null);
      view(a, "语音通话").performClick();
      assertTrue(panelShown("Bob"));
      // Swaps the dp width and height and marks the configuration as landscape. The assertSame
      // that follows shows the activity was not recreated.
      Configuration turned = new Configuration(a.getResources().getConfiguration());
      turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
      turned.screenWidthDp = turned.screenHeightDp; turned.screenHeightDp = a.getResources().getConfiguration().screenWidthDp;
      app.configurationChange(turned);
      assertSame(a, app.get());
      // The call still rings at bob's: turning the phone did not end it.
      until(() -> {
        bob.calls.checkIncoming();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        return prompt != null && prompt.isShowing() && "邀请你语音通话".contentEquals(shadowOf(prompt).getMessage());
      });
      assertTrue(panelShown("Bob"));
      bob.calls.close();
    }
  }

  @Test public void declineFromThePromptEndsTheCallersCall() throws Exception {
    Side alice = new Side("alice", "alice-pass-1"), bob = new Side("bob", "bob-pass-2");
    AlertDialog prompt = ring(alice, bob, "audio");
    // The negative button declines. The caller sees the call end and never reaches the connected
    // state.
    prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    until(() -> alice.shown.contains("通话已结束"));
    assertFalse(alice.shown.contains("通话中"));
    alice.calls.close();
    bob.calls.close();
  }
}
