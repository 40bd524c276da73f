/*
 * Shows a busy state on the button whose click started an asynchronous call.
 * ActionButton.performClick publishes itself in the static origin field only while its click
 * handler runs. bind, called from that handler on the main thread, raises the button's request
 * count, swaps in a spinning drawable and disables the button. When the future completes, the
 * count drops again. The button stays disabled until every bound future has finished, and then the
 * last state requested through setEnabled is restored.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import java.util.concurrent.CompletableFuture;

final class NativeActionFeedback {
  static ActionButton origin;

  static void bind(CompletableFuture<?> future) {
    ActionButton current = origin;
    // Outside a click or off the main thread nothing is bound, and the future runs without
    // feedback.
    if (current != null && Looper.myLooper() == Looper.getMainLooper()) {
      current.begin();
      // The future may complete on any thread, so end is posted to the button's message queue.
      future.whenComplete((value, failure) -> current.post(current::end));
    }
  }

  static final class ActionButton extends Button {
    Spinner spinner; Drawable[] original; boolean requestedEnabled = true; int requests;
    ActionButton(Context context) {super(context);}
    /**
     * The requested state is kept so end can restore it. While requests are pending, the view
     * stays disabled whatever is requested.
     */
    @Override public void setEnabled(boolean enabled) { requestedEnabled = enabled; super.setEnabled(enabled && requests == 0); }
    @Override public boolean performClick() {
      // Clicks while busy are consumed and the handler does not run.
      if (!isEnabled() || requests > 0) return true;
      // Exposes this button to bind() while the click handler runs.
      var previous = origin; origin = this;
      // Restoring the previous value means nested clicks never leave origin pointing at this
      // button after its handler returns.
      try { return super.performClick(); } finally { origin = previous; }
    }
    /**
     * Only the first of overlapping requests installs the spinner. Later ones just raise the
     * count.
     */
    void begin() { if (requests++ != 0) return; original = getCompoundDrawablesRelative();
      spinner = new Spinner(getCurrentTextColor(), Math.round(16 * getResources().getDisplayMetrics().density));
      spinner.setBounds(0, 0, spinner.size, spinner.size);
      setCompoundDrawablePadding(Math.round(8 * getResources().getDisplayMetrics().density));
      // The spinner takes the end slot, and the other three original drawables are kept.
      setCompoundDrawablesRelative(original[0], original[1], spinner, original[3]);
      super.setEnabled(false); announceForAccessibility("正在处理");
    }
    void end() {
      // Calls with no pending request are ignored, so the count never goes negative.
      if (requests < 1 || --requests != 0) return;
      if (spinner != null) spinner.stop();
      if (original != null) setCompoundDrawablesRelative(original[0], original[1], original[2], original[3]);
      super.setEnabled(requestedEnabled);
    }
  }

  private static final class Spinner extends Drawable implements Runnable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int size; boolean stopped;
    Spinner(int color, int size) { this.size = size; paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(2, size / 8f)); paint.setStrokeCap(Paint.Cap.ROUND); }
    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds(); float inset = paint.getStrokeWidth();
      long now = SystemClock.uptimeMillis();
      canvas.drawArc(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset,
          (now % 900L) * 0.4f, 260f, false, paint);
      // Redraws about every 32 ms until stop, which also removes any pending callback.
      if (!stopped) scheduleSelf(this, SystemClock.uptimeMillis() + 32L);
    }
    @Override public void run() { invalidateSelf(); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    void stop() { stopped = true; unscheduleSelf(this); }
  }
}
