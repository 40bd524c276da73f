// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a stats report: a timestamp and entries by id.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final long timestampUs;
  private final Map<String, RTCStats> stats;

  RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = stats;
  }

  public long getTimestampUs() { return timestampUs; }
  public Map<String, RTCStats> getStatsMap() { return stats; }
}
