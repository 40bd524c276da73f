/*
 * Releases a resource according to its runtime type, with a blocking shutdown for executor
 * services. AutoCloseable is tested first, so any type that implements it is closed with close.
 * Anything unmatched, null included, throws IllegalArgumentException.
 */
package app.garnotro.nativeclient;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ResourceCloser {
    public static void close(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) { ((AutoCloseable) resource).close(); return; }
        if (resource instanceof ExecutorService) { close((ExecutorService) resource); return; }
        if (resource instanceof TypedArray) { ((TypedArray) resource).recycle(); return; }
        if (resource instanceof MediaMetadataRetriever) { ((MediaMetadataRetriever) resource).release(); return; }
        if (resource instanceof MediaDrm) { ((MediaDrm) resource).release(); return; }
        unsupported(resource);
    }

    public static void close(ExecutorService executor) {
        // The shared common pool is left running.
        if (executor == ForkJoinPool.commonPool()) { return; }
        if (executor.isTerminated()) { return; }
        executor.shutdown();
        boolean interrupted = false;
        while (true) {
            // Waits in one-day slices until the executor terminates. The first interrupt triggers
            // shutdownNow and later ones are ignored; the interrupt flag is restored once waiting
            // ends.
            try { if (executor.awaitTermination(1L, TimeUnit.DAYS)) { break; } }
            catch (InterruptedException unused) { if (!interrupted) { executor.shutdownNow(); interrupted = true; } }
        }
        if (interrupted) { Thread.currentThread().interrupt(); }
    }

    private static void unsupported(Object resource) {
        throw new IllegalArgumentException();
    }
}
