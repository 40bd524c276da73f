/*
 * Tests NativeApiClient against a stub HTTPS server started once for the class, plus a second
 * HTTPS server whose only handler stalls for a minute. Sign-in returns a session cookie, and
 * adoptBrowserSession turns it into an authenticated client. A new client can then restore that
 * remembered session from storage. Each request carries the epoch read before the call, so
 * clearing the session makes pending and later calls with the old epoch fail with SESSION_CHANGED.
 * Other tests cancel a stalled request, keep a work lane running after a task throws, and check
 * that media range reads return exactly the uploaded bytes.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NativeApiClientTest {
  /**
   * CHAT is the base URL every client here is built with. MEDIA is the path prefix under which
   * uploads are created and read back.
   */
  private static final String CHAT = "https://chat.example", MEDIA = "/api/plugins/media";
  private static StubServer server;
  private static HttpsServer slow;
  private static ExecutorService threads;
  /**
   * Counts down when the stalled handler is entered, so the cancel test knows the request is live
   * on the server before it cancels. It is static and counts from 1, so only the first request to
   * that server releases the wait.
   */
  private static final CountDownLatch reached = new CountDownLatch(1);

  // The slow server sets up its TLS as StubServer.start does, before a test runs.
  @BeforeClass public static void startServer() throws Exception {
    // The slow server loads its key from the same StubServer.KEYSTORE file as the stub server.
    server = StubServer.start();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(StubServer.KEYSTORE)) { keys.load(in, "changeit".toCharArray()); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    context.createSSLEngine();
    // Port 0 lets the system pick a free port, which the cancel test reads back through
    // getAddress().getPort(). A backlog of 0 means the system default.
    slow = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("chat.example"), 0), 0);
    slow.setHttpsConfigurator(new HttpsConfigurator(context));
    // A cached pool gives each stalled exchange its own thread. shutdownNow in stopServer
    // interrupts those sleeps; the swallowed InterruptedException still lets the exchange close.
    threads = Executors.newCachedThreadPool();
    slow.setExecutor(threads);
    // Answers only after a minute, longer than the client's read timeout and the wait in the test.
    slow.createContext("/", exchange -> {
      reached.countDown();
      try { Thread.sleep(60_000); } catch (InterruptedException ignored) { }
      exchange.close();
    });
    slow.start();
  }

  /**
   * stop(0) returns without waiting for exchanges that are still open.
   */
  @AfterClass public static void stopServer() { server.stop(); slow.stop(0); threads.shutdownNow(); }

  private static Context app() { return RuntimeEnvironment.getApplication(); }

  /**
   * Awaits signIn and then adoptBrowserSession with the returned cookie, so the client it returns
   * is already authenticated.
   */
  private static NativeApiClient signedIn() throws Exception {
    NativeApiClient api = new NativeApiClient(app(), CHAT);
    TestSupport.await(api.adoptBrowserSession(TestSupport.await(api.signIn("alice", "alice-pass-1")).getString("cookie")));
    return api;
  }

  /**
   * TestSupport.await reports a failed call as an ExecutionException, and its cause is cast to
   * ApiException. Any other cause fails the test with a ClassCastException, and a call that
   * succeeds fails it with an AssertionError.
   */
  private static NativeApiClient.ApiException failure(CompletableFuture<JSONObject> call) throws Exception {
    try { TestSupport.await(call); } catch (ExecutionException e) { return (NativeApiClient.ApiException) e.getCause(); }
    throw new AssertionError("call succeeded");
  }

  @Test public void signInAdoptThenRestoreInANewClient() throws Exception {
    NativeApiClient first = new NativeApiClient(app(), CHAT);
    String cookie = TestSupport.await(first.signIn("alice", "alice-pass-1")).getString("cookie");
    // The cookie must be chat_session= followed by exactly 43 characters drawn from letters,
    // digits, underscore and hyphen.
    assertTrue(cookie, cookie.matches("chat_session=[A-Za-z0-9_-]{43}"));
    TestSupport.await(first.adoptBrowserSession(cookie));
    assertEquals("u1", first.user().getString("id"));
    first.close();

    // The second client is built with the same context and base URL. It sees the stored session
    // but stays unauthenticated until restoreSession is called.
    NativeApiClient second = new NativeApiClient(app(), CHAT);
    assertFalse(second.authenticated());
    assertTrue(second.hasRememberedSession());
    TestSupport.await(second.restoreSession());
    assertEquals("u1", second.user().getString("id"));
    // Shows the restored session really works: the stub lists 3 conversations for this user.
    assertEquals(3, TestSupport.await(second.get("/api/conversations", second.epoch())).getJSONArray("conversations").length());
    // The rotated cookie is what the web view would get.
    String stored = new NativeSessionStore(app(), CHAT).session().getString("cookie");
    assertTrue(stored.matches("chat_session=[A-Za-z0-9_-]{43}") && !stored.equals(cookie));
    // clearSession drops both the in-memory login and the remembered session, as the next
    // assertion checks.
    second.clearSession();
    assertFalse(second.authenticated() || second.hasRememberedSession());
    second.close();
  }

  @Test public void errorsAndStaleEpochsFail() throws Exception {
    NativeApiClient api = new NativeApiClient(app(), CHAT);
    // A wrong password gives status 401 and code LOGIN_FAILED. The server's message comes back
    // through getMessage, and unknown is false.
    NativeApiClient.ApiException refused = failure(api.signIn("alice", "wrong"));
    assertEquals(401, refused.status);
    assertEquals("LOGIN_FAILED", refused.code);
    assertEquals("账号或密码不正确", refused.getMessage());
    assertFalse(refused.unknown);
    api.close();

    NativeApiClient signed = signedIn();
    // The epoch is captured before clearSession. The get is issued before the clear and still
    // fails, and a post issued after the clear with the same old epoch fails the same way.
    long old = signed.epoch();
    CompletableFuture<JSONObject> answeredLate = signed.get("/api/conversations", old);
    signed.clearSession();
    assertEquals("SESSION_CHANGED", failure(answeredLate).code);
    assertEquals("SESSION_CHANGED", failure(signed.post("/api/conversations/c01/messages", new JSONObject(), old)).code);
    signed.close();
  }

  @Test public void cancelDisconnectsTheLiveRequest() throws Exception {
    // The client targets the slow server's port, and the /slow path falls under its "/" context,
    // so the request stalls.
    NativeApiClient api = new NativeApiClient(app(), "https://chat.example:" + slow.getAddress().getPort());
    // The cast exposes active, which holds the live request while it runs.
    AbortableJsonFuture call = (AbortableJsonFuture) api.get("/slow", api.epoch());
    // Waits, for at most 10 seconds, until the server has the request, so that active is set
    // before cancelling.
    assertTrue(reached.await(10, TimeUnit.SECONDS));
    assertNotNull(call.active.get());
    // cancel(true) must clear active even though the server handler is still sleeping. until polls
    // until it does.
    call.cancel(true);
    TestSupport.until(() -> call.active.get() == null);
    api.close();
  }

  @Test public void aFailingTaskLeavesTheLaneRunningTheNextOne() throws Exception {
    NativeWorkLane lane = new NativeWorkLane("test-lane", 1);
    CountDownLatch next = new CountDownLatch(1);
    // The first task throws. The second task can only count down if the lane keeps working after
    // the failure, and the test waits up to 5 seconds for it.
    lane.execute(() -> { throw new IllegalStateException("task failed"); });
    lane.execute(next::countDown);
    assertTrue(next.await(5, TimeUnit.SECONDS));
    lane.shutdownNow();
  }

  @Test public void mediaRangeReadGivesTheExactBytes() throws Exception {
    NativeApiClient api = signedIn();
    long epoch = api.epoch();
    // 50,000 random bytes from the fixed seed 7, so every run uploads the same data.
    byte[] data = new byte[50_000];
    new Random(7).nextBytes(data);
    StringBuilder hash = new StringBuilder();
    // Builds the lowercase hex SHA-256 of the data for the upload metadata. The b & 255 mask stops
    // negative bytes from being sign-extended in the hex output.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hash.append(String.format("%02x", b & 255));
    String id = "range-test-0001", upload = MEDIA + "/uploads/" + id;
    // The upload follows a fixed order: create it with its metadata, put all bytes as block 0,
    // then complete it. Only after that is the content read.
    TestSupport.await(api.post(MEDIA + "/uploads", new JSONObject().put("id", id).put("conversationId", "c01")
        .put("name", "a.bin").put("mime", "application/octet-stream").put("size", data.length).put("hash", hash), epoch));
    TestSupport.await(api.putBinary(upload + "/blocks/0", data, epoch));
    TestSupport.await(api.post(upload + "/complete", new JSONObject(), epoch));
    String content = upload + "/content?representation=original";
    // readMediaRange takes the offset, the length and the total size, and returns base64 in
    // "data". Offset 1000 with length 500 gives bytes 1000 to 1499. Offset 49,900 with length 500
    // would pass 50,000, so only 100 bytes come back.
    assertArrayEquals(Arrays.copyOfRange(data, 1000, 1500), Base64.getDecoder().decode(
        TestSupport.await(api.readMediaRange(content, 1000, 500, data.length, epoch)).getString("data")));
    // The last range is cut at the end of the file.
    assertArrayEquals(Arrays.copyOfRange(data, 49_900, 50_000), Base64.getDecoder().decode(
        TestSupport.await(api.readMediaRange(content, 49_900, 500, data.length, epoch)).getString("data")));
    api.close();
  }
}
