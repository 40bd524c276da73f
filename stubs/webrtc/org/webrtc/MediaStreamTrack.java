// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a track with an id and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
  private final String id;
  private volatile boolean enabled = true;

  MediaStreamTrack(String id) { this.id = id; }

  public String id() { return id; }
  public boolean enabled() { return enabled; }
  public boolean setEnabled(boolean value) { enabled = value; return true; }
  public void dispose() {}
}
