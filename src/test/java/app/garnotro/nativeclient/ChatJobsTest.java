/*
 * Drives NativeMainActivity under Robolectric against one StubServer started for the whole class.
 * Tests sign in through the UI, find views by their text, and check both what is shown and what
 * the server recorded: messages, sessions and wallet state. The first tests walk whole journeys.
 * The later ones call NativeMessageStore, NativeDraftStore, NativeOperationJournal and
 * NativePeerOrigin directly, often through a NativeLegacyState signed in by API. The server is
 * shared, so its messages and balances build up across tests. Assertions therefore compare against
 * values read beforehand, or filter by unique bodies and client ids.
 */
package app.garnotro.nativeclient;

import static app.garnotro.nativeclient.NativeMainActivityTest.signIn;
import static app.garnotro.nativeclient.NativeMainActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Unsent messages, drafts, red packets, journalled operations and the peer-origin line through the app, then the outbox, draft, journal, red-packet and peer-origin rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
  /**
   * CHAT is the origin every store and journal is opened with, so rows the app writes can be read
   * back here. CASH is one journal path that put accepts; "/elsewhere" is refused below.
   */
  private static final String CHAT = "https://chat.example", CASH = "/api/plugins/wallet-redpacket/cash";
  /**
   * Reassigned when j2 restarts the server, so helpers read this field on every call rather than
   * keeping an instance.
   */
  private static StubServer server;

  @BeforeClass public static void up() throws Exception { server = StubServer.start(); }
  @AfterClass public static void down() { server.stop(); }

  @Test public void j2UnsentMessageIsShownCountedAndSentOnceTheServerIsBack() throws Exception {
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity a = app.get();
      enter(a, "alice", "alice-pass-1", "Bob");
      // The session map is copied before stopping so it can be put back into the restarted server,
      // letting the app's existing sign-in work again.
      Map<String, StubServer.Session> sessions = server.sessions;
      server.stop();
      ((EditText) view(a, "输入消息")).setText("断网时写的");
      click(a, "发送");
      // While the server is down the message stays in the chat, marked with the pending suffix.
      TestSupport.until(() -> view(a, "我：断网时写的（待发送）") != null);
      click(a, "返回");
      // The home screen's counter reads one message and zero operations; ticking advances the
      // clock so the poll that refreshes it runs.
      ticking(() -> view(a, "待发送消息 1 条 · 待确认操作 0 项") != null);
      // The server answers again and still knows the session: the poll sends the message.
      server = StubServer.start();
      server.sessions.putAll(sessions);
      ticking(() -> view(a, "没有待发送的消息或待确认的操作") != null);
      // Counts by body because c01 also holds other tests' messages; exactly one match shows the
      // poll sent it once and not again.
      assertEquals(1, server.messages.get("c01").stream().filter(m -> "断网时写的".equals(m.get("body"))).count());
    }
  }

  @Test public void j3DraftWithQuotedReplyIsKeptPerAccount() {
    // Bob's question exists before the app starts, so it is in the history the chat loads.
    server.postMessage("c01", "u2", "周五见面吗？", "j3-question-1", null);
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity a = app.get();
      enter(a, "alice", "alice-pass-1", "Bob");
      TestSupport.until(() -> view(a, "Bob：周五见面吗？") != null);
      // A long click on the message makes it the quoted reply, shown as the line checked below.
      view(a, "Bob：周五见面吗？").performLongClick();
      ((EditText) view(a, "输入消息")).setText("可以，下午三点");
      click(a, "返回");
      open(a, "Bob");
      // Leaving and reopening the chat restores both the typed text and the quote.
      assertEquals("可以，下午三点", view(a, "输入消息").getText().toString());
      assertTrue(view(a, "回复：周五见面吗？（点此取消）") != null);
      click(a, "返回");
      click(a, "退出登录");
      enter(a, "bob", "bob-pass-2", "Alice");
      // Bob sees conversation c01 from his side with an empty field and no quote, so alice's draft
      // is kept under her account only.
      assertEquals("", view(a, "输入消息").getText().toString());
      assertNull(view(a, "回复：周五见面吗？（点此取消）"));
    }
  }

  @Test public void j10RedPacketForANamedRecipientIsPostedInTheChatAndClaimed() throws Exception {
    // Balances are in cents; sending 3 yuan should later show as alice - 300 and bob + 300.
    long alice = balance("u1"), bob = balance("u2");
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity a = app.get();
      enter(a, "alice", "alice-pass-1", "Family");
      click(a, "红包");
      click(a, "指定接收人（选填）");
      ((EditText) view(a, "总金额（元）")).setText("3");
      AlertDialog pick = dialog("指定领取成员");
      shadowOf(pick).clickOnItem(0);
      positive(pick);
      // Once a named recipient is chosen the parts field is disabled, since the packet goes to one
      // member.
      assertFalse(view(a, "红包份数").isEnabled());
      click(a, "发送红包");
      positive(dialog("确认红包"));
      // The login-password check comes first, then the first-time funds password, entered in both
      // its confirm field and its main field.
      confirm(dialog("验证当前账号"), "当前登录密码", "alice-pass-1");
      AlertDialog funds = dialog("首次设置资金密码");
      TestSupport.shown(funds, EditText.class, "确认资金密码").setText("135790");
      confirm(funds, "设置资金密码", "135790");
      // Waits for the on-screen confirmation and for the matching notice message in c02, which
      // notice() finds by pattern.
      TestSupport.until(() -> view(a, "红包已发送") != null && notice() != null);
      assertEquals(alice - 300, balance("u1"));
      click(a, "返回");
      click(a, "退出登录");
      enter(a, "bob", "bob-pass-2", "Family");
      click(a, "Alice：红包 祝你开心");
      click(a, "领取红包");
      TestSupport.until(() -> view(a, "已领取") != null);
      // value reads the text beside the label; "3.00" is the claimed amount in yuan.
      assertEquals("3.00", value(a, "已领取"));
      assertEquals(bob + 300, balance("u2"));
    }
  }

  @Test public void j11OperationWithUnknownOutcomeIsResentOnceAfterRestartAndARefusedResendIsTold() throws Exception {
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity a = app.get();
      enter(a, "alice", "alice-pass-1", null);
      click(a, "转盘与活动");
      click(a, "开始抽奖");
      AlertDialog check = dialog("验证当前账号");
      TestSupport.shown(check, EditText.class, "当前登录密码").setText("alice-pass-1");
      check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // The draw reaches the server; the app signs out before it reads the answer.
      ShadowLooper looper = shadowOf(Looper.getMainLooper());
      // A 20-second wall-clock limit. Main-looper tasks run one at a time until the stub records a
      // draw, so sign-out happens after the request arrives but before its answer is handled.
      long end = System.nanoTime() + 20_000_000_000L;
      while (draws("u1") == 0 && System.nanoTime() < end) if (!looper.isIdle()) looper.runOneTask(); else Thread.sleep(2);
      // performClick is called directly, not through click, so it does not wait for the button to
      // be enabled.
      view(a, "返回").performClick();
      view(a, "退出登录").performClick();
      Thread.sleep(500);
      TestSupport.until(() -> view(a, "账号") != null);
      Thread.sleep(300);
    }
    // A journal opened with the same application and origin sees the row the app left for u1: the
    // draw whose outcome it never read.
    NativeOperationJournal journal = new NativeOperationJournal(RuntimeEnvironment.getApplication(), CHAT);
    assertEquals(1, journal.pending("u1").length());
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity a = app.get();
      enter(a, "alice", "alice-pass-1", null);
      // After the next sign-in the app resends the row and clears it; the draw count staying at 1
      // shows the resend did not add a second draw.
      TestSupport.until(() -> pending(journal, "u1") == 0);
      assertEquals(1, draws("u1"));
      click(a, "转盘与活动");
      TestSupport.until(() -> view(a, "剩余机会") != null);
      assertEquals("2", value(a, "剩余机会"));
    }
    // A journalled draw resent into a restored session, which has no login re-check, is refused and told.
    journal.put("u1", "/api/plugins/wallet-redpacket/community/business", NativeUi.json("action", "wheel-draw", "requestId", "j11-refused-0001"));
    // Nothing signs in here, so the app starts from its restored session, and the queued draw is
    // refused as the comment above says.
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      TestSupport.until(() -> view(app.get(), "之前保留的操作未生效：请先验证当前登录密码") != null);
      TestSupport.until(() -> pending(journal, "u1") == 0);
      assertEquals(1, draws("u1"));
    }
    // The journal is opened outside any activity, so it is closed here.
    journal.close();
  }

  @Test public void j23PeerOriginLineShowsOnlyToStaffInDirectChats() {
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity a = app.get();
      enter(a, "alice", "alice-pass-1", "Carol");
      // Alice is the one asserted not to see the origin line in her direct chat with Carol.
      assertTrue(origin(a).isEmpty());
      click(a, "返回");
      click(a, "退出登录");
      enter(a, "carol", "carol-pass-3", "Alice");
      // Carol does see Alice's origin. The stub serves from the local machine, so the line has a
      // 127.0.0.x address and the local-network city.
      TestSupport.until(() -> !origin(a).isEmpty() && ((TextView) origin(a).get(0)).getText().toString().contains("城市：局域网"));
      String line = ((TextView) origin(a).get(0)).getText().toString();
      assertTrue(line, line.startsWith("IP：127.0.0.") && !line.contains("暂无记录"));
      click(a, "返回");
      open(a, "Family");
      // In the Family group chat the line is absent even for Carol.
      assertTrue(origin(a).isEmpty());
    }
  }

  // ---- rules, branches and error paths

  @Test public void recoverySendsOnlyTheOwnersWellFormedMessagesWithTheirQuote() throws Exception {
    // The server id of Bob's message is used as replyToId in the first outbox row.
    Map<String, Object> quoted = server.postMessage("c01", "u2", "要带伞吗", "rule-quoted-01", null);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NativeMessageStore outbox = new NativeMessageStore(activity, CHAT);
    outbox.save("u1", NativeUi.json("conversationId", "c01", "clientMessageId", "rule-reply-0001", "body", "要，下雨", "replyToId", quoted.get("id")));
    // "c01 !" is not a well-formed conversation id, so recovery must leave this row unsent.
    outbox.save("u1", NativeUi.json("conversationId", "c01 !", "clientMessageId", "rule-bad-00001", "body", "坏的会话"));
    outbox.save("u2", NativeUi.json("conversationId", "c01", "clientMessageId", "rule-bob-00001", "body", "Bob 的离线消息"));
    // Signing in u1 through NativeLegacyState starts recovery of u1's outbox.
    NativeLegacyState legacy = signedIn(activity);
    // The pending description reporting one message means the good row was sent and only the
    // malformed one is left.
    TestSupport.until(() -> legacy.pendingDescription().contains("\"messages\":1"));
    List<Map<String, Object>> sent = new ArrayList<>(server.messages.get("c01"));
    assertTrue(sent.stream().anyMatch(m -> "rule-reply-0001".equals(m.get("clientMessageId")) && quoted.get("id").equals(m.get("replyToId"))));
    assertTrue(sent.stream().noneMatch(m -> "rule-bob-00001".equals(m.get("clientMessageId"))));
    // The one remaining u1 row is the malformed one, and u2's row was neither sent nor removed.
    assertEquals("rule-bad-00001", outbox.pending("u1").getJSONObject(0).getString("clientMessageId"));
    assertEquals(1, outbox.pending("u2").length());
    legacy.close(); outbox.close();
  }

  @Test public void draftsAreReturnedOnlyToTheirSignedInOwner() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NativeDraftStore drafts = new NativeDraftStore(activity, CHAT);
    // Saved with a reply object; the three-argument save on the next line stores Bob's draft
    // without one.
    drafts.save("u1", "c01", "给 Bob 的草稿", NativeUi.json("id", 7, "body", "原文"));
    drafts.save("u2", "c01", "Bob 的草稿");
    NativeLegacyState legacy = signedIn(activity);
    JSONObject mine = new JSONObject(legacy.draft("u1", "c01"));
    assertEquals("给 Bob 的草稿", mine.getString("body"));
    // The draft JSON reports only whether a reply exists, through hasReply.
    assertTrue(mine.getBoolean("hasReply"));
    assertEquals("", legacy.draft("u2", "c01"));
    // Another owner's draft and a malformed conversation id both give the empty string.
    assertEquals("", legacy.draft("u1", "c01 !"));
    // Saving empty text with a null reply clears both parts of the draft.
    drafts.save("u1", "c01", "", null);
    assertEquals("", drafts.read("u1", "c01"));
    assertNull(drafts.readReply("u1", "c01"));
    drafts.save("u1", "c02", "", NativeUi.json("id", 0));
    // A reply with id 0 is accepted when saved, but readReply rejects it with IOException.
    assertThrows(IOException.class, () -> drafts.readReply("u1", "c02"));
    legacy.close(); drafts.close();
  }

  @Test public void journalClearsADefiniteRejectionAndLeavesOtherAccountsRows() throws Exception {
    NativeOperationJournal journal = new NativeOperationJournal(RuntimeEnvironment.getApplication(), CHAT);
    // A claim for a packet id the stub does not know, so its resend gets a definite refusal and
    // the row is removed.
    journal.put("u1", CASH, NativeUi.json("action", "claim", "id", "missing-packet", "requestId", "rule-claim-0001"));
    journal.put("u2", "/api/plugins/wallet-redpacket/community/business", NativeUi.json("action", "wheel-draw", "requestId", "rule-draw-0001"));
    // Rejected at put: a requestId of "short" is refused, and so is a path outside the accepted
    // ones.
    assertThrows(IllegalArgumentException.class, () -> journal.put("u1", CASH, NativeUi.json("requestId", "short")));
    assertThrows(IllegalArgumentException.class, () -> journal.put("u1", "/elsewhere", NativeUi.json("requestId", "rule-path-0001")));
    // The cash notice can only be marked on a cash row; u2's row is a draw, so this throws
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> journal.markCashNotice("u2", "rule-draw-0001", "packet-0001"));
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      enter(app.get(), "alice", "alice-pass-1", null);
      TestSupport.until(() -> pending(journal, "u1") == 0);
    }
    // Only alice signed in, so u2's draw row stays and no draw reached the server.
    assertEquals(1, journal.pending("u2").length());
    assertEquals(0, draws("u2"));
    journal.close();
  }

  @Test public void cashPageRefusesBadAmountsBeforeAnyConfirmation() {
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity a = app.get();
      enter(a, "alice", "alice-pass-1", "Bob");
      click(a, "红包");
      // In the direct chat with Bob the form has neither a parts field nor a recipient chooser.
      assertNull(view(a, "红包份数"));
      assertNull(view(a, "指定接收人（选填）"));
      ((EditText) view(a, "总金额（元）")).setText("1.234");
      click(a, "发送红包");
      assertTrue(view(a, "金额最多两位小数") != null);
      click(a, "返回");
      click(a, "返回");
      open(a, "Family");
      click(a, "红包");
      ((EditText) view(a, "总金额（元）")).setText("0.01");
      ((EditText) view(a, "红包份数")).setText("2");
      click(a, "发送红包");
      assertTrue(view(a, "红包金额和份数须大于零，每份至少0.01元") != null);
      // Neither refusal got as far as opening the confirmation dialog.
      assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && "确认红包".contentEquals(shadowOf((AlertDialog) d).getTitle())));
    }
  }

  @Test public void peerOriginLineHidesWhenRefusedAndNamesMissingParts() throws Exception {
    // The text "null" for ip and city is treated as missing, a stale location status gives the
    // pending-update city, and observedAt 0 gives the no-record login line.
    assertEquals("IP：未知 · 城市：城市信息待更新\n最近登录：暂无记录", NativePeerOrigin.format(
        NativeUi.json("ip", "null", "city", "null", "location", NativeUi.json("status", "stale"), "observedAt", 0)));
    // Only the "20" year prefix of the formatted time is checked, so the result does not depend on
    // the time zone.
    assertTrue(NativePeerOrigin.format(NativeUi.json("ip", "203.0.113.9", "city", "杭州", "observedAt", 1_700_000_000_000L))
        .startsWith("IP：203.0.113.9 · 城市：杭州\n最近登录：20"));
    try (ActivityController<NativeMainActivity> app = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity a = app.get();
      enter(a, "carol", "carol-pass-3", null);
      // The flag is switched off after sign-in, so the origin request made on opening Alice's chat
      // is refused and the line stays hidden.
      server.users.get("u3").peerOrigin = false;
      open(a, "Alice");
      TestSupport.until(() -> origin(a).isEmpty());
    } finally {
      // Restored in finally because the other tests use the same server.
      server.users.get("u3").peerOrigin = true;
    }
  }

  // ---- small local steps

  /** Signs in and waits for home; with a conversation name, opens it. */
  private static void enter(Activity a, String account, String password, String conversation) {
    signIn(a, account, password);
    TestSupport.until(() -> view(a, "退出登录") != null);
    if (conversation != null) open(a, conversation);
  }

  private static void open(Activity a, String conversation) {
    TestSupport.until(() -> view(a, conversation) != null);
    ((View) view(a, conversation).getParent()).performClick();
  }

  /** Waits while moving the clock, so the app's poll runs. */
  private static void ticking(BooleanSupplier condition) {
    TestSupport.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); return condition.getAsBoolean(); });
  }

  /** The shown dialog with this title, once it shows. */
  private static AlertDialog dialog(String title) {
    // A one-element array holds the result because the lambda cannot assign a local; if several
    // dialogs match, the last one found is returned.
    AlertDialog[] found = new AlertDialog[1];
    TestSupport.until(() -> {
      for (Dialog shown : ShadowDialog.getShownDialogs())
        if (shown.isShowing() && shown instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) shown).getTitle())) found[0] = (AlertDialog) shown;
      return found[0] != null;
    });
    return found[0];
  }

  private static void positive(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the work the click posted before the caller's next step.
    ShadowLooper.idleMainLooper();
  }

  /** Clicks a button once it shows and is not busy with an earlier request. */
  private static void click(Activity a, String label) {
    TestSupport.until(() -> view(a, label) != null && view(a, label).isEnabled());
    view(a, label).performClick();
  }

  private static void confirm(AlertDialog dialog, String label, String text) {
    TestSupport.shown(dialog, EditText.class, label).setText(text);
    positive(dialog);
  }

  private static ArrayList<View> origin(Activity a) {
    ArrayList<View> found = new ArrayList<>();
    // Matches on content description, not on visible text; an empty list means no origin line is
    // shown.
    a.getWindow().getDecorView().findViewsWithText(found, "对方登录信息，仅管理员可见", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return found;
  }

  private static String value(Activity a, String label) {
    // Depends on the label's parent holding the value as its second child.
    return ((TextView) ((ViewGroup) view(a, label).getParent()).getChildAt(1)).getText().toString();
  }

  private static NativeLegacyState signedIn(Activity activity) throws Exception {
    NativeLegacyState legacy = new NativeLegacyState(activity);
    // Signs in through the API rather than the UI, then passes the returned cookie and id to the
    // state and waits until its callback runs.
    JSONObject signed = TestSupport.await(legacy.api().signIn("alice", "alice-pass-1"));
    AtomicBoolean entered = new AtomicBoolean();
    legacy.expect("u1");
    legacy.adopt(signed.getString("cookie"), "u1", () -> entered.set(true));
    TestSupport.until(entered::get);
    return legacy;
  }

  private static int pending(NativeOperationJournal journal, String owner) {
    // Wraps the checked exception so the method can be used inside until's lambdas.
    try { return journal.pending(owner).length(); } catch (Exception e) { throw new AssertionError(e); }
  }

  private static String notice() {
    // Reads under the server's lock. The regex requires an id of 8 to 100 characters between the
    // markers, followed by the greeting text.
    synchronized (server) {
      return server.messages.get("c02").stream().map(m -> String.valueOf(m.get("body")))
          .filter(body -> body.matches("⟦cf-redpacket:[A-Za-z0-9_-]{8,100}⟧ 祝你开心")).findFirst().orElse(null);
    }
  }

  /** The stub's wallet of a user (its balance, or the number of wheel draws). */
  private static Object wallet(String user, String name) throws Exception {
    Object wallet = server.users.get(user).data.get("wallet");
    // When the user has no wallet object, balance falls back to the stub's balanceCents entry and
    // draws counts zero.
    if (wallet == null) return null;
    Field field = wallet.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(wallet);
  }

  private static long balance(String user) throws Exception {
    Object value = wallet(user, "balance");
    return value != null ? (Long) value : ((Number) server.users.get(user).data.get("balanceCents")).longValue();
  }

  private static int draws(String user) throws Exception {
    Object value = wallet(user, "draws");
    // The number of draws is the size of the wallet's draws list.
    return value == null ? 0 : ((List<?>) value).size();
  }
}
