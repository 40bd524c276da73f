/*
 * Draws simple line icons chosen by keywords in a button label, scaled from a 24 by 24 design grid
 * to whatever bounds the drawable is given. supports tells callers whether a label has one of the
 * keywords. of returns a Drawable that picks its shape from the same keywords at each draw, with a
 * plus sign for anything else.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Stroke-drawn icons for search, call, mute, record, camera, speaker, hang-up, more and create labels. */
final class NativeIcons {
  /**
   * Must list the same keywords that draw tests; the create keyword has no branch of its own and
   * relies on the final plus-sign case.
   */
  static boolean supports(String label) {
    return label != null && (label.contains("搜索") || label.contains("通话") || label.contains("静音")
        || label.contains("录制") || label.contains("摄像") || label.contains("扬声")
        || label.contains("挂断") || label.contains("更多") || label.contains("新建"));
  }

  static Drawable of(Context context, String label, int color) {
    // Read once, so the intrinsic size follows the density at the time the drawable is created.
    float scale = context.getResources().getDisplayMetrics().density;
    return new Drawable() {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private int alpha = 0xFF;

      @Override
      public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Saving and restoring keeps the translate and scale from affecting whatever the canvas
        // draws afterwards.
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Coordinates below are in the 24-unit grid; with 48 by 48 pixel bounds each unit is two
        // pixels, so the 1.8 stroke is drawn 3.6 pixels wide.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        // The colour is reset on every draw, so the alpha set on the drawable is applied after it.
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 0xFF);
        // Style, width, cap and join are reset on every draw because the dots branch switches the
        // shared paint to fill.
        paint.setStrokeWidth(1.8f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (label.contains("搜索")) {
          canvas.drawCircle(10, 10, 6, paint);
          canvas.drawLine(14.5f, 14.5f, 21, 21, paint);
        } else if (label.contains("静音") || label.contains("录制")) {
          // Mute and record share the microphone outline.
          canvas.drawRoundRect(9, 3, 15, 14, 3, 3, paint);
          canvas.drawArc(6, 7, 18, 18, 0, 180, false, paint);
          canvas.drawLine(12, 18, 12, 22, paint);
          canvas.drawLine(8, 22, 16, 22, paint);
        } else if (label.contains("摄像")) {
          canvas.drawRoundRect(3, 6, 16, 18, 2, 2, paint);
          Path lens = new Path();
          lens.moveTo(16, 10);
          lens.lineTo(22, 7);
          lens.lineTo(22, 17);
          lens.lineTo(16, 14);
          canvas.drawPath(lens, paint);
        } else if (label.contains("扬声")) {
          Path speaker = new Path();
          speaker.moveTo(3, 9);
          speaker.lineTo(7, 9);
          speaker.lineTo(12, 4);
          speaker.lineTo(12, 20);
          speaker.lineTo(7, 15);
          speaker.lineTo(3, 15);
          speaker.close();
          canvas.drawPath(speaker, paint);
          canvas.drawArc(11, 6, 20, 18, -65, 130, false, paint);
          canvas.drawArc(11, 2, 24, 22, -65, 130, false, paint);
        } else if (label.contains("挂断")) {
          // Hang-up is tested before call, so a label containing both keywords draws the hang-up
          // shape.
          Path phone = new Path();
          phone.moveTo(3, 13);
          phone.quadTo(12, 5, 21, 13);
          phone.lineTo(20, 17);
          phone.lineTo(16, 16);
          phone.lineTo(16, 13);
          phone.quadTo(12, 11, 8, 13);
          phone.lineTo(8, 16);
          phone.lineTo(4, 17);
          phone.close();
          canvas.drawPath(phone, paint);
        } else if (label.contains("通话")) {
          Path answer = new Path();
          answer.moveTo(5, 3);
          answer.lineTo(9, 3);
          answer.lineTo(10, 8);
          answer.lineTo(7, 10);
          answer.quadTo(9, 15, 14, 17);
          answer.lineTo(16, 14);
          answer.lineTo(21, 15);
          answer.lineTo(21, 19);
          answer.quadTo(21, 22, 17, 21);
          answer.quadTo(4, 18, 3, 7);
          answer.quadTo(2, 3, 5, 3);
          canvas.drawPath(answer, paint);
        } else if (label.contains("更多")) {
          // Three filled dots at x 5, 12 and 19 on the centre line of the grid.
          for (int x : new int[]{5, 12, 19}) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, 12, 1.6f, paint);
          }
        } else {
          canvas.drawLine(4, 12, 20, 12, paint);
          canvas.drawLine(12, 4, 12, 20, paint);
        }
        canvas.restoreToCount(save);
      }

      @Override public void setAlpha(int alpha) { this.alpha = alpha; }
      @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
      @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
      // Twenty-four density-independent pixels, for example 66 pixels at density 2.75.
      @Override public int getIntrinsicWidth() { return Math.round(24 * scale); }
      @Override public int getIntrinsicHeight() { return Math.round(24 * scale); }
    };
  }
}
