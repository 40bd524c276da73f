// Stand-in for org.webrtc (the WebRTC Android library, whose native code cannot load on the JVM):
// a peer connection that negotiates on its own thread without media. Offers and answers carry an
// a=ice-ufrag line; after the local description it reports one host candidate with that ufrag, and
// once both descriptions are set it reports CONNECTED.
package org.webrtc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Negotiation runs on one daemon worker thread, so SDP callbacks arrive off the caller's thread in
 * the order queued; once close() shuts that worker down, calls queued afterwards are dropped and
 * their observers never hear back.
 */
public class PeerConnection {
  public enum SdpSemantics { UNIFIED_PLAN }
  public enum IceTransportsType { RELAY, ALL }
  public enum PeerConnectionState { CONNECTED, DISCONNECTED, FAILED, CLOSED }
  // The stand-in never reports these; they exist only as observer parameter types.
  public enum SignalingState {}
  public enum IceConnectionState {}
  public enum IceGatheringState {}

  public static class IceServer {
    public final String url;
    public final String username;
    public final String password;

    IceServer(String url, String username, String password) {
      this.url = url; this.username = username; this.password = password;
    }

    public static Builder builder(String url) { return new Builder(url); }

    public static class Builder {
      private final String url;
      private String username = "";
      private String password = "";

      Builder(String url) { this.url = url; }
      public Builder setUsername(String value) { username = value; return this; }
      public Builder setPassword(String value) { password = value; return this; }
      public IceServer createIceServer() { return new IceServer(url, username, password); }
    }
  }

  public static class RTCConfiguration {
    public final List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState state);
    void onIceConnectionChange(IceConnectionState state);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState state);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel channel);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    void onTrack(RtpTransceiver transceiver);
    void onConnectionChange(PeerConnectionState state);
  }

  private final Observer observer;
  private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "webrtc-stand-in");
    thread.setDaemon(true);
    return thread;
  });
  private final StringBuilder media = new StringBuilder();
  private String ufrag = token();
  private volatile SessionDescription local;
  private volatile SessionDescription remote;
  private volatile PeerConnectionState state;

  PeerConnection(Observer observer) { this.observer = observer; }

  private static String token() { return UUID.randomUUID().toString().replace("-", "").substring(0, 8); }

  private void later(Runnable action) {
    try { worker.execute(action); } catch (RejectedExecutionException closed) {}
  }

  private boolean closed() { return state == PeerConnectionState.CLOSED; }

  /**
   * Unlike the library, which returns the RtpSender it creates, this returns nothing and only
   * appends an m= section whose mid is its position.
   */
  public void addTrack(MediaStreamTrack track, List<String> streamIds) {
    int index = media.length() == 0 ? 0 : media.toString().split("m=", -1).length - 1;
    media.append("m=").append(track instanceof VideoTrack ? "video 9 UDP/TLS/RTP/SAVPF 96" : "audio 9 UDP/TLS/RTP/SAVPF 111")
        .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(index).append("\r\na=sendrecv\r\n");
  }

  private SessionDescription describe(SessionDescription.Type type) {
    String body = media.toString().replace("a=sendrecv\r\n",
        "a=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + token() + token() + token()
            + "\r\na=setup:" + (type == SessionDescription.Type.OFFER ? "actpass" : "active") + "\r\na=sendrecv\r\n");
    return new SessionDescription(type, "v=0\r\no=- " + Math.abs(ufrag.hashCode()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + body);
  }

  public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
    later(() -> {
      if (closed()) { sdp.onCreateFailure("closed"); return; }
      for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
        if ("IceRestart".equals(pair.getKey()) && "true".equals(pair.getValue())) ufrag = token();
      }
      sdp.onCreateSuccess(describe(SessionDescription.Type.OFFER));
    });
  }

  public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
    later(() -> {
      if (closed() || remote == null || remote.type != SessionDescription.Type.OFFER) { sdp.onCreateFailure("no remote offer"); return; }
      sdp.onCreateSuccess(describe(SessionDescription.Type.ANSWER));
    });
  }

  public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
    later(() -> {
      if (closed()) { sdp.onSetFailure("closed"); return; }
      local = description;
      sdp.onSetSuccess();
      observer.onIceCandidate(new IceCandidate("0", 0,
          "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + (ufrag.hashCode() & 0x3fff)) + " typ host ufrag " + ufrag));
      connectWhenReady();
    });
  }

  public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
    later(() -> {
      if (closed() || description.description == null || !description.description.contains("a=ice-ufrag:")) {
        sdp.onSetFailure("invalid description");
        return;
      }
      remote = description;
      sdp.onSetSuccess();
      connectWhenReady();
    });
  }

  private void connectWhenReady() {
    if (local != null && remote != null && state != PeerConnectionState.CONNECTED) {
      state = PeerConnectionState.CONNECTED;
      observer.onConnectionChange(state);
    }
  }

  public SessionDescription getLocalDescription() { return local; }

  /**
   * The library passes the candidate to its ICE agent; here true only means the connection is
   * open, a remote description exists and the line parses, and nothing is stored.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    return !closed() && remote != null && candidate.sdp != null
        && candidate.sdp.matches("candidate:\\S+ \\d+ (udp|tcp) \\d+ \\S+ \\d+ typ \\w+.*");
  }

  /**
   * The library's report has entries per transport, candidate and stream; this one has a single
   * peer-connection entry with members invented here.
   */
  public void getStats(RTCStatsCollectorCallback callback) {
    later(() -> {
      Map<String, Object> members = new LinkedHashMap<>();
      members.put("state", state == null ? "new" : state.name().toLowerCase());
      members.put("localDescription", local == null ? "" : local.type.name().toLowerCase());
      members.put("remoteDescription", remote == null ? "" : remote.type.name().toLowerCase());
      Map<String, RTCStats> stats = new LinkedHashMap<>();
      stats.put("PC", new RTCStats("PC", "peer-connection", members));
      callback.onStatsDelivered(new RTCStatsReport(System.currentTimeMillis() * 1000, stats));
    });
  }

  public void close() {
    if (closed()) return;
    state = PeerConnectionState.CLOSED;
    later(() -> observer.onConnectionChange(PeerConnectionState.CLOSED));
    worker.shutdown();
  }

  public void dispose() { close(); }
}
