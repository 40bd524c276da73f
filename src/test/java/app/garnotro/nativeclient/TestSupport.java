package app.garnotro.nativeclient;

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

  static <T> T await(Future<T> future) throws Exception {
    until(future::isDone);
    return future.get();
  }
}
