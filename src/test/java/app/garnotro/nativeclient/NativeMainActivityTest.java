/*
 * The tests drive NativeMainActivity through its visible widgets, and the same helpers are
 * imported by other test classes. view() walks the window's view tree for a visible TextView whose
 * text or hint equals a label. signIn() uses view() to fill the account and password fields and
 * press the sign-in button. One test checks that NativeDialogs keeps a caller's dismiss listener.
 * The other launches the activity three times in a row and relies on state that persists between
 * launches.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Through the app: sign in shows home with the conversations, the session is restored at the next start, sign-out returns to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeMainActivityTest {
  private static StubServer server;

  @BeforeClass public static void up() throws Exception { server = StubServer.start(); }
  @AfterClass public static void down() { server.stop(); }

  /** The visible TextView whose text or hint is exactly label, or null. */
  static TextView view(Activity activity, String label) { return find(activity.getWindow().getDecorView(), label); }

  /**
   * Depth-first search in child order. A view that is not VISIBLE hides its whole subtree, and the
   * first match found wins.
   */
  private static TextView find(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    // contentEquals compares against any CharSequence, such as styled text. A null hint becomes
    // the string "null" and never matches a real label.
    if (view instanceof TextView && (label.contentEquals(((TextView) view).getText()) || label.equals(String.valueOf(((TextView) view).getHint()))))
      return (TextView) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = find(((ViewGroup) view).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * If the sign-in form is not showing, view() returns null and the cast or the click throws, so
   * callers must first wait for the form.
   */
  static void signIn(Activity activity, String account, String password) {
    ((EditText) view(activity, "账号")).setText(account);
    ((EditText) view(activity, "密码")).setText(password);
    view(activity, "登录").performClick();
  }

  @Test public void trackedDialogKeepsTheCallersDismissListener() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // A one-element array lets the lambda record the callback, and until() waits because the
    // dismiss callback arrives after dismiss() returns.
    boolean[] dismissed = new boolean[1];
    NativeDialogs.builder(activity, null).setMessage("shown").setOnDismissListener(dialog -> dismissed[0] = true).show().dismiss();
    TestSupport.until(() -> dismissed[0]);
  }

  @Test public void signInRestoreAndSignOut() {
    // Each launch is closed before the next one starts, so the second and third launches see only
    // persisted state.
    try (ActivityController<NativeMainActivity> first = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity activity = first.get();
      signIn(activity, "alice", "wrong-password");
      // After a wrong password, the test waits for the progress label to go away; the account
      // field must still be present.
      TestSupport.until(() -> view(activity, "正在登录…") == null);
      assertNotNull(view(activity, "账号"));
      signIn(activity, "alice", "alice-pass-1");
      // A successful sign-in shows home with three conversations: Bob, Family and Carol.
      TestSupport.until(() -> view(activity, "Bob") != null && view(activity, "Family") != null && view(activity, "Carol") != null);
      assertNotNull(view(activity, "钱包与红包"));
    }
    // A fresh launch reaches home without signing in, because the session is restored.
    try (ActivityController<NativeMainActivity> second = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      Activity activity = second.get();
      TestSupport.until(() -> view(activity, "Bob") != null);
      view(activity, "退出登录").performClick();
      TestSupport.until(() -> view(activity, "账号") != null);
    }
    try (ActivityController<NativeMainActivity> third = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      // Runs until() with a condition that already holds, then checks the sign-in form with no
      // restore notice, because sign-out forgot the session.
      TestSupport.until(() -> true);
      assertNotNull(view(third.get(), "账号"));
      assertNull(view(third.get(), "正在恢复上次登录，也可直接登录"));
    }
  }
}
