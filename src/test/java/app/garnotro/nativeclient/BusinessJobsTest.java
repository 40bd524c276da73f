/*
 * Drives NativeMainActivity under Robolectric against a StubServer as a user would: enter signs in
 * and taps buttons by label, see and tap wait for views by their text, and answer fills and
 * confirms dialogs found by title. The stub's wallet state is arranged and checked through
 * reflection with make, set and field, which name its record types and fields as strings. Each
 * test covers one job or rule, from wallet and ledger paging to funds passwords, identity photos,
 * withdrawal accounts, withdrawals, the wheel and the login and funds re-checks. A fresh server
 * runs for each test.
 */
package app.garnotro.nativeclient;

import static app.garnotro.nativeclient.NativeMainActivityTest.signIn;
import static app.garnotro.nativeclient.NativeMainActivityTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Through the app: wallet and ledger, funds password and re-checks, identity photos, withdrawal accounts, withdrawals, wheel. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class BusinessJobsTest {
  /**
   * DOC is the document number typed into identity, APPROVED the masked text the identity line
   * shows once approved, and PHOTOS the authority the Photos provider is registered under.
   */
  private static final String DOC = "11010519491231002X", APPROVED = "110***********002X · 已通过 · ", PHOTOS = "com.android.providers.media.documents";
  private StubServer server;
  private ActivityController<NativeMainActivity> app;
  private Activity activity;

  /**
   * A new stub per test, so no user or wallet data carries from one test to the next.
   */
  @Before public void up() throws Exception { server = StubServer.start(); }
  @After public void down() { if (app != null) app.close(); server.stop(); }

  // ---- what the user does

  /** Starts the app, signs alice in and taps the given buttons in turn. */
  private void enter(String... labels) {
    // Closing the previous controller first lets a test start the app again, as the restart test
    // does.
    if (app != null) app.close();
    // Each start signs in on the sign-in page, not through the remembered session of the last one.
    new NativeSessionStore(RuntimeEnvironment.getApplication(), "https://chat.example").clearSession();
    app = Robolectric.buildActivity(NativeMainActivity.class).setup(); activity = app.get();
    signIn(activity, "alice", "alice-pass-1");
    for (String label : labels) tap(label);
  }

  /**
   * until polls until the view exists, and the view is then looked up again to return it.
   */
  private TextView see(String label) { TestSupport.until(() -> view(activity, label) != null); return view(activity, label); }
  private void tap(String label) { see(label).performClick(); }
  private void type(String label, String text) { ((EditText) see(label)).setText(text); }

  /** Waits until the page that showed old is built again. */
  private void rebuilt(TextView old) { TestSupport.until(() -> { TextView now = view(activity, old.getText().toString()); return now != null && now != old; }); }

  private static List<View> within(AlertDialog dialog, String text, int how) {
    // Searches the dialog's whole decor view, by visible text or by content description as how
    // says.
    ArrayList<View> found = new ArrayList<>(); dialog.getWindow().getDecorView().findViewsWithText(found, text, how); return found;
  }

  /** The showing dialog titled title (an update prompt may show too), or null. */
  private static AlertDialog shown(String title) {
    for (Dialog dialog : ShadowDialog.getShownDialogs())
      if (dialog.isShowing() && dialog instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) return (AlertDialog) dialog;
    return null;
  }

  /** Waits for the dialog titled title, fills its fields (label, text, ...) and confirms it. */
  private AlertDialog answer(String title, String... fields) {
    TestSupport.until(() -> shown(title) != null);
    AlertDialog dialog = shown(title);
    // Each field is found by its content description, the label given in fields, and the first
    // match is filled.
    for (int i = 0; i < fields.length; i += 2) ((EditText) within(dialog, fields[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).get(0)).setText(fields[i + 1]);
    // The dialog is returned even if it stays open, so callers can look for an error shown inside
    // it.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return dialog;
  }

  private AlertDialog reauth(String password) { return answer("验证当前账号", "当前登录密码", password); }
  private void firstFundsPassword() { answer("首次设置资金密码", "设置资金密码", "123456", "确认资金密码", "123456"); }

  /** Opens identity and picks both ID photos; the picker answers as the system's does, with a content uri of the image. */
  private void identityWithPhotos(byte[] front, byte[] back) throws Exception {
    Robolectric.setupContentProvider(Photos.class, PHOTOS);
    enter("实名认证");
    for (String side : new String[] {"正面", "反面"}) {
      TestSupport.until(() -> see("选择证件" + side).isEnabled()); tap("选择证件" + side);
      // The picker must be started with ACTION_OPEN_DOCUMENT; its result is then delivered by hand
      // with a uri of the Photos provider.
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
      // Written to the cache directory, where Photos serves it by file name.
      File file = File.createTempFile("image", ".png", activity.getCacheDir()); Files.write(file.toPath(), side.equals("正面") ? front : back);
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + PHOTOS + "/" + file.getName())));
      // Waits for the page to confirm this side before picking the next one.
      see("证件" + side + "已选择（重新选择）");
    }
  }

  private void submitIdentity() {
    type("姓名", "张三"); type("证件号码", DOC);
    ((CheckBox) see("我确认以上为本人资料，同意用于本次实名审核")).setChecked(true);
    tap("提交审核");
  }

  /** Stand-in for the system's media documents provider: serves the PNG files of the cache directory. */
  public static final class Photos extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The uri's last segment is taken as a file name in the cache directory and opened
      // read-only.
      return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  /** A real PNG of random pixels, a little over two 6000-byte upload parts. */
  private static byte[] photo(int seed) throws Exception {
    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB); Random random = new Random(seed);
    // A fixed seed gives the same bytes each time, so a test can compare the upload with the photo
    // it picked, and two seeds give different front and back images.
    for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, random.nextInt());
    ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "png", out); return out.toByteArray();
  }

  // ---- the stub's state (stubserver.WalletRoutes records)

  private Object wallet() { return server.users.get("u1").data.get("wallet"); }

  private static <T> T field(Object owner, String name) throws Exception {
    // Reads a private field of a stub record by name; the unchecked cast takes its type from the
    // caller.
    Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return (T) field.get(owner);
  }

  private static Object set(Object record, Object... values) throws Exception {
    // values are name, value pairs, each set on a declared field of the record's own class.
    for (int i = 0; i < values.length; i += 2) { Field field = record.getClass().getDeclaredField((String) values[i]); field.setAccessible(true); field.set(record, values[i + 1]); }
    return record;
  }

  private static Object make(String type, Object... values) throws Exception {
    // Record types are nested classes of the stub's WalletRoutes, built through their no-argument
    // constructor.
    Constructor<?> made = Class.forName("stubserver.WalletRoutes$" + type).getDeclaredConstructor(); made.setAccessible(true);
    return set(made.newInstance(), values);
  }

  private static Object approve(Object wallet) throws Exception {
    return set(wallet, "identity", make("Identity", "name", "张三", "document", DOC, "status", "approved", "version", 1L));
  }

  /** Gives alice a wallet of 1000.00 whose identity 张三 is approved, with the given withdrawal accounts. */
  private Object approved(Object... accounts) throws Exception {
    // Amounts are in hundredths: a balance of 100_000 shows as 1000.00.
    Object wallet = approve(make("Wallet", "balance", 100_000L));
    // Each account goes into the wallet's collections map under its own id.
    for (Object account : accounts) ((Map<String, Object>) field(wallet, "collections")).put(field(account, "id"), account);
    server.users.get("u1").data.put("wallet", wallet);
    return wallet;
  }

  private static Object alipay() throws Exception {
    return make("Collection", "id", "k1", "method", "alipay", "label", "张三", "account", "13800138000", "bank", "", "branch", "", "phone", "", "version", 1L);
  }

  // ---- one test per job

  @Test public void walletShowsBalanceFreezeNoticeAndPagedLedger() throws Exception {
    Object wallet = make("Wallet", "balance", 98_800L);
    // 21 entries with amounts of -1 to -21 hundredths and labels numbered 1 to 21.
    for (long i = 1; i <= 21; i++) ((List<Object>) field(wallet, "ledger")).add(make("Entry", "seq", i, "id", "e" + i, "amount", -i, "label", "支出" + i));
    ((List<Object>) field(wallet, "withdrawals")).add(make("Withdrawal", "seq", 22L, "id", "w22", "amount", 1200L, "status", "pending"));
    server.users.get("u1").data.put("wallet", wallet);
    enter("钱包与红包");
    see("988.00"); see("当前冻结金额：12.00\n原因：提现申请处理中 12.00元"); see("支出21");
    // The first page stops before the oldest entry; after loading earlier records that entry shows
    // and entry 2 no longer does, so the earlier page replaces the first rather than extending it.
    assertNull(view(activity, "支出1"));
    tap("更早收支记录");
    see("支出1");
    assertNull(view(activity, "支出2"));
  }

  @Test public void fundsPasswordIsSetChangedAndRecoveryRequested() throws Exception {
    enter("钱包与红包", "资金安全");
    // Opening funds security first asks for the login password again.
    reauth("alice-pass-1");
    see("尚未设置资金密码");
    type("新资金密码", "123456"); type("确认资金密码", "123456"); tap("设置资金密码");
    see("已设置独立资金密码");
    type("当前资金密码", "123456"); type("新资金密码", "654321"); type("确认资金密码", "654321");
    // Waits for the rebuilt page so the next typing goes into its new fields.
    TextView save = see("保存资金密码"); save.performClick(); rebuilt(save);
    // The old funds password is now wrong, so the server counts a failed try and reports the tries
    // left.
    type("当前资金密码", "123456"); type("新资金密码", "111111"); type("确认资金密码", "111111"); tap("保存资金密码");
    see("资金密码不正确，还可尝试4次");
    type("忘记资金密码的恢复原因", "换了手机"); tap("申请恢复");
    see("审核中 · 已提交，等待所属组织核实本人身份");
    // The recovery request is checked in the stub's wallet, where it is recorded as pending.
    assertEquals("pending", ((Map<String, Object>) field(wallet(), "recovery")).get("status"));
  }

  @Test public void identityIsSubmittedWithUploadedIdPhotos() throws Exception {
    byte[] front = photo(1), back = photo(2);
    identityWithPhotos(front, back);
    submitIdentity();
    see(APPROVED);
    Object identity = field(wallet(), "identity");
    Map<String, Object> materials = field(wallet(), "materials");
    // The stored material bytes must equal the picked photo byte for byte, front and back.
    assertArrayEquals(front, ((ByteArrayOutputStream) field(materials.get(field(identity, "frontId")), "data")).toByteArray());
    assertArrayEquals(back, ((ByteArrayOutputStream) field(materials.get(field(identity, "backId")), "data")).toByteArray());
  }

  @Test public void withdrawalAccountIsAddedEditedAndDeleted() throws Exception {
    approved();
    enter("钱包与红包", "绑定提现账户", "添加支付宝");
    type("收款人姓名", "张三"); type("收款账号", "13800138000"); tap("保存绑定提现账户");
    reauth("alice-pass-1");
    // The account is masked, and the empty bank and branch fields leave the separators empty.
    see("*******8000 ·  · ");
    Map<String, Object> saved = field(wallet(), "collections");
    Object account = saved.values().iterator().next();
    assertEquals("13800138000", field(account, "account"));
    // Editing a saved account asks for a funds password; none exists yet, so the first one is set
    // here.
    tap("查看并编辑 1");
    firstFundsPassword();
    type("收款账号", "zhang@example.com"); tap("保存绑定提现账户");
    see("********.com ·  · ");
    assertEquals("zhang@example.com", field(account, "account"));
    tap("删除账户 1");
    // The delete confirmation has no fields, so answer only confirms it.
    answer("删除绑定提现账户");
    see("暂无记录");
    assertTrue(saved.isEmpty());
  }

  @Test public void withdrawalNeedsAnAccountIsRefusedPastTheBalanceAndIsListedWhenAccepted() throws Exception {
    Object wallet = approved();
    enter("钱包与红包", "提现");
    see("请先绑定本人提现账户");
    ((Map<String, Object>) field(wallet, "collections")).put("k1", alipay());
    tap("刷新");
    // 2000 is above the 1000.00 balance; the login check and the first funds password come before
    // the server refuses it.
    type("提现金额（元）", "2000"); tap("提交提现申请");
    reauth("alice-pass-1");
    firstFundsPassword();
    see("可用余额不足");
    type("提现金额（元）", "12.34"); tap("提交提现申请");
    // 12.34 is sent as 1234, so the balance goes from 100_000 to 98_766, shown as 987.66.
    see("987.66"); see("12.34");
    assertEquals(98_766L, (long) field(wallet, "balance"));
    assertEquals(1234L, (long) field(((List<Object>) field(wallet, "withdrawals")).get(0), "amount"));
  }

  @Test public void wheelDrawsClaimsAndHandsOffToCheckIn() throws Exception {
    enter("转盘与活动");
    // The wheel starts with 3 draws, and each draw lowers the count shown.
    see("3"); tap("开始抽奖");
    reauth("alice-pass-1");
    see("2"); tap("领取红包");
    Object draw = ((List<Object>) field(wallet(), "draws")).get(0);
    see(NativeBusinessPolicy.money(field(draw, "amount")) + " · 已领取 · " + field(draw, "day"));
    // The claimed amount is added to the stub's default starting balance of 100_000.
    assertEquals(100_000L + (long) field(draw, "amount"), (long) field(wallet(), "balance"));
    tap("开始抽奖"); see("1"); tap("开始抽奖");
    // Once the draws shown run out, the page offers check-in, which opens NativeFullUIActivity on
    // the /checkin page.
    tap("先去签到");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(NativeFullUIActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("/checkin", started.getStringExtra("page"));
  }

  // ---- rules, branches and errors

  @Test public void loginCheckShowsAWrongPasswordAndReopensWhenTheServerAsksAgain() throws Exception {
    enter("钱包与红包", "资金安全");
    AlertDialog check = reauth("wrong");
    // A wrong login password keeps the dialog open with the error shown inside it.
    TestSupport.until(() -> !within(check, "登录密码不正确", View.FIND_VIEWS_WITH_TEXT).isEmpty());
    assertTrue(check.isShowing());
    reauth("alice-pass-1");
    see("尚未设置资金密码");
    // Zeroing reauthUntil on every stub session expires the login check, so the next funds action
    // asks again.
    for (StubServer.Session session : server.sessions.values()) session.reauthUntil = 0;
    type("新资金密码", "123456"); type("确认资金密码", "123456");
    TextView set = see("设置资金密码"); set.performClick();
    reauth("alice-pass-1"); rebuilt(set);
    // After the renewed login check the page is rebuilt without repeating the set, so no funds
    // password is stored.
    assertNull(field(wallet(), "fundsHash"));
  }

  @Test public void fundsCheckShowsAWrongPasswordAndRetriesWhenTheServerAsksAgain() throws Exception {
    approved(alipay());
    enter("钱包与红包", "绑定提现账户", "查看并编辑 1");
    reauth("alice-pass-1");
    firstFundsPassword();
    see("13800138000");
    tap("返回");
    // Zeroing fundsUntil expires the funds check, so opening the account asks for the funds
    // password again.
    for (StubServer.Session session : server.sessions.values()) session.fundsUntil = 0;
    tap("查看并编辑 1");
    AlertDialog check = answer("验证资金密码", "资金密码", "000000");
    see("资金密码不正确，还可尝试4次");
    // A wrong funds password keeps the check dialog open and shows the tries left.
    assertTrue(check.isShowing());
    answer("验证资金密码", "资金密码", "123456");
    see("13800138000");
  }

  @Test public void accountsAreAddedOnlyAfterTheIdentityIsApproved() throws Exception {
    enter("钱包与红包", "绑定提现账户", "添加微信");
    // Without an approved identity, adding an account leads to the identity details instead of the
    // account form.
    see("本人资料");
    // approve changes the wallet in the stub directly; entering again then shows the account form.
    approve(wallet());
    enter("钱包与红包", "绑定提现账户", "添加微信");
    see("收款人姓名");
  }

  @Test public void keptIdPhotosSurviveARestartAndTheUploadResumesOnlyAtAPartBoundary() throws Exception {
    byte[] front = photo(3), back = photo(4);
    identityWithPhotos(front, back);
    // enter closes the activity and builds a new one, so the picked photos must survive a restart.
    enter("实名认证");
    see("证件正面已选择（重新选择）"); see("证件反面已选择（重新选择）");
    String id = "";
    for (File kept : new File(activity.getNoBackupFilesDir(), "native-identity-materials").listFiles())
      if (Arrays.equals(front, Files.readAllBytes(kept.toPath()))) id = kept.getName().replace(".original", "");
    String hash = NativeSessionStore.hex(MessageDigest.getInstance("SHA-256").digest(front));
    Object material = make("Material", "id", id, "side", "front", "mime", "image/png", "hash", hash, "size", (long) front.length);
    // A material with the front photo's hash and size but only its first 100 bytes received,
    // placed in the stub as a partial upload.
    ByteArrayOutputStream partial = field(material, "data"); partial.write(front, 0, 100);
    ((Map<String, Object>) field(wallet(), "materials")).put(id, material);
    submitIdentity();
    // 100 bytes is not a part boundary, so the submission stops with a message and no identity is
    // recorded.
    see("证件照片续传位置尚未确认");
    assertNull(field(wallet(), "identity"));
    // Exactly 6000 bytes, one whole part, is a boundary the upload can resume from.
    partial.reset(); partial.write(front, 0, 6000);
    tap("提交审核");
    see(APPROVED);
    // The stub ends with the whole photo, so the resumed upload appended the rest right after the
    // first 6000 bytes.
    assertArrayEquals(front, partial.toByteArray());
  }
}
