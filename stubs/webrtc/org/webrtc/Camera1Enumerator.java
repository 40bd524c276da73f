// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): the Camera1 enumerator: one front device.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {}

  @Override public String[] getDeviceNames() { return new String[] {"front"}; }
  @Override public boolean isFrontFacing(String name) { return "front".equals(name); }
  @Override public VideoCapturer createCapturer(String name, Object eventsHandler) {
    return "front".equals(name) ? new VideoCapturer() : null;
  }
}
