/*
 * The tests cover the avatar and interface background dialogs of a signed-in NativeMainActivity.
 * Native graphics mode makes PNG encoding, decoding and drawing real. launch() restores or signs
 * in, and the pick helpers from MediaJobsTest return chosen documents to the activity. open(),
 * says() and press() drive a dialog, and the results are read back from the stub server's user
 * data or by drawing the screen background. The avatar tests cover preview, save, reset, recheck
 * and resuming an interrupted save, plus refusal of bad picks and of stale saves. The background
 * tests cover a colour preset, a stretched image, per-account persistence, removal and originals
 * that cannot be decoded.
 */
package app.garnotro.nativeclient;

import static app.garnotro.nativeclient.MediaJobsTest.pick;
import static app.garnotro.nativeclient.MediaJobsTest.picked;
import static app.garnotro.nativeclient.NativeMainActivityTest.signIn;
import static app.garnotro.nativeclient.NativeMainActivityTest.view;
import static app.garnotro.nativeclient.TestSupport.await;
import static app.garnotro.nativeclient.TestSupport.shown;
import static app.garnotro.nativeclient.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Avatar and interface background, through the app signed in against the stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
  private static StubServer server;

  @BeforeClass public static void up() throws Exception { server = StubServer.start(); }
  @AfterClass public static void down() { server.stop(); }

  /** Launches the app and returns once home shows: the app restores a remembered session itself, else the user signs in. */
  static ActivityController<NativeMainActivity> launch(String account, String password) {
    ActivityController<NativeMainActivity> controller = Robolectric.buildActivity(NativeMainActivity.class).setup();
    Activity activity = controller.get();
    // The test signs in only when the form shows without the restore notice; otherwise it waits
    // for the app's own restore.
    if (view(activity, "账号") != null && view(activity, "正在恢复上次登录，也可直接登录") == null) signIn(activity, account, password);
    until(() -> view(activity, "更换头像") != null);
    return controller;
  }

  /** A PNG whose columns left of split have one colour and the rest another. */
  static byte[] picture(int width, int height, int split, int left, int right) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // eraseColor fills everything with left, then the rectangle from split to width is painted
    // right. For example, picture(300, 200, 150, RED, BLUE) is red on its left half. PNG is
    // lossless, so the quality of 100 does not matter.
    bitmap.eraseColor(left);
    Paint paint = new Paint(); paint.setColor(right);
    new Canvas(bitmap).drawRect(split, 0, width, height, paint);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  private static Dialog open(Activity activity, String button) {
    // The previous latest dialog is remembered, and the click is repeated on each pass until a
    // different dialog is showing.
    Dialog before = ShadowDialog.getLatestDialog();
    until(() -> { view(activity, button).performClick(); return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(); });
    return ShadowDialog.getLatestDialog();
  }

  private static void says(Dialog dialog, String text) { until(() -> shown(dialog, TextView.class, text) != null); }

  private static void press(Dialog dialog, String label) { shown(dialog, Button.class, label).performClick(); }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> user(String id, String key) { return (Map<String, Object>) server.users.get(id).data.get(key); }

  private static Bitmap decoded(String dataUri) {
    // Decodes only the Base64 part after the data URI's first comma.
    byte[] bytes = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  @Test public void avatarPickPreviewSaveResetRecheckAndResume() throws Exception {
    ActivityController<NativeMainActivity> first = launch("alice", "alice-pass-1");
    Activity activity = first.get();
    Dialog dialog = open(activity, "更换头像");
    says(dialog, "当前使用默认头像");
    byte[] original = picture(300, 200, 150, Color.RED, Color.BLUE);
    press(dialog, "从相册选择头像");
    pick(activity, picked(activity, "me.png", "image/png", original));
    says(dialog, "原件保留；方形图片用于头像预览，请确认后保存");
    press(dialog, "保存头像");
    says(dialog, "头像已保存");
    Map<String, Object> avatar = user("u1", "avatar");
    // The first save has revision 1, and fullImage is the original bytes, unchanged, as a PNG data
    // URI.
    assertEquals(1L, avatar.get("revision"));
    assertEquals("data:image/png;base64," + Base64.encodeToString(original, Base64.NO_WRAP), avatar.get("fullImage"));
    // The preview is the centre square, 192 px, as PNG.
    Bitmap square = decoded((String) avatar.get("image"));
    assertEquals(192, square.getWidth()); assertEquals(192, square.getHeight());
    // A centre 200 px square (x from 50 to 250) scaled to 192 px puts preview x=20 at source x≈71,
    // which is red, and x=170 at source x≈227, which is blue.
    assertEquals(Color.RED, square.getPixel(20, 96)); assertEquals(Color.BLUE, square.getPixel(170, 96));

    press(dialog, "恢复默认头像");
    says(dialog, "默认头像尚未保存，请点击保存头像");
    press(dialog, "保存头像");
    says(dialog, "头像已保存");
    // Saving the reset gives revision 2, with uploaded false for the default avatar.
    assertEquals(2L, avatar.get("revision")); assertEquals(false, avatar.get("uploaded"));
    press(dialog, "重新核对");
    says(dialog, "当前使用默认头像");

    // The app goes away while a save is starting: the sealed record survives, nothing reached the server.
    press(dialog, "从相册选择头像");
    pick(activity, picked(activity, "me2.png", "image/png", picture(90, 90, 45, Color.GREEN, Color.YELLOW)));
    says(dialog, "原件保留；方形图片用于头像预览，请确认后保存");
    press(dialog, "保存头像");
    // Finishing the activity right after pressing save leaves two recorded operations, so the
    // third save never reached the server.
    activity.finish();
    first.pause().stop().destroy();
    assertEquals(2, user("u1", "avatarOperations").size());

    Activity again = launch("alice", "alice-pass-1").get();
    Dialog resumed = open(again, "更换头像");
    // After relaunch, the dialog offers to retry the sealed pending save under its original
    // request id.
    says(resumed, "上次保存尚未确认，可按原编号重试或重新核对");
    press(resumed, "按原编号重试保存");
    says(resumed, "头像已保存");
    // The retry lands as revision 3 with a third operation.
    assertEquals(3L, avatar.get("revision")); assertEquals(true, avatar.get("uploaded"));
    assertEquals(3, user("u1", "avatarOperations").size());
    // In the 90 px green/yellow square scaled to 192, x=150 maps to source x≈70, which is past the
    // split at 45 and so yellow.
    assertEquals(Color.YELLOW, decoded((String) avatar.get("image")).getPixel(150, 96));
  }

  @Test public void avatarRefusesNonDocumentsNonImagesAndStaleVersions() throws Exception {
    Activity activity = launch("bob", "bob-pass-2").get();
    Dialog dialog = open(activity, "更换头像");
    says(dialog, "当前使用默认头像");
    press(dialog, "从相册选择头像");
    // A plain file URI is not a picked document and is refused.
    pick(activity, Uri.fromFile(new File(activity.getCacheDir(), "me.png")));
    says(dialog, "请选择系统相册中的图片");
    press(dialog, "从相册选择头像");
    // A text/plain document is refused because its image type cannot be confirmed.
    pick(activity, picked(activity, "me.txt", "text/plain", "not an image".getBytes()));
    says(dialog, "图片类型无法确认");
    press(dialog, "从相册选择头像");
    pick(activity, picked(activity, "me.png", "image/png", picture(64, 64, 32, Color.RED, Color.BLUE)));
    says(dialog, "原件保留；方形图片用于头像预览，请确认后保存");

    // Meanwhile another device of bob's resets the avatar: this save's expectedVersion is stale (409).
    NativeApiClient other = new NativeApiClient(activity, "https://chat.example");
    await(other.adoptBrowserSession(await(other.signIn("bob", "bob-pass-2")).getString("cookie")));
    // The other device's reset with expectedVersion 0 moves bob's avatar to revision 1, so the
    // dialog's save is stale.
    await(other.post("/api/profile/avatar", NativeUi.json("requestId", "other-device-1", "expectedVersion", 0L, "reset", true)));
    other.close();
    press(dialog, "保存头像");
    says(dialog, "头像已在其他页面变化；请重新核对后选择");
    // After the conflict, picking stays disabled until a recheck, and the server keeps revision 1.
    assertFalse(shown(dialog, Button.class, "从相册选择头像").isEnabled());
    assertEquals(1L, user("u2", "avatar").get("revision"));
    press(dialog, "重新核对");
    says(dialog, "当前使用默认头像");
    until(() -> shown(dialog, Button.class, "从相册选择头像").isEnabled());
  }

  /** The colour the interface background paints at (x, y) of a 100 x 100 screen. */
  private static int painted(Activity activity, int x, int y) {
    // Draws the background of the content view's first child into a 100 × 100 bitmap to sample
    // what the screen shows.
    Drawable background = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getBackground();
    Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    background.setBounds(0, 0, 100, 100);
    background.draw(new Canvas(screen));
    return screen.getPixel(x, y);
  }

  @Test public void backgroundColourImageModeSaveReopenAndRemove() throws Exception {
    ActivityController<NativeMainActivity> first = launch("carol", "carol-pass-3");
    Activity activity = first.get();
    Dialog dialog = open(activity, "界面背景");
    press(dialog, "暮蓝");
    press(dialog, "保存背景");
    says(dialog, "背景原件与设置已保存，重新打开软件后仍会保留。");
    // The preset colour paints the whole background.
    assertEquals(0xff354355, painted(activity, 50, 50));

    // A 40 x 20 image, its left quarter green; stretched it keeps that quarter (covering would crop it).
    press(dialog, "上传背景图片");
    pick(activity, picked(activity, "wall.png", "image/png", picture(40, 20, 10, Color.GREEN, Color.RED)));
    says(dialog, "原件保留；可调整显示方式、缩放和位置，保存后应用到整个界面。");
    // Selecting item 2 of the display mode spinner disables the scale slider. Stretched to 100 ×
    // 100, the 40 px image's green quarter covers x < 25, so x=10 is green and x=90 is red.
    shown(dialog, Spinner.class, "图片显示方式").setSelection(2);
    until(() -> !shown(dialog, SeekBar.class, "图片缩放").isEnabled());
    press(dialog, "保存背景");
    says(dialog, "背景原件与设置已保存，重新打开软件后仍会保留。");
    assertEquals(Color.GREEN, painted(activity, 10, 50)); assertEquals(Color.RED, painted(activity, 90, 50));
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    view(activity, "退出登录").performClick();
    until(() -> view(activity, "账号") != null);
    // After the dialog closes and sign-out, the signed-out screen uses the default colour
    // 0xfff6f6f6.
    assertEquals(0xfff6f6f6, painted(activity, 10, 50));
    first.pause().stop().destroy();

    Activity again = launch("carol", "carol-pass-3").get();
    // Relaunching as carol restores her saved image background.
    until(() -> painted(again, 10, 50) == Color.GREEN);
    Dialog reopened = open(again, "界面背景");
    press(reopened, "移除此设备的背景图片");
    says(reopened, "背景原件与设置已保存，重新打开软件后仍会保留。");
    // Removing the image returns the screen to the default colour.
    assertEquals(0xfff6f6f6, painted(again, 10, 50));
  }

  @Test public void backgroundBelongsToItsAccountAndKeepsUndecodableOriginals() {
    ActivityController<NativeMainActivity> controller = launch("alice", "alice-pass-1");
    Activity activity = controller.get();
    Dialog dialog = open(activity, "界面背景");
    press(dialog, "上传背景图片");
    pick(activity, picked(activity, "empty.png", "image/png", new byte[0]));
    // An empty file is refused.
    says(dialog, "图片为空");
    press(dialog, "上传背景图片");
    pick(activity, picked(activity, "odd.png", "image/png", "no pixels here".getBytes()));
    says(dialog, "此设备暂无法预览；保存时仍会保留图片原件。");
    press(dialog, "保存背景");
    // Bytes that cannot be decoded are still saved as the original, and the screen paints the flat
    // colour 0xffeaf0f3 instead.
    says(dialog, "图片原件已保存，此设备暂无法解码背景。");
    assertEquals(0xffeaf0f3, painted(activity, 50, 50));
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

    view(activity, "退出登录").performClick();
    signIn(activity, "bob", "bob-pass-2");
    until(() -> view(activity, "更换头像") != null);
    // Bob, signed in on the same activity, sees the default colour, not alice's background.
    assertEquals(0xfff6f6f6, painted(activity, 50, 50));
    view(activity, "退出登录").performClick();
    signIn(activity, "alice", "alice-pass-1");
    // Signing alice back in restores her fallback colour.
    until(() -> view(activity, "更换头像") != null && painted(activity, 50, 50) == 0xffeaf0f3);
  }
}
