// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): the callbacks of description creation and setting.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
