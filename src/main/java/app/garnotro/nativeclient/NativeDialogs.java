/*
 * Builds alert dialogs whose button and item clicks run only while the owning activity is not
 * finishing and the API client's epoch still matches the one read when the builder was made. It
 * also keeps a per-activity list of shown dialogs so they can be dismissed together. builder()
 * hands out the wrapping Builder, its show() records each dialog in the shared map, and closeAll()
 * drains that map for one activity. Only dialogs shown through show() are tracked.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class NativeDialogs {
  private static final int MAX_OPEN = 8;
  /**
   * Weak keys let an activity's entry be collected even if closeAll is never called, since the
   * lists hold their dialogs (which reach the activity) only weakly; the lists are created and
   * emptied only by show, its dismiss listener and closeAll.
   */
  private static final Map<Activity, List<WeakReference<AlertDialog>>> open = new WeakHashMap<>();

  static AlertDialog.Builder builder(Activity activity, NativeApiClient api) {
    return new Builder(activity, api);
  }

  static void closeAll(Activity activity) {
    // The entry is removed before dismissing, so each dialog's dismiss listener finds no list and
    // returns early; iterating a copy keeps the loop independent of those listeners.
    List<WeakReference<AlertDialog>> dialogs = open.remove(activity);
    if (dialogs == null) return;
    for (WeakReference<AlertDialog> item : new ArrayList<>(dialogs)) {
      AlertDialog dialog = item.get();
      if (dialog != null) dialog.dismiss();
    }
  }

  private static final class Builder extends AlertDialog.Builder {
    private final Activity activity;
    private final NativeApiClient api;
    /**
     * Zero when there is no client; the guard then checks only the activity.
     */
    private final long epoch;
    /** The caller's own dismiss listener, which the tracking listener set in show() runs first. */
    private DialogInterface.OnDismissListener dismissed;

    Builder(Activity activity, NativeApiClient api) {
      super(activity);
      this.activity = activity;
      this.api = api;
      this.epoch = api == null ? 0 : api.epoch();
    }

    private DialogInterface.OnClickListener guard(DialogInterface.OnClickListener listener) {
      return (dialog, which) -> {
        // A stale click, for example after the client's epoch has moved from 3 to 4, just
        // dismisses the dialog without calling the listener.
        if (!activity.isFinishing() && (api == null || api.epoch() == epoch)) {
          if (listener != null) listener.onClick(dialog, which);
        } else {
          dialog.dismiss();
        }
      };
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return super.setPositiveButton(text, guard(listener));
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return super.setNegativeButton(text, guard(listener));
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return super.setNeutralButton(text, guard(listener));
    }

    @Override
    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      return super.setItems(items, guard(listener));
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
      dismissed = listener;
      return super.setOnDismissListener(listener);
    }

    @Override
    public AlertDialog show() {
      AlertDialog dialog = super.show();
      List<WeakReference<AlertDialog>> active = open.computeIfAbsent(activity, ignored -> new ArrayList<>());
      // Caps each activity at eight tracked dialogs by dismissing the oldest before the newest is
      // added.
      AlertDialog oldest = active.size() >= MAX_OPEN ? active.get(0).get() : null;
      if (oldest != null) oldest.dismiss();
      active.add(new WeakReference<>(dialog));
      DialogInterface.OnDismissListener caller = dismissed;
      dialog.setOnDismissListener(ignored -> {
        if (caller != null) caller.onDismiss(ignored);
        List<WeakReference<AlertDialog>> dialogs = open.get(activity);
        if (dialogs == null) return;
        dialogs.removeIf(item -> item.get() == null || item.get() == dialog);
        if (dialogs.isEmpty()) open.remove(activity);
      });
      return dialog;
    }
  }
}
