/*
 * Keeps per-owner, per-conversation message drafts and an optional quoted-reply object in an
 * SQLite database named for the origin, storing both only in the form returned by
 * NativeSessionStore.seal. Each value is sealed and unsealed with a label built from its kind,
 * owner and conversation, so a row can be read back only under the same pair. All reads and writes
 * are synchronized on the store instance.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import org.json.JSONObject;

final class NativeDraftStore extends SQLiteOpenHelper {
  private final NativeSessionStore crypto;

  NativeDraftStore(Context context, String origin) {
    // Version 2 is the schema with the reply column; the name comes from NativeOriginPolicy so
    // each origin gets its own database file.
    super(context, NativeOriginPolicy.databaseName("native-drafts", origin), null, 2);
    this.crypto = new NativeSessionStore(context, origin);
  }

  @Override
  public void onConfigure(SQLiteDatabase database) {
    // Full synchronous mode with write-ahead logging favours durability of each committed draft
    // over write speed.
    database.execSQL("PRAGMA synchronous=FULL");
    database.enableWriteAheadLogging();
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE drafts(owner TEXT NOT NULL,conversation TEXT NOT NULL,body TEXT NOT NULL,reply TEXT NOT NULL DEFAULT '',PRIMARY KEY(owner,conversation))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Only the step from 1 to 2 is handled; any other version pair fails the open instead of
    // running against an unknown schema.
    if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("draft migration unsupported");
    database.execSQL("ALTER TABLE drafts ADD COLUMN reply TEXT NOT NULL DEFAULT ''");
  }

  synchronized String read(String owner, String conversation) throws IOException {
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT body FROM drafts WHERE owner=? AND conversation=?",
        new String[]{owner, conversation})) {
      // A missing row reads as an empty draft, matching save, which deletes the row when body and
      // reply are both empty.
      return cursor.moveToFirst()
          ? crypto.unseal("draft:" + owner + ":" + conversation, cursor.getString(0)) : "";
    }
  }

  synchronized JSONObject readReply(String owner, String conversation) throws IOException {
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT reply FROM drafts WHERE owner=? AND conversation=?",
        new String[]{owner, conversation})) {
      // An empty reply column means no quote is attached.
      if (!cursor.moveToFirst() || cursor.getString(0).isEmpty()) return null;
      try {
        JSONObject reply = new JSONObject(crypto.unseal(
            "reply-draft:" + owner + ":" + conversation, cursor.getString(0)));
        // A reply without a positive id surfaces as an IOException, like an unseal or JSON
        // failure, rather than as a silently dropped quote.
        if (reply.optLong("id") <= 0) throw new Exception();
        return reply;
      } catch (Exception exception) {
        throw new IOException("quote draft unreadable", exception);
      }
    }
  }

  synchronized void save(String owner, String conversation, String body) throws IOException {
    save(owner, conversation, body, null);
  }

  synchronized void save(String owner, String conversation, String body, JSONObject reply)
      throws IOException {
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      // An empty body with no reply removes the row; when a reply is present, the empty body is
      // still sealed and stored.
      if (body.isEmpty() && reply == null) database.delete(
          "drafts", "owner=? AND conversation=?", new String[]{owner, conversation});
      else {
        boolean exists;
        // The existence check and the following update or insert run inside the transaction, so
        // both columns are written together or not at all.
        try (Cursor cursor = database.rawQuery(
            "SELECT 1 FROM drafts WHERE owner=? AND conversation=?",
            new String[]{owner, conversation})) { exists = cursor.moveToFirst(); }
        String sealed = crypto.seal("draft:" + owner + ":" + conversation, body);
        String sealedReply = reply == null ? "" : crypto.seal(
            "reply-draft:" + owner + ":" + conversation, reply.toString());
        if (exists) database.execSQL(
            "UPDATE drafts SET body=?,reply=? WHERE owner=? AND conversation=?",
            new Object[]{sealed, sealedReply, owner, conversation});
        else database.execSQL(
            "INSERT INTO drafts(owner,conversation,body,reply) VALUES(?,?,?,?)",
            new Object[]{owner, conversation, sealed, sealedReply});
      }
      database.setTransactionSuccessful();
    } finally { database.endTransaction(); }
  }
}
