// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a video track that keeps its sinks; delivers no frames.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(String id) { super(id); }

  public void addSink(VideoSink sink) { sinks.add(sink); }
}
