// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a camera capturer; captures nothing.
package org.webrtc;

import android.content.Context;

public class VideoCapturer {
  public boolean isScreencast() { return false; }
  public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
  public void startCapture(int width, int height, int framerate) {}
  public void stopCapture() throws InterruptedException {}
  public void dispose() {}
}
