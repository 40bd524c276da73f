/*
 * Starts the stub server, builds NativeMainActivity under Robolectric with native graphics, and
 * prints the text of every visible TextView in its window to standard output. It then renders the
 * window into a 1080 by 1920 PNG under target. The finally block stops the server even when setup
 * or drawing throws; the activity controller is closed first by try-with-resources.
 */
package app.garnotro.nativeclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The README's start: launches NativeMainActivity against the stub server, prints its screen, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test public void start() throws Exception {
    StubServer server = StubServer.start();
    try (var controller = Robolectric.buildActivity(NativeMainActivity.class).setup()) {
      // The condition is already true, so this idles the paused main looper once and returns,
      // running work posted during setup; nothing waits for later server replies.
      TestSupport.until(() -> true);
      View root = controller.get().getWindow().getDecorView();
      StringBuilder screen = new StringBuilder();
      print(root, screen);
      System.out.println("== NativeMainActivity shows ==\n" + screen);
      root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 1080, 1920);
      Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (var out = new FileOutputStream("target/screenshot.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
      System.out.println("screenshot: target/screenshot.png");
    } finally {
      server.stop();
    }
  }

  private static void print(View view, StringBuilder out) {
    // A GONE or INVISIBLE view prunes its whole subtree from the printout.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
  }
}
