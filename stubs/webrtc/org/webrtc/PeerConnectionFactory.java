// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM):
// the factory of peer connections, sources and tracks.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static volatile boolean initialized;
  private boolean disposed;

  public static class InitializationOptions {
    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
      public Builder setEnableInternalTracer(boolean enable) { return this; }
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      return new PeerConnectionFactory();
    }
  }

  /**
   * Only sets a flag; the library also loads and initializes its native code.
   */
  public static void initialize(InitializationOptions options) { initialized = true; }

  public static Builder builder() { return new Builder(); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
    // After dispose this stub returns null, unlike the library, which throws
    // IllegalStateException; the configuration is ignored.
    return disposed ? null : new PeerConnection(observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean screencast) { return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
  public void dispose() { disposed = true; }
}
