/*
 * The outbox: messages written in the composer stay here, sealed per owner, conversation and
 * client message id, until the server confirms them. NativeLegacyState resends them oldest first.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMessageStore extends SQLiteOpenHelper {
  private final NativeSessionStore crypto;

  NativeMessageStore(Context context, String origin) {
    // Version 1 with an onUpgrade that throws: raising this number without adding a migration
    // makes every later open of an existing outbox fail instead of altering its table.
    super(context, NativeOriginPolicy.databaseName("native-messages", origin), null, 1);
    this.crypto = new NativeSessionStore(context, origin);
  }

  @Override
  public void onConfigure(SQLiteDatabase database) {
    // With write-ahead logging, synchronous=FULL makes each commit wait until the log is synced,
    // so a saved message outlives a crash or power loss right after save returns.
    database.execSQL("PRAGMA synchronous=FULL");
    database.enableWriteAheadLogging();
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // The primary key on owner, conversation and client_id is what lets the INSERT OR IGNORE in
    // save drop a repeated message silently.
    database.execSQL("CREATE TABLE outbox(owner TEXT NOT NULL,conversation TEXT NOT NULL,client_id TEXT NOT NULL,record TEXT NOT NULL,created INTEGER NOT NULL,PRIMARY KEY(owner,conversation,client_id))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    throw new IllegalStateException("outbox migration unsupported");
  }

  private static String label(String owner, String conversation, String clientMessageId) {
    // pending rebuilds this label from the row's own columns before unsealing, so the format must
    // stay identical between save and pending.
    return "message:" + owner + ":" + conversation + ":" + clientMessageId;
  }

  /** Keeps {conversationId, clientMessageId, body, replyToId?}; a second save of one message keeps the first. */
  synchronized void save(String owner, JSONObject record) throws IOException {
    String conversation = record.optString("conversationId"), clientMessageId = record.optString("clientMessageId");
    // optString gives an empty string for a missing key, so a record lacking either id fails here
    // before anything is sealed or written.
    if (conversation.isEmpty() || clientMessageId.isEmpty()) throw new IOException("message record incomplete");
    String sealed = crypto.seal(label(owner, conversation, clientMessageId), record.toString());
    getWritableDatabase().execSQL(
        "INSERT OR IGNORE INTO outbox(owner,conversation,client_id,record,created) VALUES(?,?,?,?,?)",
        new Object[]{owner, conversation, clientMessageId, sealed, System.currentTimeMillis()});
  }

  /** The owner's unsent messages, oldest first. */
  synchronized JSONArray pending(String owner) throws IOException {
    JSONArray result = new JSONArray();
    // Two saves within the same millisecond share a created value, and rowid then keeps them in
    // insertion order.
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT conversation,client_id,record FROM outbox WHERE owner=? ORDER BY created,rowid",
        new String[]{owner})) {
      while (cursor.moveToNext()) {
        try {
          // One unreadable record aborts the whole listing with an IOException; callers never get
          // a partial outbox.
          result.put(new JSONObject(crypto.unseal(label(owner, cursor.getString(0), cursor.getString(1)), cursor.getString(2))));
        } catch (JSONException e) { throw new IOException("message record unreadable", e); }
      }
    }
    return result;
  }

  /** The server answered with the message: the row is no longer pending. */
  synchronized void confirm(String owner, String conversationId, String clientMessageId, JSONObject message) {
    // Deleting a row that is already gone changes nothing, so a repeated confirmation for the same
    // message is harmless.
    getWritableDatabase().delete("outbox", "owner=? AND conversation=? AND client_id=?",
        new String[]{owner, conversationId, clientMessageId});
  }
}
