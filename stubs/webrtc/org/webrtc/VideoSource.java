// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a video source fed by a capturer; produces no frames.
package org.webrtc;

public class VideoSource {
  private final CapturerObserver observer = new CapturerObserver() {};

  public CapturerObserver getCapturerObserver() { return observer; }
  public void dispose() {}
}
