/*
 * Maps a content URI's path to one of two fixed file locations and serves that file through the
 * content provider calls. The static resolver accepts only two shapes. The first is a single
 * "candidate.apk" segment, which maps under the cache directory. The second is a three-segment
 * capture path whose inner segments match a 36-character lowercase-hex-and-dash pattern, which
 * maps under the no-backup directory. Opening and querying both go through that resolver, so any
 * other path fails before a file is touched.
 */
package app.garnotro.nativeclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the verified update package (read-only, for the installer) and the camera capture files
 * (read/write, for the camera app) under content://<package>.updates/.
 */
public final class NativeFileProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  /** candidate.apk, or capture/<owner key>/<uuid>.jpg|.mp4; anything else is null. */
  static File file(File cache, File noBackup, Uri uri) {
    List<String> path = uri.getPathSegments();
    if (path.size() == 1 && "candidate.apk".equals(path.get(0))) return new File(cache, "native-updates/candidate.apk");
    if (path.size() == 3 && "capture".equals(path.get(0)) && path.get(1).matches("[0-9a-f-]{36}")
        && path.get(2).matches("[0-9a-f-]{36}\\.(jpg|mp4)")) {
      return new File(new File(new File(noBackup, "native-captures"), path.get(1)), path.get(2));
    }
    return null;
  }

  /**
   * Binds the resolver to this context's directories and turns an unmatched path into the
   * FileNotFoundException that openFile and query expect.
   */
  private File file(Uri uri) throws FileNotFoundException {
    File file = file(getContext().getCacheDir(), getContext().getNoBackupFilesDir(), uri);
    if (file == null) throw new FileNotFoundException(uri.toString());
    return file;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(uri);
    // The update package is only ever read; capture files are written by the camera app.
    if (file.getName().equals("candidate.apk") && !"r".equals(mode)) throw new FileNotFoundException("只读文件");
    // parseMode turns strings such as "r", "w", "rw" or "wt" into descriptor flags; capture files
    // accept whatever mode the caller asks for.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) {
    // The type comes from the path suffix alone; a null path counts as empty and gets no type.
    String path = uri.getPath() == null ? "" : uri.getPath();
    if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
    if (path.endsWith(".jpg")) return "image/jpeg";
    if (path.endsWith(".mp4")) return "video/mp4";
    return null;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file;
    // An unresolvable URI yields a null cursor instead of an exception.
    try { file = file(uri); } catch (FileNotFoundException error) { return null; }
    // With no projection the row holds display name and size. A requested column that is neither
    // stays null, and length() reports 0 for a file that does not exist yet.
    String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
    Object[] row = new Object[columns.length];
    for (int index = 0; index < columns.length; index++) {
      if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = file.getName();
      else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
    }
    MatrixCursor cursor = new MatrixCursor(columns, 1);
    cursor.addRow(row);
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
