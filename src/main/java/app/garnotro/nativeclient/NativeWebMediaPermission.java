/*
 * Serves media permission requests one prompt at a time. offer denies requests that arrive in the
 * background or are no longer current, and queues the rest. resume answers queued requests that
 * need no prompt and stops at the first that does, keeping it active until result reports the
 * prompt closed. invalidate denies every request still held.
 */
package app.garnotro.nativeclient;

import java.util.ArrayDeque;

final class NativeWebMediaPermission<R> {
  interface Host<R> {
    boolean foreground();
    boolean current(R request);
    boolean needsPrompt(R request);
    void prompt(R request);
    void answer(R request);
    void deny(R request);
  }

  private final Host<R> host;
  private final ArrayDeque<R> waiting = new ArrayDeque<>();
  private R active;
  private boolean prompting;

  NativeWebMediaPermission(Host<R> host) {
    this.host = host;
  }

  boolean promptPending() {
    return prompting;
  }

  void offer(R request) {
    if (!host.foreground() || !host.current(request)) {
      host.deny(request);
    } else {
      waiting.addLast(request);
      resume();
    }
  }

  void cancelled(R request) {
    waiting.remove(request);
    if (active == request) active = null;
    resume();
  }

  void invalidate() {
    R current = active;
    if (current != null) {
      host.deny(current);
      active = null;
    }
    while (!waiting.isEmpty()) host.deny(waiting.removeFirst());
  }

  void result() {
    if (!prompting) return;
    // Clearing prompting lets the resume below run, and it answers the request whose prompt just
    // closed before any queued one.
    prompting = false;
    if (active != null && !host.current(active)) { host.deny(active); active = null; }
    resume();
  }

  void resume() {
    if (prompting || !host.foreground()) return;
    R request = active;
    if (request != null) {
      if (host.current(request)) {
        host.answer(request);
      } else {
        host.deny(request);
      }
      active = null;
    }
    while (!waiting.isEmpty()) {
      request = waiting.removeFirst();
      if (!host.current(request)) {
        host.deny(request);
      } else if (!host.needsPrompt(request)) {
        host.answer(request);
      } else {
        active = request;
        prompting = true;
        try {
          host.prompt(request);
          return;
        } catch (RuntimeException error) {
          prompting = false;
          active = null;
          host.deny(request);
        }
      }
    }
  }
}
