// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): the default video decoder factory.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
