// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a transceiver with its receiver.
package org.webrtc;

public class RtpTransceiver {
  private final RtpReceiver receiver;

  RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }

  public RtpReceiver getReceiver() { return receiver; }
}
