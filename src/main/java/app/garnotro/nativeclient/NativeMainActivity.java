/*
 * Runs the native client as one activity that rebuilds its content for each page. start() chooses
 * the forced-update page, sign-in, or restoring a stored session; entered() runs once a session is
 * active and starts the poll and the home page. Every page begins with leavePage() and a new state
 * token. Async callbacks go through onUi(), which stops after destroy, and compare the token or
 * API epoch so stale results are dropped. Drafts, outbox and journal writes run in order on one
 * executor. Business operations are journalled before posting and cleared only on success or a
 * definite client-error rejection.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The native start: creates the real classes, shows sign-in, home and conversation pages, and routes system results to them. */
public final class NativeMainActivity extends Activity {
  /**
   * Same origin as the full web UI; the journal, drafts, outbox and session store are all scoped
   * to it.
   */
  private static final String CHAT = "https://chat.example";
  private static final String CASH = "/api/plugins/wallet-redpacket/cash";
  /**
   * Matches a whole body: the bracketed cf-redpacket marker with an 8-100 character id in group 1,
   * optional whitespace, then the greeting in group 2. DOTALL lets the greeting span lines. For
   * example, a marker with id abcd1234 followed by " Hi" gives abcd1234 and "Hi".
   */
  private static final Pattern PACKET = Pattern.compile("^⟦cf-redpacket:([A-Za-z0-9_-]{8,100})⟧\\s*(.*)$", Pattern.DOTALL);
  private static final int NOTIFY_PERMISSION = 7431;
  private static final long POLL_MS = 4000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance lets removeCallbacks(poll) cancel exactly the scheduled poll, so at
   * most one is queued.
   */
  private final Runnable poll = this::poll;
  /**
   * Conversation id to the id of the newest message seen in it. It is cleared on sign-out so the
   * next account starts with nothing marked as seen.
   */
  private final Map<String, String> lastSeen = new HashMap<>();
  private NativeUi ui;
  private NativeLegacyState legacy;
  private NativeApiClient api;
  private NativeUiState state;
  private ExecutorService disk;
  private NativeOperationJournal journal;
  private NativeDraftStore drafts;
  private NativeMessageStore outbox;
  private NativeCustomerBusiness business;
  private NativeAvatar avatar;
  private NativeAppearance appearance;
  private NativeMedia media;
  private NativeChatMedia chatMedia;
  private NativeCalls calls;
  private NativeMediaCapture capture;
  private NativeMessageNotifications notifications;
  private NativeUpdater updater;
  private NativePeerOrigin peerOrigin;
  private JSONObject conversation, replyTo;
  private JSONArray readMessages = new JSONArray();
  private LinearLayout messageList;
  private EditText composer;
  private TextView replyLine, pendingLine;
  /**
   * expecting holds the owner being entered and blocks start's background restore once set.
   * shownMessages is the signature of the message list on screen.
   */
  private String expecting = "", shownMessages = "";
  private boolean chatShown, updateRequired, resumed, closed;

  static String enc(String value) {
    // For example, "a b+c" encodes to "a+b%2Bc", and the replace gives "a%20b%2Bc". A real plus is
    // already %2B, so only spaces change, and null encodes as "".
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  static Throwable cause(Throwable error) {
    // Unwraps only future wrappers that have a cause. For example,
    // CompletionException(ExecutionException(IOException)) yields the IOException; any other type
    // is returned as it is.
    Throwable current = error;
    while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null)
      current = current.getCause();
    return current;
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    ui = new NativeUi(this);
    legacy = new NativeLegacyState(this); api = legacy.api();
    state = new NativeUiState();
    // One thread keeps disk work in submission order, so a draft saved on leaving a page is
    // written before a later read of it.
    disk = Executors.newSingleThreadExecutor();
    journal = new NativeOperationJournal(this, CHAT); drafts = new NativeDraftStore(this, CHAT); outbox = new NativeMessageStore(this, CHAT);
    // The helpers share ui, the state tokens and the disk executor; business calls back into home,
    // commit and navigate.
    business = new NativeCustomerBusiness(this, api, ui, state, disk, this::home, this::commit, this::navigate);
    avatar = new NativeAvatar(this, api, ui, state, disk);
    appearance = new NativeAppearance(this, ui, disk, this::owner);
    media = new NativeMedia(this, api, new NativeMedia.Listener() {
      @Override public void onSent(String conversationId) { ui.status("附件已发送"); if (chatShown && conversation.optString("id").equals(conversationId)) loadMessages(); }
      @Override public void onError(String message) { ui.status(message); }
    });
    chatMedia = new NativeChatMedia(this, api);
    calls = new NativeCalls(this, api, new NativeCalls.Listener() {
      @Override public void onState(String text) { ui.status(text); }
      @Override public void onError(String message) { ui.status(message); }
    });
    capture = new NativeMediaCapture(this, media);
    notifications = new NativeMessageNotifications(this);
    // A switch to required shows the forced page. A switch from required back to not required goes
    // through start() again. The second supplier reports resumed and not destroyed.
    updater = new NativeUpdater(this, required -> {
      boolean was = updateRequired; updateRequired = required;
      if (required) forced(); else if (was) start();
    }, () -> resumed && !closed);
    updater.checkAutomatic();
    start();
  }

  private String owner() { JSONObject user = api.user(); return user == null ? "" : user.optString("id"); }

  private void run(Runnable task) {
    // Once the executor stops accepting work, late tasks are dropped silently.
    try { disk.execute(task); } catch (RejectedExecutionException ignored) { }
  }

  /**
   * closed turns every posted UI task into a no-op after onDestroy.
   */
  private void onUi(Runnable task) { runOnUiThread(() -> { if (!closed) task.run(); }); }

  private static String message(Throwable error) {
    String text = cause(error).getMessage();
    // Falls back to a generic notice when the innermost cause has no message.
    return text == null || text.isEmpty() ? "操作未完成，请稍后重试" : text;
  }

  /** Leaves the current page: saves the open draft and stops page-bound work. */
  private void leavePage() {
    saveDraft();
    // Page views are dropped so late callbacks find nothing to update. readMessages is reset so a
    // failed first read in the next conversation does not show this one's messages.
    chatShown = false; messageList = null; composer = null; shownMessages = ""; readMessages = new JSONArray();
    if (peerOrigin != null) { peerOrigin.close(); peerOrigin = null; }
    business.leave(); appearance.leave();
  }

  private void forced() {
    // state.begin() starts a new token; callbacks holding an older one see state.current() differ
    // and return.
    leavePage(); state.begin();
    ui.page("需要更新", null);
    LinearLayout root = ui.scroll();
    root.addView(ui.text("当前版本已停止服务，请更新到最新版本后继续使用。", 15));
    Button check = ui.button("检查更新", updater::check); ui.primary(check); root.addView(check);
  }

  // ---- sign-in, restore, sign-out

  private void start() {
    if (updateRequired) { forced(); return; }
    signIn();
    JSONObject user = api.user();
    // A live session goes straight to restore. Otherwise the sign-in page stays, and a remembered
    // session is looked up on the disk thread.
    if (api.authenticated() && user != null) { restore(user.optString("id")); return; }
    if (!api.hasRememberedSession()) return;
    ui.status("正在恢复上次登录，也可直接登录");
    run(() -> {
      String id = "";
      try {
        JSONObject session = new NativeSessionStore(this, CHAT).session();
        JSONObject stored = session == null ? null : session.optJSONObject("user");
        if (stored != null) id = stored.optString("id");
      } catch (Exception ignored) { }
      String found = id;
      // Restores only if no entry started and no session became active during the read, so a
      // manual sign-in made meanwhile wins.
      onUi(() -> { if (!found.isEmpty() && expecting.isEmpty() && !api.authenticated()) restore(found); });
    });
  }

  private void restore(String id) {
    // expecting is set before the async restore so start's background lookup cannot start a second
    // one.
    expecting = id; legacy.expect(id);
    legacy.restoreRemembered(id, () -> onUi(() -> entered(id)));
  }

  private void signIn() {
    leavePage(); state.begin(); conversation = null;
    ui.page("账号登录", null);
    LinearLayout root = ui.scroll();
    root.addView(ui.text("使用安民心账号登录", 16));
    EditText account = ui.input(root, "账号", false, 64), password = ui.input(root, "密码", true, 128);
    Button enter = ui.button("登录", () -> {
      String name = account.getText().toString().trim(), secret = password.getText().toString();
      if (name.isEmpty() || secret.isEmpty()) { ui.status("请输入账号和密码"); return; }
      long token = state.current();
      ui.status("正在登录…");
      api.signIn(name, secret).whenComplete((response, error) -> onUi(() -> {
        // Drops the response if the sign-in page has since been replaced, for example by a
        // restored session reaching home.
        if (state.current() != token) return;
        JSONObject user = response == null ? null : response.optJSONObject("user");
        if (error != null || user == null) { ui.status(error == null ? "登录未完成，请重试" : message(error)); return; }
        String id = user.optString("id");
        expecting = id; legacy.expect(id);
        // The cookie from the response is handed to legacy state; entered runs only after it is
        // adopted.
        legacy.adopt(response.optString("cookie"), id, () -> onUi(() -> entered(id)));
      }));
    });
    ui.primary(enter); root.addView(enter);
  }

  /** Runs once a session for id is active: background, notifications, journalled operations, the poll, home. */
  private void entered(String id) {
    // Stops if a different account became active between the request and this callback.
    if (!legacy.activeOwner(id)) return;
    appearance.accountChanged();
    legacy.enrollNotifications();
    resendJournal(id, api.epoch());
    // Removing first keeps a single poll cycle even if entered runs twice.
    handler.removeCallbacks(poll); handler.postDelayed(poll, POLL_MS);
    home();
  }

  private void signOut() {
    leavePage(); handler.removeCallbacks(poll);
    expecting = ""; lastSeen.clear();
    legacy.logout(); notifications.clear(); appearance.accountChanged();
    signIn();
  }

  // ---- home

  private void home() {
    // A forced update also holds when a session is restored or a page goes back home.
    if (updateRequired) { forced(); return; }
    if (!api.authenticated()) { signIn(); return; }
    // The token taken here ties the conversation list request below to this page.
    leavePage(); long token = state.begin(); conversation = null;
    JSONObject user = api.user();
    ui.page(user == null ? "安民心" : user.optString("displayName", "安民心"), null);
    LinearLayout root = ui.scroll();
    pendingLine = ui.text(pendingText(), 13); root.addView(pendingLine);
    root.addView(ui.text("会话", 16));
    LinearLayout list = ui.column(); root.addView(list);
    root.addView(ui.button("钱包与红包", () -> business.open("wallet")));
    root.addView(ui.button("转盘与活动", () -> business.open("activities")));
    root.addView(ui.button("实名认证", () -> business.open("identity")));
    root.addView(ui.button("更换头像", avatar::open));
    if (ui.wx) root.addView(ui.button("界面背景", appearance::open));
    root.addView(ui.button("待上传附件", media::showPending));
    root.addView(ui.button("新消息提醒设置", this::notificationSettings));
    root.addView(ui.button("打开完整网页版", () -> startActivity(new Intent(this, NativeFullUIActivity.class))));
    root.addView(ui.button("检查更新", updater::check));
    root.addView(ui.button("记录通话诊断", () -> { calls.recordCurrentDiagnostic(); ui.status("已开始记录当前或下一次通话的诊断"); }));
    root.addView(ui.button("退出登录", this::signOut));
    long epoch = api.epoch();
    api.get("/api/conversations", epoch).whenComplete((response, error) -> onUi(() -> {
      // A late response for a page no longer shown must not append rows to its detached list.
      if (state.current() != token) return;
      if (error != null) { ui.status(message(error)); return; }
      JSONArray items = NativeUi.array(response, "conversations");
      if (items.length() == 0) list.addView(ui.text("暂无会话", 14));
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index); if (item == null) continue;
        // Seeds lastSeen from the home list, so the poll later notifies only for messages newer
        // than those listed.
        remember(item);
        ui.row(list, item.optString("name", "会话"), preview(item.optJSONObject("lastMessage")), () -> openConversation(item));
      }
    }));
  }

  private String pendingText() {
    try {
      String value = legacy.pendingDescription();
      if (value.isEmpty()) return "";
      JSONObject described = new JSONObject(value);
      if (described.optBoolean("unavailable")) return "本机待发送记录暂不可读，原记录保留";
      int messages = described.optInt("messages"), operations = described.optInt("business");
      // For example, {"messages":2,"business":1} shows two pending messages and one pending
      // operation. Both zero shows the nothing-pending line, and an empty or unparsable
      // description shows nothing.
      return messages == 0 && operations == 0 ? "没有待发送的消息或待确认的操作" : "待发送消息 " + messages + " 条 · 待确认操作 " + operations + " 项";
    } catch (Exception ignored) { return ""; }
  }

  private static String preview(JSONObject message) {
    if (message == null) return "";
    String body = message.optString("body");
    if (NativeChatMedia.attachment(body) != null) return "[附件]";
    // The attachment test comes first, so an attachment body is never shown as a red packet.
    return PACKET.matcher(body).matches() ? "[红包]" : body;
  }

  private void notificationSettings() {
    // The system prompt exists from API 33 and is used only while undecided; otherwise the
    // notification settings open.
    if (Build.VERSION.SDK_INT >= 33 && "default".equals(notifications.permission())) {
      getSharedPreferences("full-ui-v1", 0).edit().putBoolean("messagePermissionAsked", true).apply();
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_PERMISSION);
    } else notifications.settings();
  }

  /** Notes the newest message of a conversation; true when it is a new one from someone else. */
  private boolean remember(JSONObject item) {
    JSONObject last = item.optJSONObject("lastMessage");
    String id = last == null ? "" : last.optString("id"), before = lastSeen.put(item.optString("id"), id);
    // For example, the first sight of a conversation stores its id and returns false because
    // before is null. A later different id from someone else returns true. The same id, or one's
    // own message, returns false.
    return last != null && before != null && !before.equals(id) && !owner().equals(last.optString("senderId"));
  }

  // ---- conversation

  private void openConversation(JSONObject item) {
    leavePage(); state.begin(); conversation = item; replyTo = null; chatShown = true;
    String id = item.optString("id"), owner = owner();
    ui.page(item.optString("name", "会话"), this::home);
    // The supplier lets the peer helper check that this same conversation object is still on
    // screen.
    peerOrigin = NativePeerOrigin.attach(this, api, ui, item, () -> chatShown && conversation == item);
    messageList = ui.scroll();
    replyLine = ui.text("", 12); replyLine.setVisibility(View.GONE);
    replyLine.setOnClickListener(view -> reply(null));
    ui.content.addView(replyLine);
    LinearLayout line = new LinearLayout(this);
    composer = new EditText(this); composer.setHint("输入消息"); composer.setContentDescription("输入消息");
    line.addView(composer, new LinearLayout.LayoutParams(0, -2, 1));
    Button send = ui.button("发送", this::send); ui.primary(send); line.addView(send);
    ui.content.addView(line);
    LinearLayout tools = new LinearLayout(this);
    tools.addView(ui.button("文件", () -> media.chooseFile(id, false)));
    tools.addView(ui.button("图片", () -> media.chooseFile(id, true)));
    tools.addView(ui.button("拍照", () -> capture.capture(false, id, owner(), api.epoch())));
    tools.addView(ui.button("摄像", () -> capture.capture(true, id, owner(), api.epoch())));
    tools.addView(ui.button("录制语音", () -> media.startRecording(id)));
    // leavePage saves the draft first, and the callback reopens this conversation when the packet
    // page is done.
    tools.addView(ui.button("红包", () -> { leavePage(); business.openCash(item, () -> openConversation(item)); }));
    if ("direct".equals(item.optString("type"))) {
      tools.addView(ui.button("语音通话", () -> calls.start(id, item.optString("peerId"), item.optString("name"), "audio")));
      tools.addView(ui.button("视频通话", () -> calls.start(id, item.optString("peerId"), item.optString("name"), "video")));
    }
    tools.addView(ui.button("回到通话", () -> { if (!calls.showActive()) ui.status("当前没有进行中的通话"); }));
    HorizontalScrollView bar = new HorizontalScrollView(this); bar.addView(tools); ui.content.addView(bar);
    // A stored draft is JSON with body and hasReply; the quoted message is read separately. On
    // failure the composer stays as it is and only a notice is shown.
    try {
      String draft = legacy.draft(owner, id);
      if (!draft.isEmpty()) {
        JSONObject value = new JSONObject(draft);
        composer.setText(value.optString("body"));
        if (value.optBoolean("hasReply")) reply(drafts.readReply(owner, id));
      }
    } catch (Exception ignored) { ui.status("草稿暂未读取，原草稿保留"); }
    loadMessages();
  }

  private void reply(JSONObject message) {
    replyTo = message;
    // replyTo is always updated; the view changes only when it exists.
    if (replyLine == null) return;
    replyLine.setText(message == null ? "" : "回复：" + message.optString("body") + "（点此取消）");
    replyLine.setVisibility(message == null ? View.GONE : View.VISIBLE);
  }

  private void saveDraft() {
    if (!chatShown || composer == null || conversation == null) return;
    String owner = owner(), id = conversation.optString("id"), text = composer.getText().toString();
    JSONObject reply = replyTo;
    if (owner.isEmpty()) return;
    // Values are captured before queueing, since leavePage clears the views right after saveDraft.
    run(() -> { try { drafts.save(owner, id, text, reply); } catch (Exception ignored) { } });
  }

  private void send() {
    if (!chatShown || composer == null) return;
    String text = composer.getText().toString().trim(), owner = owner(), id = conversation.optString("id");
    if (text.isEmpty() || owner.isEmpty()) return;
    // A fresh clientMessageId lets showMessages hide this local copy once the server lists a
    // message with the same id.
    JSONObject record = NativeUi.json("conversationId", id, "clientMessageId", UUID.randomUUID().toString(), "body", text);
    try { if (replyTo != null) record.put("replyToId", replyTo.opt("id")); } catch (Exception ignored) { }
    composer.setText(""); reply(null);
    run(() -> {
      // Outbox record and cleared draft are written in one disk task. If the outbox write fails,
      // the composer is already empty and only the status reports it.
      try { outbox.save(owner, record); drafts.save(owner, id, ""); }
      catch (Exception error) { onUi(() -> ui.status("消息未能保存到本机，尚未发送")); return; }
      // legacy.retryPending() is asked to attempt the pending records before the list reloads.
      onUi(() -> { legacy.retryPending(); if (chatShown) loadMessages(); });
    });
  }

  /** Reads the open conversation: the server's messages, then this account's unsent ones for it. */
  private void loadMessages() {
    JSONObject item = conversation; String owner = owner(), id = item.optString("id"); long token = state.current();
    // The outbox is read on the disk thread even when the server read failed.
    api.get("/api/conversations/" + enc(id) + "/messages", api.epoch()).whenComplete((response, error) -> run(() -> {
      JSONArray unsent = new JSONArray();
      try {
        JSONArray pending = outbox.pending(owner);
        for (int index = 0; index < pending.length(); index++)
          if (id.equals(pending.optJSONObject(index).optString("conversationId"))) unsent.put(pending.optJSONObject(index));
      } catch (Exception ignored) { }
      onUi(() -> {
        // Shows only if the chat is still open, on the same conversation object, and under the
        // same page token.
        if (!chatShown || conversation != item || state.current() != token) return;
        // A failed read keeps what is shown and still lists this account's unsent messages below it.
        if (error != null) ui.status(message(error));
        showMessages(item, error != null ? readMessages : NativeUi.array(response, "messages"), unsent);
      });
    }));
  }

  private void showMessages(JSONObject item, JSONArray messages, JSONArray unsent) {
    // For example, 20 messages, 1 unsent and last id m9 give "20:1:m9". An unchanged signature
    // keeps the current views.
    String signature = messages.length() + ":" + unsent.length() + ":" + (messages.length() == 0 ? "" : messages.optJSONObject(messages.length() - 1).optString("id"));
    if (signature.equals(shownMessages) || messageList == null) return;
    shownMessages = signature; readMessages = messages; messageList.removeAllViews();
    String me = owner();
    Map<String, JSONObject> byId = new HashMap<>(); Set<String> sent = new HashSet<>();
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index); if (message == null) continue;
      // sent holds the clientMessageIds the server already knows, used below to hide matching
      // unsent records.
      byId.put(message.optString("id"), message); sent.add(message.optString("clientMessageId"));
    }
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index); if (message == null) continue;
      String who = me.equals(message.optString("senderId")) ? "我" : message.optString("senderName", "对方");
      // Quotes only messages in this same list; a reply to one not loaded shows no quote line.
      JSONObject quoted = message.isNull("replyToId") ? null : byId.get(message.optString("replyToId"));
      if (quoted != null) messageList.addView(ui.text("↪ " + preview(quoted), 11));
      String body = message.optString("body");
      Matcher packet = PACKET.matcher(body);
      if (packet.matches()) {
        String packetId = packet.group(1);
        // The continue skips the long-press reply and attachment views for packet messages.
        messageList.addView(ui.button(who + "：红包 " + packet.group(2), () -> { leavePage(); business.openPacket(packetId, () -> openConversation(item)); }));
        continue;
      }
      TextView line = ui.text(who + "：" + body, 15);
      line.setOnLongClickListener(view -> { reply(message); return true; });
      messageList.addView(line);
      if (NativeChatMedia.attachment(body) != null) {
        ImageView image = new ImageView(this); image.setAdjustViewBounds(true); image.setMaxHeight(ui.dp(220));
        TextView status = ui.text("", 12);
        messageList.addView(image); messageList.addView(status);
        // The status line opens the full web UI at this message.
        status.setOnClickListener(view -> startActivity(new Intent(this, NativeFullUIActivity.class).putExtra("page",
            "/conversations/" + enc(item.optString("id")) + "?message=" + enc(message.optString("id")))));
        chatMedia.bind(message, image, status);
      }
    }
    for (int index = 0; index < unsent.length(); index++) {
      JSONObject record = unsent.optJSONObject(index);
      if (!sent.contains(record.optString("clientMessageId"))) messageList.addView(ui.text("我：" + record.optString("body") + "（待发送）", 15));
    }
  }

  // ---- business operations

  /** Journals a business operation, posts it and confirms it; unknown outcomes stay journalled for a later resend. */
  private void commit(String path, JSONObject body) {
    String owner = owner(); long epoch = api.epoch(), token = state.current();
    if (owner.isEmpty()) return;
    // requestId is added once and is journalled with the body, so a resend carries the same id.
    try { if (!body.has("requestId")) body.put("requestId", UUID.randomUUID().toString()); } catch (Exception ignored) { return; }
    run(() -> {
      // Journalled before posting, so an interrupted post is still resent by resendJournal.
      try { journal.put(owner, path, body); }
      catch (Exception error) { onUi(() -> ui.status("操作记录未能保存，尚未提交")); return; }
      onUi(() -> deliver(owner, path, body, epoch, token));
    });
  }

  private void resendJournal(String owner, long epoch) {
    run(() -> {
      JSONArray operations;
      try { operations = journal.pending(owner); } catch (Exception ignored) { return; }
      onUi(() -> {
        for (int index = 0; index < operations.length(); index++) {
          JSONObject operation = operations.optJSONObject(index);
          // The epoch is checked per operation so a session change stops the remaining sends.
          // Token -1 marks a resend with no page of its own.
          if (operation != null && epoch == api.epoch())
            deliver(owner, operation.optString("path"), operation.optJSONObject("body"), epoch, -1);
        }
      });
    });
  }

  private void deliver(String owner, String path, JSONObject body, long epoch, long token) {
    String requestId = body.optString("requestId");
    api.post(path, body, epoch).whenComplete((response, error) -> onUi(() -> {
      if (error != null) {
        Throwable failure = cause(error);
        NativeApiClient.ApiException rejected = failure instanceof NativeApiClient.ApiException ? (NativeApiClient.ApiException) failure : null;
        // Only a known 4xx counts as definite and clears the journal entry; for example, 409 is
        // cleared, while 503 or a network failure stays journalled.
        boolean definite = rejected != null && !rejected.unknown && rejected.status >= 400 && rejected.status < 500;
        if (definite) run(() -> journal.confirmed(owner, requestId));
        if (state.current() == token) ui.status(definite ? rejected.getMessage() : "结果尚未确认，已保留原编号，登录后会自动核对");
        else if (definite && token == -1) ui.status("之前保留的操作未生效：" + rejected.getMessage());
        return;
      }
      boolean cash = CASH.equals(path) && "create".equals(body.optString("action"));
      JSONObject packet = response == null ? null : response.optJSONObject("packet");
      // The packet id comes from response.packet.id, else response.id, else "".
      String packetId = packet != null ? packet.optString("id") : response == null ? "" : response.optString("id");
      run(() -> {
        try {
          if (cash) {
            // The notice message uses clientMessageId "cash-" plus requestId and is stored before
            // confirming. If either write throws, the journal entry stays.
            journal.markCashNotice(owner, requestId, packetId);
            outbox.save(owner, NativeUi.json("conversationId", body.optString("conversationId"), "clientMessageId", "cash-" + requestId,
                "body", "⟦cf-redpacket:" + packetId + "⟧ " + body.optString("greeting")));
          }
          journal.confirmed(owner, requestId);
        } catch (Exception ignored) {
          onUi(() -> { if (state.current() == token) ui.status("红包已发出，聊天提醒尚未记录，登录后会再核对"); });
          return;
        }
        onUi(() -> {
          if (cash) legacy.retryPending();
          // Re-renders only if the page and the active owner are unchanged since the operation
          // began.
          if (state.current() == token && legacy.activeOwner(owner)) rerender(path, body);
        });
      });
    }));
  }

  private void rerender(String path, JSONObject body) {
    String action = body.optString("action");
    JSONObject item = conversation;
    if (CASH.equals(path) && action.equals("create") && item != null) { openConversation(item); ui.status("红包已发送"); return; }
    if (CASH.equals(path)) { business.openPacket(body.optString("id"), item == null ? this::home : () -> openConversation(item)); return; }
    // For example, an action starting with "withdrawal" opens withdrawals; an unmatched action
    // opens the wallet.
    business.open(action.startsWith("funds") ? "fundsSecurity" : action.startsWith("identity") ? "identity"
        : action.startsWith("collection") ? "collections" : action.startsWith("withdrawal") ? "withdrawals"
        : action.startsWith("wheel") ? "activities" : "wallet");
    ui.status("已提交");
  }

  private void navigate(String name) {
    if (business.handles(name)) business.open(name);
    else startActivity(new Intent(this, NativeFullUIActivity.class).putExtra("page", "/" + name));
  }

  // ---- poll

  private void poll() {
    // Clears any queued poll first so overlapping calls leave one pending.
    handler.removeCallbacks(poll);
    // The cycle stops here when closed or signed out, and only entered() schedules it again.
    if (closed || !api.authenticated()) return;
    String owner = owner(); long epoch = api.epoch();
    calls.checkIncoming();
    legacy.retryPending(); legacy.refreshPending();
    if (pendingLine != null) pendingLine.setText(pendingText());
    api.get("/api/conversations", epoch).whenComplete((response, error) -> onUi(() -> {
      // The epoch check drops a response belonging to a session that has since changed.
      if (error != null || epoch != api.epoch()) return;
      JSONArray items = NativeUi.array(response, "conversations");
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        if (item == null || !remember(item)) continue;
        // remember() returning true guarantees lastMessage exists. No notice is shown when the
        // conversation is open in the foreground.
        boolean looking = resumed && chatShown && item.optString("id").equals(conversation.optString("id"));
        if (!looking) notifications.show(item.optJSONObject("lastMessage").optString("id"), owner, item.optString("id"));
      }
    }));
    if (chatShown) loadMessages();
    handler.postDelayed(poll, POLL_MS);
  }

  // ---- system routing

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The first helper that claims the request code consumes the result; unclaimed results go to
    // the updater.
    if (avatar.onActivityResult(requestCode, resultCode, data) || appearance.onActivityResult(requestCode, resultCode, data)
        || business.onActivityResult(requestCode, resultCode, data) || media.onActivityResult(requestCode, resultCode, data)
        || capture.onActivityResult(requestCode, resultCode, data)) return;
    updater.result(requestCode);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode == NOTIFY_PERMISSION) ui.status("granted".equals(notifications.permission()) ? "已开启新消息提醒" : "新消息提醒未开启，可在系统设置中开启");
    else if (!media.onRequestPermissionsResult(requestCode, permissions, results)) calls.onRequestPermissionsResult(requestCode, permissions, results);
  }

  @Override protected void onResume() {
    super.onResume(); resumed = true;
    calls.activityVisible(true); updater.presentationChanged();
  }

  @Override protected void onPause() {
    // The draft is saved on every pause, not only when leaving a page.
    resumed = false; saveDraft();
    calls.activityVisible(false); updater.presentationChanged();
    super.onPause();
  }

  @Override protected void onDestroy() {
    // leavePage runs before closed is set and before the executor closes, so the final draft save
    // is still queued; the executor closes before the stores it writes to.
    leavePage(); closed = true; handler.removeCallbacks(poll);
    business.close(); avatar.close(); appearance.close(); calls.close(); media.close(); chatMedia.close(); updater.close(); state.close();
    ResourceCloser.close(disk);
    journal.close(); drafts.close(); outbox.close();
    legacy.close();
    super.onDestroy();
  }
}
