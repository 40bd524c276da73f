/*
 * Drives the app's update flow against one stub server shared by the whole class. The server's
 * settings choose the offered versionCode, the minimumVersionCode floor and the file served as the
 * apk, and reseed restores them after every test. The shadow package manager is primed with what
 * the system would report for the downloaded archive and for the installed app. Each test builds
 * NativeMainActivity, answers its dialogs through the paused main looper, and checks the
 * activities it starts, its toasts and the files left in the cache.
 */
package app.garnotro.nativeclient;

import static app.garnotro.nativeclient.NativeMainActivityTest.signIn;
import static app.garnotro.nativeclient.NativeMainActivityTest.view;
import static app.garnotro.nativeclient.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Update: automatic and manual check, forced floor, download + verify, install prompt, external page. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
  /**
   * The default archive the stub serves; the first test compares the served bytes with it, and the
   * verification test makes a tampered copy of it.
   */
  private static final String APK = "target/stub-update.apk";
  private static StubServer server;

  @BeforeClass public static void up() throws Exception { server = StubServer.start(); }
  @AfterClass public static void down() { server.stop(); }
  @After public void reseed() {
    // Tests change these keys on the shared server, so they are put back after each one; putAll
    // overwrites only these three keys and leaves any other settings as they are.
    server.settings.putAll(Map.of("versionCode", 63L, "minimumVersionCode", 60L, "apk", APK));
  }

  /** The certificate of alias in a PKCS12 store of the build, as the system reports a signer. */
  private static Signature signer(String store, String alias) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    // The same store password is used for every store read here.
    try (InputStream in = Files.newInputStream(Path.of(store))) { keys.load(in, "changeit".toCharArray()); }
    // The DER-encoded certificate becomes the Signature bytes, the form PackageInfo.signatures
    // carries.
    return new Signature(keys.getCertificate(alias).getEncoded());
  }

  private static ShadowPackageManager packages() { return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()); }

  /** What the system reports for a downloaded archive (Robolectric cannot read an apk) and for the installed app. */
  private static void archive(Signature signer, long versionCode) throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = "app.garnotro.wechat"; info.setLongVersionCode(versionCode); info.versionName = "0.6.56";
    info.signatures = new Signature[]{signer};
    File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "native-updates");
    // The same info is registered under both the partial and the final file name in the
    // native-updates cache folder, so either name reads as this archive.
    for (String name : new String[]{"candidate.partial", "candidate.apk"}) packages().setPackageArchiveInfo(new File(directory, name).getAbsolutePath(), info);
    // The installed app is always given the update key as its signer, so a case passing any other
    // signer makes archive and installed app disagree.
    packages().getInternalMutablePackageInfo("app.garnotro.wechat").signatures = new Signature[]{signer("target/update-signing.p12", "update")};
  }

  /** Runs the fake clock until the newest dialog is showing and its text contains part. */
  private static AlertDialog dialog(String part) {
    until(() -> {
      // Each poll moves the paused looper's clock on by 200 ms so delayed work, such as the
      // automatic check at start, gets to run; until still gives up after 20 s of wall time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
      return latest != null && latest.isShowing()
          && (String.valueOf(shadowOf(latest).getTitle()) + shadowOf(latest).getMessage()).contains(part);
    });
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Idling after the click runs whatever the button's handler posted before the test goes on.
   */
  private static void click(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

  @Test public void offeredUpdateDownloadsVerifiesAndOpensTheInstallerThenTheDownloadPage() throws Exception {
    // Signed with the update key at versionCode 63, matching the seeded offer, so verification
    // passes here.
    archive(signer("target/update-signing.p12", "update"), 63);
    // Install permission starts refused, so the flow has to pass through the unknown-sources
    // settings screen first.
    packages().setCanRequestPackageInstalls(false);
    Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/download")).addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo(); browser.activityInfo.packageName = "org.example.browser"; browser.activityInfo.name = "Browser"; browser.activityInfo.exported = true;
    // Registers a browser that resolves exactly this intent; the last test registers none and so
    // sees the fallback toast.
    packages().addResolveInfoForIntent(page, browser);
    ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup();
    Activity activity = app.get();
    // The automatic check at start offers 0.6.56.
    click(dialog("版本 0.6.56"), AlertDialog.BUTTON_POSITIVE);
    click(dialog("请仅为此应用开启安装更新权限"), AlertDialog.BUTTON_POSITIVE);
    Intent sources = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, sources.getAction());
    packages().setCanRequestPackageInstalls(true);
    // Permission is granted before the settings screen returns RESULT_OK, which is what lets the
    // flow go on to the installer.
    shadowOf(activity).receiveResult(sources, Activity.RESULT_OK, null);
    // The installer is started only after background work finishes, so the test polls for the next
    // activity started for a result.
    until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Uri.parse("content://app.garnotro.wechat.updates/candidate.apk"), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // Reading through the content resolver checks that the app's provider serves exactly the bytes
    // the stub sent.
    try (InputStream served = activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(Files.readAllBytes(Path.of(APK)), served.readAllBytes());
    }
    // The installer came back without updating: retry or the official page, opened in another app.
    shadowOf(activity).receiveResult(install, Activity.RESULT_CANCELED, null);
    click(dialog("官方下载页"), AlertDialog.BUTTON_NEUTRAL);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser's inner intent is already aimed at the registered browser package and carries
    // the page address.
    Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("org.example.browser", target.getComponent().getPackageName());
    assertEquals("https://downloads.example/download", target.getDataString());
    app.pause().stop().destroy();
  }

  @Test public void manualCheckAndTheForcedFloorThatOutlivesALoweredOne() throws Exception {
    // With 62 offered, the manual check reports that no update is needed.
    server.settings.put("versionCode", 62L);
    ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup();
    Activity activity = app.get();
    signIn(activity, "alice", "alice-pass-1");
    until(() -> view(activity, "检查更新") != null);
    view(activity, "检查更新").performClick();
    click(dialog("当前版本无需更新"), AlertDialog.BUTTON_POSITIVE);
    // Raising the floor to 63 brings up the forced dialog; the forced page replaces the account
    // view, and the negative button finishes the activity.
    server.settings.putAll(Map.of("versionCode", 63L, "minimumVersionCode", 63L));
    view(activity, "检查更新").performClick();
    AlertDialog forced = dialog("此版本需要更新");
    assertNotNull(view(activity, "需要更新"));
    assertNull(view(activity, "账号"));
    click(forced, AlertDialog.BUTTON_NEGATIVE);
    assertTrue(activity.isFinishing());
    app.pause().stop().destroy();
    // A later floor below the stored one is refused; the stored floor keeps the app closed, offline too.
    server.settings.put("minimumVersionCode", 60L);
    // Removing the enrolment mark gives a signal that the restored session has reached the server
    // again, which the first until below waits for.
    server.users.get("u1").data.remove("callNotificationsRegistered");
    ActivityController<NativeMainActivity> next = Robolectric.buildActivity(NativeMainActivity.class).setup();
    Activity again = next.get();
    // alice's remembered session is restored (she is enrolled again), yet the stored floor keeps the forced page.
    until(() -> server.users.get("u1").data.containsKey("callNotificationsRegistered"));
    until(() -> view(again, "需要更新") != null);
    assertNull(view(again, "钱包与红包"));
    view(again, "检查更新").performClick();
    // The check from the forced page ends in a refusal carrying the verification-failure text with
    // no official-page button, and the forced page stays.
    AlertDialog refused = dialog("更新未完成");
    assertTrue(shadowOf(refused).getMessage().toString().contains("安全校验未通过"));
    assertEquals(View.GONE, refused.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    assertNotNull(view(again, "需要更新"));
    next.pause().stop().destroy();
  }

  @Test public void packagesFailingVerificationNeverReachTheInstaller() throws Exception {
    packages().setCanRequestPackageInstalls(true);
    ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup();
    Activity activity = app.get();
    // Where the verified archive would land; the loop checks that neither it nor its partial file
    // survives a failure.
    File candidate = new File(activity.getCacheDir(), "native-updates/candidate.apk");
    Path tampered = Files.createTempFile("tampered", ".apk");
    byte[] bytes = Files.readAllBytes(Path.of(APK));
    // Flipping one bit in the middle keeps the size but changes the contents, so only the
    // integrity check can catch it.
    bytes[bytes.length / 2] ^= 1;
    Files.write(tampered, bytes);
    // Each row holds the signer and versionCode the system will report, the file the stub serves
    // and the expected dialog text: a foreign key, versionCode 64 against the offered 63, and
    // altered bytes.
    Object[][] cases = {
        {signer("target/stub.p12", "stub"), 63L, APK, "安装包签名不匹配"},
        {signer("target/update-signing.p12", "update"), 64L, APK, "安装包版本不一致"},
        {signer("target/update-signing.p12", "update"), 63L, tampered.toString(), "更新包完整性校验失败"}};
    // The first offer comes from the automatic check at start; each failure's positive button
    // leads back to a fresh offer, which the next round clicks.
    AlertDialog offer = dialog("版本 0.6.56");
    for (Object[] item : cases) {
      archive((Signature) item[0], (Long) item[1]);
      // The served file changes after the metadata was read (the tampered case).
      server.settings.put("apk", item[2]);
      click(offer, AlertDialog.BUTTON_POSITIVE);
      AlertDialog failed = dialog((String) item[3]);
      assertTrue(shadowOf(failed).getMessage().toString().contains("安全校验未通过"));
      assertEquals(View.GONE, failed.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
      // No installer start may follow a failed verification.
      assertNull(shadowOf(activity).getNextStartedActivityForResult());
      assertFalse(candidate.exists() || new File(candidate.getParentFile(), "candidate.partial").exists());
      // Restored before dismissing, so the offer raised next sees the good file.
      server.settings.put("apk", APK);
      click(failed, AlertDialog.BUTTON_POSITIVE);
      offer = dialog("版本 0.6.56");
    }
    // A plain download failure offers the official page; without a browser app its address is shown instead.
    server.settings.put("apk", "target/missing.apk");
    click(offer, AlertDialog.BUTTON_POSITIVE);
    AlertDialog failed = dialog("下载失败");
    click(failed, AlertDialog.BUTTON_NEUTRAL);
    // No browser resolves the page in this test, so the address is shown as a toast instead of
    // opening a chooser.
    assertEquals("请在浏览器打开 https://downloads.example/download。无需卸载当前应用。", ShadowToast.getTextOfLatestToast());
    app.pause().stop().destroy();
  }
}
