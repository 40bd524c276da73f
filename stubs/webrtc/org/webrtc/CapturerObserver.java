// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): what a capturer reports to its video source.
package org.webrtc;

public interface CapturerObserver {
}
