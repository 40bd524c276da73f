/*
 * Static checks on numeric version codes: validating a raised minimum floor, telling whether the
 * installed code is below it, and whether an offered package code may be installed.
 */
package app.garnotro.nativeclient;

final class NativeUpdatePolicy {
  static long acceptFloor(long previousFloor, long newFloor, long offered) {
    // Requires previousFloor <= newFloor <= offered, with offered positive; the new value becomes
    // the floor.
    if (previousFloor < 0 || newFloor < previousFloor || newFloor < 0 || offered <= 0 || newFloor > offered) {
      throw new IllegalArgumentException("minimum version policy");
    }
    return newFloor;
  }

  static boolean required(long minimum, long installed) {
    if (minimum < 0 || installed < 1) throw new IllegalArgumentException("version state");
    return minimum > installed;
  }

  static String publicVersion(String appVersion) {
    // Keeps the text before the first hyphen: 1.4.2-beta becomes 1.4.2, and a string with no
    // hyphen comes back whole.
    return appVersion.split("-", 2)[0];
  }

  static boolean installable(long packageCode, long installed, long floor) {
    return packageCode > installed && packageCode >= floor;
  }
}
