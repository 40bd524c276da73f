/*
 * Keeps business requests in a per-origin SQLite table until the server confirms them. put stores
 * each request sealed by the session store under a label built from owner and request id. pending
 * unseals and re-checks every row for one owner in creation order. markCashNotice attaches a
 * packet id to a stored cash request, and confirmed deletes the row. Every method synchronizes on
 * the journal, so calls from several threads run one at a time.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypted durable journal of pending business operations, keyed by owner and request id. */
final class NativeOperationJournal extends SQLiteOpenHelper {
    /**
     * Seals and unseals the stored records; unsealing passes the same owner-and-id label that was
     * used when sealing.
     */
    private final NativeSessionStore cipher;

    NativeOperationJournal(Context context, String origin) {
        // The database file name comes from a hash of the origin, so each origin gets its own
        // journal; the schema version is 1.
        super(context, NativeOriginPolicy.databaseName("native-business-operations", origin), null, 1);
        cipher = new NativeSessionStore(context, origin);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // FULL sync together with write-ahead logging makes a committed insert outlast a crash or
        // power loss.
        db.execSQL("PRAGMA synchronous=FULL");
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (owner,id) primary key makes a second put with the same request id for the same
        // owner fail.
        db.execSQL("CREATE TABLE operations(owner TEXT NOT NULL,id TEXT NOT NULL,box TEXT NOT NULL,created INTEGER NOT NULL,PRIMARY KEY(owner,id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so any other stored version makes opening the database throw.
        throw new IllegalStateException("unsupported journal migration");
    }

    synchronized JSONObject put(String userId, String path, JSONObject body) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String id = body.optString("requestId");
            // Example: requestId "abc" has 3 characters and is rejected, as is a path such as
            // "/auth/login"; nothing is written then.
            if (!id.matches("[A-Za-z0-9_-]{8,100}") || !path.startsWith("/api/")) throw new IllegalArgumentException("operation identity");
            JSONObject value = NativeUi.json("owner", userId, "path", path, "body", body);
            // Owner and id are stored in clear for lookup, while the sealed box repeats them so
            // pending can compare them; the created time orders replay. A duplicate key makes
            // execSQL throw, and endTransaction then rolls back.
            db.execSQL("INSERT INTO operations VALUES(?,?,?,?)", new Object[]{
                    userId, id, cipher.seal("business:" + userId + ":" + id, value.toString()), System.currentTimeMillis()});
            db.setTransactionSuccessful();
            return value;
        } finally {
            db.endTransaction();
        }
    }

    synchronized JSONArray pending(String userId) throws Exception {
        JSONArray result = new JSONArray();
        // Rows come back oldest first, with id breaking ties between equal timestamps.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,box FROM operations WHERE owner=? ORDER BY created,id", new String[]{userId})) {
            while (cursor.moveToNext()) {
                JSONObject value = new JSONObject(cipher.unseal("business:" + userId + ":" + cursor.getString(0), cursor.getString(1)));
                // A row whose decrypted owner or request id differs from its key columns aborts
                // the whole listing rather than being skipped.
                if (!userId.equals(value.optString("owner")) || !cursor.getString(0).equals(value.getJSONObject("body").getString("requestId")))
                    throw new IllegalStateException("journal identity");
                result.put(value);
            }
        }
        return result;
    }

    synchronized void markCashNotice(String userId, String requestId, String packetId) throws Exception {
        if (!packetId.matches("[A-Za-z0-9_-]{8,100}")) throw new IllegalArgumentException("packet identity");
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT box FROM operations WHERE owner=? AND id=?", new String[]{userId, requestId})) {
            // Only an operation that is still journaled, is owned by this user and was posted to
            // the cash endpoint can take a packet id.
            if (!cursor.moveToFirst()) throw new IllegalStateException("original operation missing");
            JSONObject value = new JSONObject(cipher.unseal("business:" + userId + ":" + requestId, cursor.getString(0)));
            if (!userId.equals(value.optString("owner")) || !requestId.equals(value.getJSONObject("body").getString("requestId"))
                    || !value.optString("path").equals("/api/plugins/wallet-redpacket/cash")) throw new IllegalStateException("notice binding");
            value.put("cashPacketId", packetId);
            // The record is resealed under the same label, so pending later returns it with the
            // added cashPacketId.
            getWritableDatabase().execSQL("UPDATE operations SET box=? WHERE owner=? AND id=?", new Object[]{
                    cipher.seal("business:" + userId + ":" + requestId, value.toString()), userId, requestId});
        }
    }

    synchronized void confirmed(String userId, String requestId) {
        // Deleting a row that is absent changes nothing, so confirming twice does no harm.
        getWritableDatabase().delete("operations", "owner=? AND id=?", new String[]{userId, requestId});
    }
}
