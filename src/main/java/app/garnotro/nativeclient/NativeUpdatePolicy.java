package app.garnotro.nativeclient;

final class NativeUpdatePolicy {
  static long acceptFloor(long latest, long configured, long installed) {
    // Requires latest <= configured <= installed, with installed positive; the configured value
    // becomes the floor.
    if (latest < 0 || configured < latest || configured < 0 || installed <= 0 || configured > installed) {
      throw new IllegalArgumentException("minimum version policy");
    }
    return configured;
  }

  static boolean required(long latest, long floor) {
    if (latest < 0 || floor < 1) throw new IllegalArgumentException("version state");
    return latest > floor;
  }

  static String publicVersion(String appVersion) {
    // Keeps only the text before the first hyphen, e.g. "2.3.1-beta" gives "2.3.1".
    return appVersion.split("-", 2)[0];
  }

  static boolean installable(long packageCode, long installed, long floor) {
    return packageCode > installed && packageCode >= floor;
  }
}
