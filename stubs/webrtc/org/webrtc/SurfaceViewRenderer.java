// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM): a video view; a plain android View that draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
  public SurfaceViewRenderer(Context context) { super(context); }

  public void init(EglBase.Context context, Object rendererEvents) {}
  public void setMirror(boolean mirror) {}
  public void release() {}
  @Override public void onFrame(VideoFrame frame) {}
}
