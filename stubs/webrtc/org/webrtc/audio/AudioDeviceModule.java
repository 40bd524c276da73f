// Stand-in for org.webrtc.audio (the WebRTC Android library, whose native code cannot load on the
// JVM): the audio device module; opens no device.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}
