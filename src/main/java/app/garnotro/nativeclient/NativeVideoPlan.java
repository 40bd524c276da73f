/*
 * Splits an attachment of size bytes into blocks of 30000 or 60000 bytes, each made of 6000-byte
 * chunks. The constructor takes the set of block ids already committed, totals their bytes and
 * exposes the uncommitted ids as an ascending list that is computed by search rather than stored.
 * Resume gathers those committed ids from pages that must arrive in order, each starting where the
 * previous one ended.
 */
package app.garnotro.nativeclient;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class NativeVideoPlan {
  static final int CHUNK = 6000;
  static final int W30K = 30000;
  static final int W60K = 60000;
  final long size;
  final int width;
  final int parts;
  final int count;
  final long committedBytes;
  final List<Integer> missing;

  static int chunkCount(long bytes) {
    if (bytes < 1) throw new IllegalArgumentException("附件不能为空");
    // Ceiling division: 6000 bytes is one chunk, 6001 is two.
    long count = (bytes - 1) / CHUNK + 1;
    if (count > Integer.MAX_VALUE) throw new IllegalArgumentException("附件分片位置超出当前 Android 整数协议范围");
    return (int) count;
  }

  static int blockCount(long size, int width) {
    // Called only to reject sizes below one.
    chunkCount(size);
    if (width != W30K && width != W60K) throw new IllegalArgumentException("附件块几何无效");
    return (int) ((size - 1) / width + 1);
  }

  NativeVideoPlan(long size, int chunk, int width, int parts, Set<Integer> recorded) {
    if (chunk != CHUNK || (width != W30K && width != W60K) || parts != width / CHUNK || recorded == null) {
      throw new IllegalArgumentException("附件传输参数无效");
    }
    this.size = size;
    this.width = width;
    this.parts = parts;
    count = blockCount(size, width);
    // A set holds no duplicates, so more entries than blocks means some id is out of range.
    if (recorded.size() > count) throw new IllegalArgumentException("附件续传记录无效");
    int[] committed = new int[recorded.size()];
    int position = 0;
    long bytes = 0;
    for (Integer value : recorded) {
      if (value == null || value < 0 || value >= count) throw new IllegalArgumentException("附件续传记录无效");
      committed[position++] = value;
      // Uses each block's real length, so a short final block adds only its own bytes.
      bytes += length(value);
    }
    Arrays.sort(committed);
    committedBytes = bytes;
    missing = Collections.unmodifiableList(new AbstractList<Integer>() {
      @Override
      public int size() {
        return count - committed.length;
      }

      // Binary search for the block whose count of uncommitted predecessors equals index.
      @Override
      public Integer get(int index) {
        if (index < 0 || index >= size()) throw new IndexOutOfBoundsException();
        int low = index;
        int high = committed.length + index;
        while (low < high) {
          int middle = low + (high - low) / 2;
          // middle + 1 - ordinal(middle) counts the missing blocks at or below middle. With five
          // blocks and {1, 3} committed, missing is [0, 2, 4], and get(1) narrows 1..3 down to 2.
          if (middle + 1L - ordinal(middle) > index) high = middle; else low = middle + 1;
        }
        return low;
      }

      // Number of committed blocks at or below position.
      private int ordinal(int position) {
        int low = 0;
        int high = committed.length;
        while (low < high) {
          int middle = low + (high - low) / 2;
          if (committed[middle] <= position) low = middle + 1; else high = middle;
        }
        return low;
      }
    });
  }

  int length(int id) {
    if (id < 0 || id >= count) throw new IllegalArgumentException("附件块位置无效");
    // Only the last block can be shorter: size 70000 with width 30000 gives block 2 a length of
    // 10000.
    return (int) Math.min(width, size - (long) id * width);
  }

  int part(int id) {
    length(id);
    // Index of the block's first chunk; multiplyExact throws instead of wrapping.
    return Math.multiplyExact(id, parts);
  }

  static final class Resume {
    final int count;
    final Set<Integer> saved = new HashSet<>();
    int from;
    boolean finished;

    Resume(long size, int width) {
      count = blockCount(size, width);
    }

    void accept(int total, int startId, Long lastId, List<Integer> committed) {
      if (finished || total != count || startId != from || committed == null) {
        throw new IllegalArgumentException("附件续传分页几何不一致");
      }
      // A null lastId marks the final page, which runs to the last block; a non-null one must stop
      // before that block.
      long last = lastId == null ? count - 1L : lastId;
      if (last < from || last >= count || (lastId != null && last >= count - 1L)
          || committed.size() > last - from + 1) throw new IllegalArgumentException("附件续传分页位置无效");
      for (Integer value : committed) {
        if (value == null || value < from || value > last || !saved.add(value)) {
          throw new IllegalArgumentException("附件续传记录无效");
        }
      }
      finished = lastId == null;
      // The next page must start just after this one.
      from = (int) last + 1;
    }
  }
}
