// Stand-in for org.webrtc.audio (the WebRTC Android library, whose native code cannot load on the
// JVM): the Java audio device module and its builder; opens no device.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static Builder builder(Context context) { return new Builder(); }

  public static class Builder {
    public AudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
  }

  @Override public void release() {}
}
