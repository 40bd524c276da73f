// Stand-in for the chat server: placeholder, filled in by its own change.
package stubserver;

final class WalletRoutes implements StubServer.Module {
  private final StubServer stub;
  WalletRoutes(StubServer stub) { this.stub = stub; }
  @Override public boolean handle(StubServer.Call call) { return false; }
}
