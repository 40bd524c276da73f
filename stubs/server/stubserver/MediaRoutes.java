// Stand-in for the chat server: placeholder, filled in by its own change.
package stubserver;

final class MediaRoutes implements StubServer.Module {
  private final StubServer stub;
  MediaRoutes(StubServer stub) { this.stub = stub; }
  @Override public boolean handle(StubServer.Call call) { return false; }
}
