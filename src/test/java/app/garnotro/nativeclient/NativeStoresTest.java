/*
 * Tests for the app's local stores against one stub server. NativeSessionStore seals a value under
 * a label, and the result opens only with that label, under the same origin, and only if the bytes
 * are unchanged. NativeMessageStore keeps per-user outbox records oldest first across reopening,
 * until each one is confirmed. NativeLegacyState, once it adopts a session, sends a stored outbox
 * message to the server, confirms it, and does not send it again when retried. The helpers count
 * matching messages on the server and build minimal outbox records.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NativeStoresTest {
  private static final String CHAT = "https://chat.example";
  private static StubServer server;

  @BeforeClass public static void startServer() throws Exception { server = StubServer.start(); }
  @AfterClass public static void stopServer() { server.stop(); }

  @Test public void sealedValueOpensOnlyUnderItsLabelAndUntouched() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String sealed = new NativeSessionStore(context, CHAT).seal("draft:u1:c1", "你好");
    // The key is kept, so another instance of the same origin opens it.
    assertEquals("你好", new NativeSessionStore(context, CHAT).unseal("draft:u1:c1", sealed));
    NativeSessionStore store = new NativeSessionStore(context, CHAT);
    // The label is bound into the sealed value, so a different label fails with IOException.
    assertThrows(IOException.class, () -> store.unseal("draft:u2:c1", sealed));
    byte[] raw = Base64.getDecoder().decode(sealed);
    // Flipping the lowest bit of the byte 20 positions from the end must make unseal reject the
    // value as tampered.
    raw[raw.length - 20] ^= 1;
    assertThrows(IOException.class, () -> store.unseal("draft:u1:c1", Base64.getEncoder().encodeToString(raw)));
    // A store for another origin cannot open it.
    assertThrows(IOException.class, () -> new NativeSessionStore(context, "https://other.example").unseal("draft:u1:c1", sealed));
  }

  @Test public void outboxKeepsMessagesOldestFirstUntilConfirmed() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    NativeMessageStore first = new NativeMessageStore(context, CHAT);
    first.save("u1", record("c01", "client-0001", "one"));
    first.save("u1", record("c02", "client-0002", "two"));
    // Closing and opening a new store shows the records are persisted, not just held in memory.
    first.close();
    NativeMessageStore again = new NativeMessageStore(context, CHAT);
    JSONArray pending = again.pending("u1");
    assertEquals(2, pending.length());
    assertEquals("one", pending.getJSONObject(0).getString("body"));
    // Records are kept per user, so u2 sees none of u1's records.
    assertEquals(0, again.pending("u2").length());
    // Confirming by user, conversation and client message id removes only that record.
    again.confirm("u1", "c01", "client-0001", new JSONObject());
    pending = again.pending("u1");
    assertEquals(1, pending.length());
    assertEquals("client-0002", pending.getJSONObject(0).getString("clientMessageId"));
    again.close();
  }

  @Test public void recoverySendsAnOutboxMessageOnceAndConfirmsIt() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NativeLegacyState legacy = new NativeLegacyState(activity);
    NativeMessageStore outbox = new NativeMessageStore(activity, CHAT);
    outbox.save("u1", record("c01", "recover-0001", "离线时写的"));
    JSONObject signed = TestSupport.await(legacy.api().signIn("alice", "alice-pass-1"));
    // expect("u1") is set before adopt(), and the callback marks that the signed-in state was
    // entered.
    legacy.expect("u1");
    AtomicBoolean entered = new AtomicBoolean();
    legacy.adopt(signed.getString("cookie"), "u1", () -> entered.set(true));
    // The test waits for all three results at once: entered, exactly one delivered copy on the
    // server, and an empty outbox.
    TestSupport.until(() -> entered.get() && count("recover-0001") == 1 && pendingCount(outbox) == 0);
    // A second retry with an empty outbox must report zero messages and must not send another
    // copy.
    legacy.retryPending();
    TestSupport.until(() -> legacy.pendingDescription().contains("\"messages\":0"));
    assertEquals(1, count("recover-0001"));
    legacy.close();
    outbox.close();
  }

  private static long count(String clientMessageId) {
    // Holding the server's lock while streaming keeps the count consistent with server threads
    // that may be appending.
    List<Map<String, Object>> list = server.messages.get("c01");
    synchronized (server) {
      return list.stream().filter(m -> clientMessageId.equals(m.get("clientMessageId"))
          && "u1".equals(m.get("senderId")) && "离线时写的".equals(m.get("body"))).count();
    }
  }

  private static int pendingCount(NativeMessageStore outbox) {
    // Wraps IOException so the call can be used inside a condition lambda.
    try { return outbox.pending("u1").length(); } catch (IOException e) { throw new AssertionError(e); }
  }

  private static JSONObject record(String conversation, String clientMessageId, String body) throws Exception {
    return new JSONObject().put("conversationId", conversation).put("clientMessageId", clientMessageId).put("body", body);
  }
}
