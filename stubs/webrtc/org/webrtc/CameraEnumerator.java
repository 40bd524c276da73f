// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): camera enumeration: one front device.
package org.webrtc;

public interface CameraEnumerator {
  String[] getDeviceNames();
  boolean isFrontFacing(String name);
  VideoCapturer createCapturer(String name, Object eventsHandler);
}
