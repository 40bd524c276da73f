// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): the texture helper a camera captures into.
package org.webrtc;

public class SurfaceTextureHelper {
  public static SurfaceTextureHelper create(String threadName, EglBase.Context context) { return new SurfaceTextureHelper(); }
  public void dispose() {}
}
