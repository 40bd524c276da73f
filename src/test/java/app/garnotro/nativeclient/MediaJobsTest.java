/*
 * Signs users into NativeMainActivity against a shared StubServer and drives the chat's image,
 * file and voice senders. The app's picker requests are answered with content URIs, named by a
 * small document provider, whose bytes come from Robolectric's content resolver. Assertions read
 * the stub's upload records by reflection (id, mime, plan, blocks, data, removed) and the message
 * bodies in c01. Each body carries a media marker with the upload id, then the file name. The
 * Recorder shadow and native graphics mode, set on the class, give voice drafts real bytes and let
 * bitmaps be decoded and compared pixel by pixel.
 */
package app.garnotro.nativeclient;

import static app.garnotro.nativeclient.NativeMainActivityTest.signIn;
import static app.garnotro.nativeclient.NativeMainActivityTest.view;
import static app.garnotro.nativeclient.ProfileJobsTest.launch;
import static app.garnotro.nativeclient.ProfileJobsTest.picture;
import static app.garnotro.nativeclient.TestSupport.shown;
import static app.garnotro.nativeclient.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaDataSource;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** Files and images, voice drafts and previews, through the app signed in against the stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaJobsTest.Recorder.class)
public class MediaJobsTest {
  private static StubServer server;
  /**
   * The exact bytes every stopped recording produces; tests compare uploaded and saved voice data
   * against them.
   */
  static final byte[] VOICE = "ftypM4A voice draft bytes".getBytes();

  @BeforeClass public static void up() throws Exception { server = StubServer.start(); }
  @AfterClass public static void down() { server.stop(); }

  /** The microphone's file appears when recording stops, as on a device (Robolectric's recorder writes none). */
  @Implements(MediaRecorder.class)
  public static class Recorder extends ShadowMediaRecorder {
    /**
     * super.stop runs first, then the bytes go to the output path the app gave the recorder; a
     * failed write becomes an unchecked exception so the test fails at that point.
     */
    @Implementation @Override protected void stop() {
      super.stop();
      try { Files.write(new File(getOutputPath()).toPath(), VOICE); } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }

  /** The document provider the system picker answers from: names and types; the bytes are registered with the resolver. */
  public static final class Documents extends ContentProvider {
    /**
     * Static and never cleared: maps a document id to its display name and MIME type, so entries
     * from earlier tests stay.
     */
    static final Map<String, String[]> files = new HashMap<>();
    @Override public boolean onCreate() { return true; }
    /**
     * Returns the MIME part of the entry; an id not in the map ends in a NullPointerException.
     */
    @Override public String getType(Uri uri) { return files.get(uri.getLastPathSegment())[1]; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Always answers with the display-name column only, whatever projection is asked for.
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[]{files.get(uri.getLastPathSegment())[0]});
      return cursor;
    }
    /**
     * Insert, delete and update change nothing.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  static Uri picked(Activity activity, String name, String mime, byte[] bytes) {
    // Registers the provider again on every call under the picker.documents authority.
    Robolectric.setupContentProvider(Documents.class, "picker.documents");
    // The id comes from the map's current size, so successive calls give doc0, doc1 and so on,
    // each a new document.
    String id = "doc" + Documents.files.size();
    Documents.files.put(id, new String[]{name, mime});
    Uri uri = Uri.parse("content://picker.documents/document/" + id);
    // Each open gets a fresh stream over the same array, so the app can read the file again when
    // it resumes.
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    return uri;
  }

  /** Answers the activity's latest request for a result with uri, as the picker does. */
  static void pick(Activity activity, Uri uri) {
    // getNextStartedActivityForResult removes the pending request, so each pick answers one
    // request, and the result goes to the intent that asked.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
  }

  private static void conversation(Activity activity, String name) {
    until(() -> view(activity, name) != null);
    ((View) view(activity, name).getParent()).performClick();
    // Waiting for the input field confirms the chat itself has opened.
    until(() -> view(activity, "输入消息") != null);
  }

  private static List<String> bodies() {
    List<String> bodies = new ArrayList<>();
    // Read under the server's lock, copying each body into a new list.
    synchronized (server) { for (Map<String, Object> message : server.messages.get("c01")) bodies.add((String) message.get("body")); }
    return bodies;
  }

  @SuppressWarnings("unchecked")
  private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(owner);
  }

  /** A field of the stub's upload of that file name (a copy for maps), read under the media routes' lock; null before it exists. */
  @SuppressWarnings("unchecked")
  private static <T> T upload(String name, String key) {
    try {
      // Finds the media module by simple class name and locks on it, as the doc comment says.
      for (Object module : (List<?>) field(server, "modules"))
        if (module.getClass().getSimpleName().equals("MediaRoutes")) synchronized (module) {
          for (Object upload : ((Map<?, ?>) field(module, "uploads")).values()) {
            if (!name.equals(field(upload, "name"))) continue;
            Object value = field(upload, key);
            // The copy is shallow: block arrays stay the stub's own objects, which lets a later
            // test check them by identity.
            return (T) (value instanceof Map ? new TreeMap<>((Map<?, ?>) value) : value);
          }
        }
      // Also null when no media module is found.
      return null;
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }

  private static AlertDialog latest() { return ShadowAlertDialog.getLatestAlertDialog(); }

  /** Waits for a shown dialog with that title and returns it. */
  private static AlertDialog titled(String title) {
    // Only the latest alert dialog is checked; an older dialog with the same title is not found.
    until(() -> latest() != null && latest().isShowing() && title.equals(String.valueOf(shadowOf(latest()).getTitle())));
    return latest();
  }

  @Test public void sendCompressedImageThenNothingIsPending() throws Exception {
    Activity activity = launch("alice", "alice-pass-1").get();
    conversation(activity, "Bob");
    view(activity, "图片").performClick();
    // peek leaves the request in the queue for pick to answer.
    assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
    pick(activity, picked(activity, "photo.png", "image/png", picture(2000, 1000, 500, Color.RED, Color.BLUE)));
    // Item 1 of the send-image choice compresses; the upload then becomes a JPEG named photo.jpg.
    assertEquals("压缩后发送", shadowOf(titled("发送图片")).getItems()[1]);
    shadowOf(latest()).clickOnItem(1);
    until(() -> view(activity, "附件已发送") != null);
    String id = upload("photo.jpg", "id");
    assertEquals("image/jpeg", upload("photo.jpg", "mime"));
    assertEquals("parts", upload("photo.jpg", "plan"));
    byte[] sent = upload("photo.jpg", "data");
    Bitmap image = BitmapFactory.decodeByteArray(sent, 0, sent.length);
    // The compressed image is asserted to decode at 1000 × 500.
    assertEquals(1000, image.getWidth()); assertEquals(500, image.getHeight());
    assertTrue(bodies().contains("⟦cf-media:" + id + "⟧ photo.jpg"));
    until(() -> view(activity, "我：⟦cf-media:" + id + "⟧ photo.jpg") != null);

    view(activity, "返回").performClick();
    until(() -> view(activity, "待上传附件") != null);
    view(activity, "待上传附件").performClick();
    // After a successful send the pending-uploads list reports none.
    until(() -> "没有待核对附件".equals(String.valueOf(shadowOf(latest()).getMessage())));
  }

  @Test public void interruptedUploadResumesFromServerStatusWithoutResendingSavedBlocks() throws Exception {
    ActivityController<NativeMainActivity> first = launch("alice", "alice-pass-1");
    Activity activity = first.get();
    conversation(activity, "Bob");
    // 600,000 random bytes from seed 7, which the assertion below expects to be split into 10
    // blocks.
    byte[] bytes = new byte[600_000];
    new Random(7).nextBytes(bytes);
    view(activity, "文件").performClick();
    pick(activity, picked(activity, "data.bin", "application/octet-stream", bytes));
    // Blocks complete only while the main looper runs: the app closes once the server holds some.
    until(() -> upload("data.bin", "blocks") != null && !((Map<?, ?>) upload("data.bin", "blocks")).isEmpty());
    // Destroying the activity mid-upload leaves some blocks on the server and the job unfinished.
    first.pause().stop().destroy();
    // An octet-stream file gets the "paged-v2" plan; the image above got "parts" and the video
    // below gets "video-file".
    assertEquals("paged-v2", upload("data.bin", "plan"));

    Activity again = launch("alice", "alice-pass-1").get();
    view(again, "待上传附件").performClick();
    String id = upload("data.bin", "id");
    // The resume list names each job as file name · upload id.
    assertEquals("data.bin · " + id, shadowOf(titled("续传与核对附件")).getItems()[0]);
    shadowOf(latest()).clickOnItem(0);
    // Item 1 in the job's menu reads the original file again to resume.
    assertEquals("重新读取原文件续传", shadowOf(titled("data.bin")).getItems()[1]);
    Map<Integer, byte[]> saved = upload("data.bin", "blocks");
    assertTrue(saved.size() + " of 10 blocks saved", saved.size() > 0 && saved.size() < 10);
    shadowOf(latest()).clickOnItem(1);
    until(() -> view(again, "附件已发送") != null);
    assertEquals(1, bodies().stream().filter(("⟦cf-media:" + id + "⟧ data.bin")::equals).count());
    assertArrayEquals(bytes, upload("data.bin", "data"));
    Map<Integer, byte[]> after = upload("data.bin", "blocks");
    // assertSame, not array equality: the blocks saved before the restart are still the same
    // arrays, as the test name says they are not sent again.
    for (Map.Entry<Integer, byte[]> block : saved.entrySet()) assertSame(block.getValue(), after.get(block.getKey()));
  }

  @Test public void cancelledUploadIsRemovedAndNeverAnnounced() throws Exception {
    Activity activity = launch("alice", "alice-pass-1").get();
    conversation(activity, "Bob");
    byte[] bytes = new byte[200_000];
    new Random(3).nextBytes(bytes);
    view(activity, "文件").performClick();
    pick(activity, picked(activity, "big.bin", "application/octet-stream", bytes));
    until(() -> upload("big.bin", "blocks") != null && !((Map<?, ?>) upload("big.bin", "blocks")).isEmpty());
    // The send dialog's negative button cancels the job while blocks are still arriving.
    titled("发送附件").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // The stub marks the upload removed, and no message with that file name is posted.
    until(() -> Boolean.TRUE.equals(upload("big.bin", "removed")));
    assertTrue(bodies().stream().noneMatch(body -> body.endsWith(" big.bin")));
    view(activity, "返回").performClick();
    view(activity, "待上传附件").performClick();
    until(() -> "没有待核对附件".equals(String.valueOf(shadowOf(latest()).getMessage())));
  }

  @Test public void sendersRefuseNonDocumentsEmptyFilesAndAMissingMicrophone() throws Exception {
    Activity activity = launch("alice", "alice-pass-1").get();
    conversation(activity, "Bob");
    int before = bodies().size();
    view(activity, "文件").performClick();
    pick(activity, Uri.fromFile(new File(activity.getCacheDir(), "notes.txt")));
    until(() -> view(activity, "请选择系统文档提供器中的文件") != null);
    view(activity, "文件").performClick();
    pick(activity, picked(activity, "empty.txt", "text/plain", new byte[0]));
    AlertDialog job = titled("发送附件");
    // An empty file fails inside the send dialog, which says the original record is kept for
    // recovery.
    until(() -> shown(job, TextView.class, "不能发送空文件；原记录已保留，可在附件恢复中处理。") != null);
    job.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Collapsed with 收起 before it fails, the send still tells that it stopped.
    CountDownLatch collapsed = new CountDownLatch(1);
    Uri later = picked(activity, "later.txt", "text/plain", new byte[0]);
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(later, () -> {
      try { collapsed.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
      return new ByteArrayInputStream(new byte[0]);
    });
    view(activity, "文件").performClick();
    pick(activity, later);
    latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ShadowLooper.idleMainLooper();
    collapsed.countDown();
    until(() -> view(activity, "不能发送空文件；原记录已保留，可在附件恢复中处理。") != null);
    view(activity, "录制语音").performClick();
    until(() -> shadowOf(activity).getLastRequestedPermission() != null);
    // The permission result is delivered directly as denied.
    activity.onRequestPermissionsResult(NativeMedia.RECORD_PERMISSION, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
    until(() -> view(activity, "未获麦克风权限，没有录音或发送") != null);
    // No message was posted by any of these refusals.
    assertEquals(before, bodies().size());
  }

  @Test public void voiceDraftRecordPlaySaveSendAndDiscard() throws Exception {
    Activity activity = launch("alice", "alice-pass-1").get();
    conversation(activity, "Bob");
    view(activity, "录制语音").performClick();
    until(() -> shadowOf(activity).getLastRequestedPermission() != null);
    // The permission is granted and the granted result delivered, so the recording dialog opens.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(NativeMedia.RECORD_PERMISSION, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
    // Its positive button stops recording, so Recorder.stop writes VOICE into the draft file.
    titled("录制语音").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AlertDialog draft = titled("语音草稿");

    // Playback reports 2300 ms, which the draft shows as 2.3 seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2300, 0));
    shown(draft, Button.class, "试听语音").performClick();
    until(() -> shown(draft, TextView.class, "录音时长 2.3 秒") != null);

    shown(draft, Button.class, "保存录音到设备").performClick();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
    Uri target = Uri.parse("content://picker.documents/document/saved-voice");
    ByteArrayOutputStream device = new ByteArrayOutputStream();
    // The resolver's shadow collects what the app writes to the chosen target, and pick answers
    // the create-document request with it.
    shadowOf(activity.getContentResolver()).registerOutputStream(target, device);
    pick(activity, target);
    until(() -> view(activity, "录音已保存到所选位置，原草稿仍保留") != null);
    assertArrayEquals(VOICE, device.toByteArray());

    shown(draft, Button.class, "发送到原聊天").performClick();
    until(() -> view(activity, "附件已发送") != null);
    // Voice messages are uploaded as 语音消息.m4a with MIME audio/mp4.
    String id = upload("语音消息.m4a", "id");
    assertTrue(bodies().contains("⟦cf-media:" + id + "⟧ 语音消息.m4a"));
    assertArrayEquals(VOICE, upload("语音消息.m4a", "data"));
    assertEquals("audio/mp4", upload("语音消息.m4a", "mime"));

    view(activity, "录制语音").performClick();
    // No permission step this time, since it was granted above.
    titled("录制语音").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AlertDialog second = titled("语音草稿");
    File drafts = new File(activity.getNoBackupFilesDir(), "native-voice-drafts");
    // Only one draft file exists after the second recording, so the sent draft's file is no longer
    // there.
    assertEquals(1, drafts.list().length);
    shown(second, Button.class, "丢弃语音草稿").performClick();
    assertEquals("丢弃这份语音草稿？", String.valueOf(shadowOf(latest()).getTitle()));
    // Discarding needs a confirmation; once confirmed the dialog closes and the draft file is
    // deleted.
    latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> !second.isShowing() && drafts.list().length == 0);
    // Only the first draft was ever posted as a message.
    assertEquals(1, bodies().stream().filter(body -> body.endsWith(" 语音消息.m4a")).count());
  }

  private static ImageView preview(Activity activity, String line) {
    TextView text = view(activity, line);
    ViewGroup list = (ViewGroup) text.getParent();
    // The preview is assumed to be the view right after the message's text in the same parent.
    return (ImageView) list.getChildAt(list.indexOfChild(text) + 1);
  }

  private static int[] pixels(Bitmap bitmap) {
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    // Pixels are copied row by row, one int per pixel, so two bitmaps compare equal only with the
    // same size and content.
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    return pixels;
  }

  @Test public void recipientSeesImageAndVideoPreviewsAndOpensAFileFromItsHint() throws Exception {
    Activity activity = launch("alice", "alice-pass-1").get();
    conversation(activity, "Bob");
    Random random = new Random(11);
    Bitmap picture = Bitmap.createBitmap(240, 200, Bitmap.Config.ARGB_8888);
    // Random colours keep the PNG large, over 64 KiB as asserted below. The item-0 send is then
    // compared pixel for pixel with the preview Bob sees.
    for (int y = 0; y < 200; y++) for (int x = 0; x < 240; x++) picture.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    view(activity, "图片").performClick();
    pick(activity, picked(activity, "pic.png", "image/png", png.toByteArray()));
    shadowOf(titled("发送图片")).clickOnItem(0);
    until(() -> view(activity, "附件已发送") != null);
    byte[] video = new byte[70_000];
    random.nextBytes(video);
    view(activity, "文件").performClick();
    pick(activity, picked(activity, "clip.mp4", "video/mp4", video));
    until(() -> bodies().stream().anyMatch(body -> body.endsWith(" clip.mp4")));
    assertEquals("video-file", upload("clip.mp4", "plan"));
    assertTrue(png.size() > 64 * 1024);
    // The picker opens once the video's upload has let go.
    until(() -> { view(activity, "文件").performClick(); return shadowOf(activity).peekNextStartedActivityForResult() != null; });
    pick(activity, picked(activity, "notes.txt", "text/plain", "会议纪要".getBytes()));
    until(() -> bodies().stream().anyMatch(body -> body.endsWith(" notes.txt")));

    view(activity, "返回").performClick();
    view(activity, "退出登录").performClick();
    // Bob signs in in the same activity, so he sees Alice's messages as the recipient.
    signIn(activity, "bob", "bob-pass-2");
    until(() -> view(activity, "更换头像") != null);
    // Robolectric's retriever keys every MediaDataSource alike; its frame stands for the decoded first frame.
    Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.MAGENTA);
    // Registers the frame for time 0 at 640 × 360; Bob's video preview must match it.
    ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource((MediaDataSource) null), 0L, 640, 360, frame);
    conversation(activity, "Alice");
    String image = "Alice：⟦cf-media:" + upload("pic.png", "id") + "⟧ pic.png", clip = "Alice：⟦cf-media:" + upload("clip.mp4", "id") + "⟧ clip.mp4";
    until(() -> view(activity, image) != null && view(activity, clip) != null);
    // Idling the looper lets the posted preview loading run before the drawables are checked.
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    until(() -> preview(activity, image).getDrawable() != null && preview(activity, clip).getDrawable() != null);
    assertArrayEquals(pixels(picture), pixels(((BitmapDrawable) preview(activity, image).getDrawable()).getBitmap()));
    assertArrayEquals(pixels(frame), pixels(((BitmapDrawable) preview(activity, clip).getDrawable()).getBitmap()));
    // A file has no preview: its hint opens the message in the full web UI.
    String notes = "Alice：⟦cf-media:" + upload("notes.txt", "id") + "⟧ notes.txt";
    until(() -> view(activity, notes) != null);
    // A view that showed a preview, bound again to the file's message, drops the picture and shows its hint.
    ImageView reused = preview(activity, image);
    TextView below = (TextView) ((ViewGroup) reused.getParent()).getChildAt(((ViewGroup) reused.getParent()).indexOfChild(reused) + 1);
    NativeChatMedia media = field(activity, "chatMedia");
    // The recycled image view is bound to a message with only a body, as the file message's row
    // would be.
    media.bind(new JSONObject().put("body", notes.substring("Alice：".length())), reused, below);
    assertNull(reused.getDrawable());
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    until(() -> below.isShown() && "预览未打开，点击查看".contentEquals(below.getText()));
    // For a file message the hint is two views after the text, after the preview slot.
    TextView file = view(activity, notes), hint = (TextView) ((ViewGroup) file.getParent()).getChildAt(((ViewGroup) file.getParent()).indexOfChild(file) + 2);
    until(() -> hint.getText().toString().endsWith("点击查看"));
    hint.performClick();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(NativeFullUIActivity.class.getName(), opened.getComponent().getClassName());
    String id;
    synchronized (server) { id = (String) server.messages.get("c01").stream().filter(m -> notes.endsWith((String) m.get("body"))).findFirst().get().get("id"); }
    // The full web UI is opened at the conversation path, with the message id URL-encoded by
    // NativeMainActivity.enc.
    assertEquals("/conversations/c01?message=" + NativeMainActivity.enc(id), opened.getStringExtra("page"));
  }
}
