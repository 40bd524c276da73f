/*
 * Opens the download page in a browser app other than this one, offering a chooser built from the
 * apps that can handle the link. When none can be launched, it shows a long toast with the address
 * instead.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Opens the official download page in an external browser app. */
final class NativeExternalDownload {
  static void open(Activity activity) {
    // The catch below turns both the ActivityNotFoundException thrown when no target remains and
    // any runtime failure from startActivity into the toast.
    try {
      // The browsable category limits matches to activities that accept links opened from outside
      // their own app.
      Intent page = new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://downloads.example/download"))
          .addCategory(Intent.CATEGORY_BROWSABLE);
      List<ResolveInfo> matches = activity.getPackageManager()
          .queryIntentActivities(page, PackageManager.MATCH_DEFAULT_ONLY);
      ArrayList<Intent> browsers = new ArrayList<>();
      Set<String> packages = new HashSet<>();
      for (ResolveInfo match : matches) {
        // Skips entries without activity info, non-exported activities, this app's own activities,
        // further activities from an already listed package, and anything past sixteen targets.
        if (match.activityInfo == null || !match.activityInfo.exported
            || match.activityInfo.packageName.equals(activity.getPackageName())
            || !packages.add(match.activityInfo.packageName) || browsers.size() >= 16) continue;
        browsers.add(new Intent(page).setComponent(new ComponentName(
            match.activityInfo.packageName, match.activityInfo.name)));
      }
      // Only other exported apps are offered; with none, fall back to the manual hint.
      if (browsers.isEmpty()) throw new ActivityNotFoundException();
      // The first target becomes the chooser's main intent and the rest are passed as initial
      // intents, so every listed app appears once.
      Intent chooser = Intent.createChooser(browsers.remove(0), "用浏览器打开官方下载页");
      if (!browsers.isEmpty()) chooser.putExtra(
          Intent.EXTRA_INITIAL_INTENTS, browsers.toArray(new Intent[0]));
      activity.startActivity(chooser);
    } catch (RuntimeException exception) {
      Toast.makeText(activity, "请在浏览器打开 https://downloads.example/download。"
          + "无需卸载当前应用。", Toast.LENGTH_LONG).show();
    }
  }
}
