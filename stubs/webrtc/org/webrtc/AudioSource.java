// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): an audio source; produces no audio.
package org.webrtc;

public class AudioSource {
  public void dispose() {}
}
