// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): receiver of video frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
