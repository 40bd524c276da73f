// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a data channel the peer opens.
package org.webrtc;

public class DataChannel {
  public void close() {}
}
