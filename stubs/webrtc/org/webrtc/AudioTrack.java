// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): an audio track; carries no audio.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id); }
}
