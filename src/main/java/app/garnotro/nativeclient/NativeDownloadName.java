/*
 * Parses the parameters of a Content-Disposition value into a filename, decoding the extended
 * charset'language'percent form and rejecting malformed or unsafe names. If neither form yields a
 * name, it uses a caller-supplied name and finally "download". resolve scans parameters one at a
 * time and sends filename* values through decode. It passes every candidate through safe and
 * collects them in two Choice slots, where a conflict voids that form.
 */
package app.garnotro.nativeclient;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Resolves a download filename from a Content-Disposition header.  A valid extended
 * {@code filename*} form is preferred over the plain {@code filename} form; conflicting
 * duplicates of either form are ignored.
 */
public final class NativeDownloadName {
  private NativeDownloadName() {}

  public static String resolve(String disposition, String fallback) {
    Choice encoded = new Choice();
    Choice ascii = new Choice();
    if (disposition != null) {
      // Scanning starts after the first semicolon, so the disposition type itself is never read as
      // a parameter.
      int index = disposition.indexOf(';');
      int length = disposition.length();
      while (index >= 0 && index < length) {
        index++;
        while (index < length && Character.isWhitespace(disposition.charAt(index))) index++;
        int equals = index;
        while (equals < length
            && disposition.charAt(equals) != '='
            && disposition.charAt(equals) != ';') equals++;
        // A trailing segment with no equals sign ends the scan; a middle segment without one is
        // skipped at the next step.
        if (equals == length) break;
        if (disposition.charAt(equals) == ';') {
          index = equals;
          continue;
        }
        String name = disposition.substring(index, equals).trim();
        int value = equals + 1;
        while (value < length && Character.isWhitespace(disposition.charAt(value))) value++;
        String parameter = null;
        boolean valid = true;
        if (value < length && disposition.charAt(value) == '"') {
          StringBuilder quoted = new StringBuilder();
          value++;
          // A quoted value stays invalid unless its closing quote is found before the end of the
          // header.
          valid = false;
          while (value < length) {
            char character = disposition.charAt(value++);
            if (character == '"') {
              valid = true;
              break;
            }
            // A backslash escapes only a quote or another backslash; before any other character it
            // is kept as written.
            if (character == '\\' && value < length
                && (disposition.charAt(value) == '"' || disposition.charAt(value) == '\\'))
              character = disposition.charAt(value++);
            quoted.append(character);
          }
          parameter = quoted.toString();
          while (value < length && Character.isWhitespace(disposition.charAt(value))) value++;
          // Text between the closing quote and the next semicolon, as in filename="a"b, marks the
          // value invalid and is skipped.
          if (value < length && disposition.charAt(value) != ';') {
            valid = false;
            while (value < length && disposition.charAt(value) != ';') value++;
          }
        } else {
          int start = value;
          while (value < length && disposition.charAt(value) != ';') value++;
          parameter = disposition.substring(start, value).trim();
        }
        // An invalid value is still added as null so that it counts as a conflicting duplicate for
        // its form.
        if ("filename*".equalsIgnoreCase(name)) encoded.add(valid ? safe(decode(parameter)) : null);
        else if ("filename".equalsIgnoreCase(name)) ascii.add(valid ? safe(parameter) : null);
        if (value == length) break;
        index = value;
      }
    }
    // Example: filename="a.txt"; filename*=UTF-8''a%20b.txt yields "a b.txt"; if filename*
    // appeared twice with different values, that form is void and "a.txt" wins.
    String value = encoded.get();
    if (value == null) value = ascii.get();
    if (value == null) value = safe(fallback);
    return value == null ? "download" : value;
  }

  private static String decode(String value) {
    int first = value.indexOf('\''), second = first < 0 ? -1 : value.indexOf('\'', first + 1);
    // The charset before the first apostrophe must be non-empty; the language tag between the
    // apostrophes may be empty but may hold only letters, digits and hyphens.
    if (first <= 0 || second < 0) return null;
    if (!value.substring(first + 1, second).chars().allMatch(character ->
        character >= 'A' && character <= 'Z' || character >= 'a' && character <= 'z'
            || character >= '0' && character <= '9' || character == '-')) return null;
    String charset = value.substring(0, first);
    if (!"UTF-8".equalsIgnoreCase(charset) && !"ISO-8859-1".equalsIgnoreCase(charset)) return null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int index = second + 1, length = value.length(); index < length; index++) {
      char character = value.charAt(index);
      if (character == '%') {
        // A percent sign needs two more characters; index then moves onto the second hex digit and
        // the loop steps past it.
        if (index + 2 >= length) return null;
        int high = hex(value.charAt(index + 1));
        int low = hex(value.charAt(index += 2));
        if (high < 0 || low < 0) return null;
        bytes.write((high << 4) | low);
      } else if (character >= 'A' && character <= 'Z'
          || character >= 'a' && character <= 'z'
          || character >= '0' && character <= '9'
          || "!#$&+-.^_`|~".indexOf(character) >= 0) bytes.write(character);
      else return null;
    }
    try {
      // Malformed or unmappable bytes are reported rather than replaced, so such a name yields
      // null instead of one containing replacement characters.
      return ("UTF-8".equalsIgnoreCase(charset)
              ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1).newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
    } catch (CharacterCodingException exception) { return null; }
  }

  private static String safe(String value) {
    if (value == null) return null;
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      // Control characters and unpaired surrogates reject the whole name rather than being
      // stripped.
      if (Character.isISOControl(character)) return null;
      if (Character.isHighSurrogate(character)) {
        if (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) return null;
      } else if (Character.isLowSurrogate(character)) return null;
    }
    int slash = value.lastIndexOf('/'), backslash = value.lastIndexOf('\\');
    // Only the part after the last slash or backslash is kept, so "dir\sub/name.txt" becomes
    // "name.txt"; an empty, "." or ".." remainder is rejected.
    value = value.substring(Math.max(slash, backslash) + 1).trim();
    return value.isEmpty() || ".".equals(value) || "..".equals(value) ? null : value;
  }

  private static int hex(char character) {
    if (character >= '0' && character <= '9') return character - '0';
    if (character >= 'A' && character <= 'F') return 10 + character - 'A';
    if (character >= 'a' && character <= 'f') return 10 + character - 'a';
    return -1;
  }

  /**
   * Holds the first candidate seen for one parameter form; any later candidate that differs, or
   * any null, voids the form so get returns null.
   */
  private static final class Choice {
    private boolean seen;
    private String value;
    private boolean conflict;

    void add(String candidate) {
      if (!seen) { seen = true; value = candidate; return; }
      // Two nulls also conflict, since only equal non-null values are accepted as duplicates.
      if (value != null && candidate != null && value.equals(candidate)) return;
      conflict = true;
    }

    String get() { return conflict ? null : value; }
  }
}
