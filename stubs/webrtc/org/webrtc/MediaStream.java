// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a media stream (only named in observer callbacks).
package org.webrtc;

public class MediaStream {
}
