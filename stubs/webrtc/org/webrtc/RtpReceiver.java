// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): the receiving side of a transceiver.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }
}
