/*
 * Hashes an origin into a per-origin SQLite file name. It accepts a URL only when it points at the
 * expected host over HTTPS with no user info, query, fragment or port other than 443. apk adds an
 * exact path check for the update package.
 */
package app.garnotro.nativeclient;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Strict origin checks and per-origin database names. */
final class NativeOriginPolicy {
    static String databaseName(String prefix, String origin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(origin.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
            // 24 hex digits keep the first 12 of the 32 digest bytes; e.g. prefix
            // "native-business-operations" yields that prefix, a dash, 24 hex digits and
            // ".sqlite".
            return prefix + "-" + hex.substring(0, 24) + ".sqlite";
        } catch (NoSuchAlgorithmException ex) { throw new AssertionError(ex); }
    }

    static boolean same(String value, String origin) {
        try {
            URI candidate = new URI(value), expected = new URI(origin);
            // Only the expected URI's host is compared, and any parse error yields false.
            return "https".equals(candidate.getScheme()) && candidate.getUserInfo() == null
                    && candidate.getHost() != null && candidate.getHost().equalsIgnoreCase(expected.getHost())
                    && (candidate.getPort() == -1 || candidate.getPort() == 443)
                    && candidate.getFragment() == null && candidate.getRawQuery() == null;
        } catch (Exception ex) { return false; }
    }

    static boolean apk(String value) {
        try {
            URI uri = new URI(value);
            return same(value, "https://updates.example/android/wechat/update.json")
                    && uri.getRawPath().equals("/android/wechat/app.apk");
        } catch (Exception ex) { return false; }
    }
}
