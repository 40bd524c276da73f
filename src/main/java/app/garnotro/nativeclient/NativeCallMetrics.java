/*
 * Writes a diagnostic log for one call as JSON lines. start opens the file for appending and
 * writes a start line; event and write add lines while it is open, and end writes a closing line
 * and closes the file. The volatile fields are set from outside and copied into each stats line,
 * while the frame counters grow whether or not the log is open. Every method that touches the
 * stream is synchronized, and a failed write closes the stream so later calls write nothing.
 */
package app.garnotro.nativeclient;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoFrame;

/**
 * The call diagnostic: once started, appends one JSON line per event and per stats sample to
 * no-backup storage, a file per call. Before start() nothing is written; frames are only counted.
 */
final class NativeCallMetrics {
  private static final long STATS_EVERY_MS = 2000;
  /**
   * Set by other classes without the lock and read only when a stats line is built.
   */
  volatile boolean panelVisible = true, activityVisible = true, audioEnabled;
  volatile int generation;
  volatile String pcState = "new";
  private final File file;
  private OutputStream out;
  private long lastStats;
  private long sourceFrames, receivedFrames;

  NativeCallMetrics(Context context, String callId) {
    // Every character other than a letter, digit, underscore or dash becomes an underscore, so
    // "a/b.c" is stored as a_b_c.jsonl.
    file = new File(new File(context.getNoBackupFilesDir(), "call-diagnostics"),
        callId.replaceAll("[^A-Za-z0-9_-]", "_") + ".jsonl");
  }

  synchronized void start() throws IOException {
    // A repeated start does nothing; a start after end appends a new start line to the same file.
    if (out != null) return;
    File folder = file.getParentFile();
    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("诊断目录无法创建");
    out = new FileOutputStream(file, true);
    line(base("start"));
  }

  synchronized void event(String name, int generation) {
    if (out == null) return;
    try { line(base("event").put("name", name).put("generation", generation)); } catch (JSONException ignored) {}
  }

  synchronized boolean due() {
    // lastStats begins at 0, so the first check after start is always due.
    return out != null && System.currentTimeMillis() - lastStats >= STATS_EVERY_MS;
  }

  synchronized void write(RTCStatsReport report) throws JSONException {
    if (out == null) return;
    // The timestamp is set before the report is converted, so a report that fails to convert still
    // waits a full interval.
    lastStats = System.currentTimeMillis();
    JSONObject stats = new JSONObject();
    for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
      JSONObject members = new JSONObject();
      for (Map.Entry<String, Object> member : entry.getValue().getMembers().entrySet()) {
        // Member values are stored as strings so that any type of value fits.
        members.put(member.getKey(), String.valueOf(member.getValue()));
      }
      stats.put(entry.getKey(), new JSONObject().put("type", entry.getValue().getType()).put("members", members));
    }
    line(base("stats").put("reportUs", report.getTimestampUs()).put("generation", generation)
        .put("pcState", pcState).put("audioEnabled", audioEnabled).put("panelVisible", panelVisible)
        .put("activityVisible", activityVisible).put("sourceFrames", sourceFrames)
        .put("receivedFrames", receivedFrames).put("stats", stats));
  }

  synchronized void end() {
    if (out == null) return;
    line(base("end"));
    try { out.close(); } catch (IOException ignored) {}
    out = null;
  }

  synchronized void sourceFrame(VideoFrame frame) { sourceFrames++; }

  synchronized void receivedFrame(VideoFrame frame) { receivedFrames++; }

  private JSONObject base(String type) {
    try { return new JSONObject().put("at", System.currentTimeMillis()).put("type", type); }
    catch (JSONException impossible) { throw new IllegalStateException(impossible); }
  }

  /** A line that cannot be written stops the diagnostic rather than the call. */
  private void line(JSONObject value) {
    try {
      out.write((value + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    } catch (IOException failure) {
      try { out.close(); } catch (IOException ignored) {}
      out = null;
    }
  }
}
