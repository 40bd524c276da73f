// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): the EGL context holder.
package org.webrtc;

public class EglBase {
  public interface Context {}

  private final Context context = new Context() {};

  public static EglBase create() { return new EglBase(); }
  public Context getEglBaseContext() { return context; }
  public void release() {}
}
