package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Takes a photo or video with the camera app into a file of the app's own provider in no-backup
 * storage and hands it to NativeMedia, which copies, journals and uploads it. The file is deleted
 * when the capture is cancelled or empty, and by releaseDurable once NativeMedia no longer needs it.
 */
final class NativeMediaCapture {
  static final int CAPTURE = 7422;
  private final Activity activity;
  private final NativeMedia media;
  private Capture pending;

  NativeMediaCapture(Activity activity, NativeMedia media) {
    this.activity = activity;
    this.media = media;
  }

  /** Name-based, so one owner always gets the same directory and owners never share one. */
  private static String ownerKey(String owner) {
    return UUID.nameUUIDFromBytes(owner.getBytes(StandardCharsets.UTF_8)).toString();
  }

  void capture(boolean video, String conversationId, String owner, long epoch) {
    if (owner == null || owner.isEmpty() || !media.captureAvailable()) { notice("请先处理当前媒体操作"); return; }
    // The manifest declares CAMERA for calls, so the camera intent is refused until it is granted.
    if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAPTURE);
      notice("允许使用相机后请再次点击拍摄");
      return;
    }
    String key = ownerKey(owner), name = UUID.randomUUID() + (video ? ".mp4" : ".jpg");
    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/capture/" + key + "/" + name);
    File file = NativeFileProvider.file(activity.getCacheDir(), activity.getNoBackupFilesDir(), uri);
    try {
      if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs() || !file.createNewFile()) throw new Exception();
    } catch (Exception error) { notice("无法准备拍摄文件"); return; }
    Capture capture = new Capture();
    capture.uri = uri; capture.file = file; capture.conversation = conversationId; capture.owner = owner; capture.epoch = epoch;
    Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    try {
      pending = capture;
      activity.startActivityForResult(intent, CAPTURE);
    } catch (ActivityNotFoundException | SecurityException error) {
      pending = null;
      file.delete();
      notice("此设备没有可用的相机应用");
    }
  }

  boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != CAPTURE) return false;
    Capture capture = pending;
    pending = null;
    if (capture == null) return true;
    if (resultCode != Activity.RESULT_OK || capture.file.length() < 1) { capture.file.delete(); return true; }
    // On refusal NativeMedia says the original is kept; the file stays for a later release.
    media.acceptCaptured(capture.uri, capture.conversation, capture.owner, capture.epoch);
    return true;
  }

  /**
   * NativeMedia calls this for every upload once it is journalled or done (its own copy is then
   * in its cache), so only this owner's capture files of this provider are deleted.
   */
  static void releaseDurable(Context context, Uri uri, String owner) {
    if (uri == null || owner == null || !"content".equals(uri.getScheme())
        || !(context.getPackageName() + ".updates").equals(uri.getAuthority())
        || uri.getPathSegments().size() != 3 || !ownerKey(owner).equals(uri.getPathSegments().get(1))) return;
    File file = NativeFileProvider.file(context.getCacheDir(), context.getNoBackupFilesDir(), uri);
    if (file != null && "capture".equals(uri.getPathSegments().get(0))) file.delete();
  }

  private void notice(String text) {
    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
  }

  private static final class Capture { Uri uri; File file; String conversation; String owner; long epoch; }
}
