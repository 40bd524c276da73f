/*
 * Runs submitted tasks on a fixed set of daemon threads that share one lock-guarded queue. execute
 * adds a task and wakes the workers, and remove withdraws a task that is still queued. shutdown
 * lets workers finish the queue and then exit, while shutdownNow returns the queued tasks and
 * interrupts the workers.
 */
package app.garnotro.nativeclient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

final class NativeWorkLane implements Executor {
  private final Object lock = new Object();
  /**
   * Keys from the rising sequence keep insertion order, so workers take tasks first in, first out.
   */
  private final LinkedHashMap<Long, Runnable> waiting = new LinkedHashMap<>();
  private final Thread[] workers;
  private long sequence;
  private int active;
  private boolean shutdown;
  private boolean stopNow;

  NativeWorkLane(String prefix, int threads) {
    if (threads < 1) throw new IllegalArgumentException();
    workers = new Thread[threads];
    for (int index = 0; index < threads; index++) {
      workers[index] = new Thread(this::work, prefix + "-" + index);
      workers[index].setDaemon(true);
      workers[index].start();
    }
  }

  @Override
  public void execute(Runnable task) {
    Objects.requireNonNull(task);
    synchronized (lock) {
      if (shutdown) throw new RejectedExecutionException("Client lane closed");
      waiting.put(++sequence, task);
      lock.notifyAll();
    }
  }

  boolean remove(Runnable target) {
    synchronized (lock) {
      Iterator<Runnable> tasks = waiting.values().iterator();
      while (tasks.hasNext()) {
        // Matches by identity and removes only the first queued copy of the task.
        if (tasks.next() == target) {
          tasks.remove();
          return true;
        }
      }
      return false;
    }
  }

  private void work() {
    while (true) {
      Runnable task;
      synchronized (lock) {
        while (waiting.isEmpty() && !shutdown) {
          try {
            lock.wait();
          } catch (InterruptedException interrupted) {
            // Any other interrupt is ignored and the wait repeats.
            if (stopNow) return;
          }
        }
        // After shutdown alone, workers keep draining the queue and exit once it is empty.
        if (stopNow || waiting.isEmpty()) return;
        Iterator<Runnable> iterator = waiting.values().iterator();
        task = iterator.next();
        iterator.remove();
        active++;
      }
      try {
        task.run();
      } catch (RuntimeException failed) {
        // A failing task must not end this worker, or the tasks queued behind it would never run.
      } finally {
        synchronized (lock) {
          active--;
          lock.notifyAll();
        }
      }
    }
  }

  void shutdown() {
    synchronized (lock) {
      shutdown = true;
      lock.notifyAll();
    }
  }

  List<Runnable> shutdownNow() {
    synchronized (lock) {
      shutdown = true;
      stopNow = true;
      ArrayList<Runnable> drained = new ArrayList<>(waiting.values());
      waiting.clear();
      // Interrupting wakes waiting workers; a task already running is not stopped, and its worker
      // returns once the task ends.
      for (Thread worker : workers) worker.interrupt();
      lock.notifyAll();
      return drained;
    }
  }

  int waitingCount() {
    synchronized (lock) {
      return waiting.size();
    }
  }

  int activeCount() {
    synchronized (lock) {
      return active;
    }
  }

  boolean awaitTermination(long amount, TimeUnit unit) throws InterruptedException {
    long deadline = System.nanoTime() + unit.toNanos(amount);
    for (Thread worker : workers) {
      long remaining = deadline - System.nanoTime();
      if (remaining <= 0) return false;
      // All workers share one deadline; the one-millisecond minimum avoids join(0), which waits
      // without limit.
      worker.join(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining)));
      if (worker.isAlive()) return false;
    }
    return true;
  }
}
