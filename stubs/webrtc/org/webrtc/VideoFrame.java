// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a video frame; none is ever produced.
package org.webrtc;

public class VideoFrame {
}
