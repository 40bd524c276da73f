/*
 * Ties cancelling a JSON request future to state shared with whoever runs the request: an aborted
 * flag and a slot holding the current connection.
 */
package app.garnotro.nativeclient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Future whose cancellation marks the call aborted and disconnects the active connection. */
final class AbortableJsonFuture extends CompletableFuture<JSONObject> {
  final NativeApiClient client; final AtomicBoolean aborted;
  final AtomicReference<HttpsURLConnection> active;
  AbortableJsonFuture(NativeApiClient client, AtomicBoolean aborted,
      AtomicReference<HttpsURLConnection> active) {
    this.client = client; this.aborted = aborted; this.active = active;
  }
  @Override public boolean cancel(boolean mayInterrupt) {
    // The flag is set before the disconnect. If no connection is in the slot yet, only the flag is
    // set.
    aborted.set(true); var connection = active.get(); if (connection != null) connection.disconnect();
    return super.cancel(mayInterrupt);
  }
}
