/*
 * Encodes a square ARGB pixel array as an unfiltered 8-bit RGBA PNG held in memory. encode builds
 * the raw scanlines and deflates them. It then writes the signature and the IHDR, IDAT and IEND
 * chunks through chunk, which frames each one with its length and CRC.
 */
package app.garnotro.nativeclient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Minimal PNG encoder for square ARGB avatar frames. */
final class NativeAvatarPng {
  static byte[] encode(int[] argb, int side) throws IOException {
    if (side < 1 || argb == null) throw new IOException("头像预览尺寸不正确");
    int rawLength;
    try {
      // Exact arithmetic turns overflow into an IOException. For example, side 2 needs 4 pixels
      // and (2*4+1)*2 = 18 raw bytes.
      if (argb.length != Math.multiplyExact(side, side)) throw new IOException("头像预览尺寸不正确");
      rawLength = Math.multiplyExact(Math.addExact(Math.multiplyExact(side, 4), 1), side);
    } catch (ArithmeticException e) {throw new IOException("头像预览尺寸超出数组表示范围", e);}
    byte[] raw = new byte[rawLength];
    // Each row begins with a filter-type byte, followed by RGBA pixels.
    int row = side * 4 + 1;
    for (int y = 0; y < side; y++) {
      for (int x = 0; x < side; x++) {
        var color = argb[y * side + x]; int offset = y * row + 1 + x * 4;
        // Shifts reorder each ARGB int into R, G, B, A bytes, so alpha moves last.
        raw[offset] = (byte) (color >>> 16); raw[offset + 1] = (byte) (color >>> 8);
        raw[offset + 2] = (byte) color; raw[offset + 3] = (byte) (color >>> 24);
      }
    }
    var compressed = new ByteArrayOutputStream();
    var deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
    try (var deflate = new DeflaterOutputStream(compressed, deflater)) {deflate.write(raw);}
    finally {deflater.end();}
    var png = new ByteArrayOutputStream();
    png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    var ihdr = new ByteArrayOutputStream();
    var data = new DataOutputStream(ihdr);
    data.writeInt(side); data.writeInt(side);
    // These are bit depth 8, colour type 6 (RGBA), then compression 0, filter 0 and no interlace.
    data.write(new byte[]{8, 6, 0, 0, 0});
    chunk(png, "IHDR", ihdr.toByteArray()); chunk(png, "IDAT", compressed.toByteArray());
    chunk(png, "IEND", new byte[0]); return png.toByteArray();
  }

  private static void chunk(OutputStream out, String type, byte[] value) throws IOException {
    var stream = new DataOutputStream(out); var name = type.getBytes(StandardCharsets.US_ASCII);
    stream.writeInt(value.length); stream.write(name); stream.write(value);
    // The CRC covers the type and the data but not the length field.
    var crc = new CRC32(); crc.update(name); crc.update(value); stream.writeInt((int) crc.getValue());
  }
  private NativeAvatarPng() {}
}
