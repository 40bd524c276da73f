// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): one ICE candidate line with its media id and index.
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }
}
