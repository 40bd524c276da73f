// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): the Camera2 enumerator: one front device.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
  public Camera2Enumerator(Context context) {}

  public static boolean isSupported(Context context) { return true; }
  @Override public String[] getDeviceNames() { return new String[] {"front"}; }
  @Override public boolean isFrontFacing(String name) { return "front".equals(name); }
  @Override public VideoCapturer createCapturer(String name, Object eventsHandler) {
    return "front".equals(name) ? new VideoCapturer() : null;
  }
}
