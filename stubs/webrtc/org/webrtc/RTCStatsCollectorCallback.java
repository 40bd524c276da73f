// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): receiver of a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
