package app.garnotro.nativeclient;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waits while letting the paused main looper run what background work posts to it. */
final class TestSupport {
  private TestSupport() {}

  static void until(BooleanSupplier condition) {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (true) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) return;
      if (System.nanoTime() > end) throw new AssertionError("condition not reached in 20 s");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** The shown view of type in a dialog whose text or content description is exactly text, or null. */
  static <T extends View> T shown(Dialog dialog, Class<T> type, String text) {
    ArrayList<View> found = new ArrayList<>();
    dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    for (View view : found)
      if (type.isInstance(view) && view.isShown() && (text.equals(String.valueOf(view.getContentDescription()))
          || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) return type.cast(view);
    return null;
  }

  static <T> T await(Future<T> future) throws Exception {
    until(future::isDone);
    return future.get();
  }
}
