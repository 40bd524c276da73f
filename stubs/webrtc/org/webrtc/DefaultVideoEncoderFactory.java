// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): the default video encoder factory.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
