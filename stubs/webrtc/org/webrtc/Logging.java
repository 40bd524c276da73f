// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): the library's log switch.
package org.webrtc;

public class Logging {
  public enum Severity { LS_NONE }

  public static void enableLogToDebugOutput(Severity severity) {}
}
