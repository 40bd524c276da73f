/*
 * Hands out generation tokens from begin; accepts passes only while the token is still the latest
 * and current equals target, and close stops any further begin.
 */
package app.garnotro.nativeclient;

final class NativeUiState {
  private long generation;
  private boolean closed;

  long begin() {
    if (closed) throw new IllegalStateException("closed");
    return ++generation;
  }

  long current() {
    return generation;
  }

  boolean accepts(long token, long current, long target) {
    return !closed && token == generation && current == target;
  }

  void close() {
    closed = true;
    // Advancing here makes every token issued before close fail accepts.
    generation++;
  }

  // 64-bit FNV-1a hash over the UTF-16 code units.
  static long stableId(String value) {
    long result = 0xcbf29ce484222325L;
    for (int i = 0; i < value.length(); i++) result = (result ^ value.charAt(i)) * 0x100000001b3L;
    return result;
  }
}
