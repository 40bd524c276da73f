// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): one stats entry: id, type and members.
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final String id;
  private final String type;
  private final Map<String, Object> members;

  RTCStats(String id, String type, Map<String, Object> members) {
    this.id = id;
    this.type = type;
    this.members = members;
  }

  public String getId() { return id; }
  public String getType() { return type; }
  public Map<String, Object> getMembers() { return members; }
}
