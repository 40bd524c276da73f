/*
 * Builds one frame for an activity and sets it as its content: a header with back button and
 * title, a status line hidden while empty, and a content column that takes the remaining height. A
 * page is made by calling page to clear the content and set title and back action, then adding
 * views from the helper methods to content or to a column from scroll. interfaceBackground swaps
 * the root background for a drawable and gives header, status line and existing scroll columns a
 * translucent panel, and the painted flag makes later scroll columns match. json and array are
 * JSON helpers that touch no views.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the native pages: a frame of title, back, status line and content over the interface background. */
final class NativeUi {
  /**
   * ARGB colors: BASE is an opaque light grey, PANEL is white at alpha 0xe6 (about 90%).
   */
  private static final int BASE = 0xfff6f6f6, PANEL = 0xe6ffffff;
  /**
   * Chooses the primary button color: green for this variant, blue otherwise.
   */
  final boolean wx = "wechat".equals(BuildConfig.CLIENT_VARIANT);
  final LinearLayout content;
  private final Activity activity;
  private final FrameLayout root;
  private final LinearLayout header;
  private final TextView title, statusLine;
  private final Button back;
  private boolean painted;

  NativeUi(Activity activity) {
    this.activity = activity;
    root = new FrameLayout(activity); root.setBackground(new ColorDrawable(BASE));
    // In the layout params here, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
    LinearLayout frame = column(); root.addView(frame, new FrameLayout.LayoutParams(-1, -1));
    header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(8), dp(4), dp(8), dp(4));
    back = button("返回", null); header.addView(back);
    // Width 0 with weight 1 lets the title fill whatever width the back button leaves.
    title = text("", 18); title.setPadding(dp(8), 0, dp(8), 0); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    frame.addView(header, new LinearLayout.LayoutParams(-1, -2));
    statusLine = text("", 13); statusLine.setPadding(dp(14), dp(4), dp(14), dp(4)); statusLine.setVisibility(View.GONE);
    frame.addView(statusLine, new LinearLayout.LayoutParams(-1, -2));
    // Height 0 with weight 1 gives content all the height left under header and status line.
    content = column(); frame.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    activity.setContentView(root);
  }

  /** Clears the content for a new page; back is hidden when null. */
  void page(String text, Runnable onBack) {
    // Clearing the status here keeps a message from the previous page from showing on the new one.
    content.removeAllViews(); status("");
    title.setText(text);
    back.setVisibility(onBack == null ? View.GONE : View.VISIBLE);
    // The listener is dropped when onBack is null, so the hidden button keeps no earlier page's
    // action.
    back.setOnClickListener(onBack == null ? null : view -> onBack.run());
  }

  void status(String text) {
    statusLine.setText(text == null ? "" : text);
    // GONE rather than INVISIBLE, so an empty status line takes no height.
    statusLine.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Converts dp to pixels with rounding; for example 8 dp at density 2.75 is 22 px.
   */
  int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

  LinearLayout column() { LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL); return column; }

  TextView text(String text, int sp) {
    TextView view = new TextView(activity); view.setText(text); view.setTextSize(sp); view.setTextColor(0xff1f2329);
    view.setPadding(dp(4), dp(4), dp(4), dp(4)); return view;
  }

  NativeActionFeedback.ActionButton button(String label, Runnable click) {
    NativeActionFeedback.ActionButton button = new NativeActionFeedback.ActionButton(activity);
    button.setText(label); button.setAllCaps(false);
    // An icon is added only for labels NativeIcons supports, tinted with the button's text color
    // at this point.
    if (NativeIcons.supports(label))
      button.setCompoundDrawablesRelativeWithIntrinsicBounds(NativeIcons.of(activity, label, button.getCurrentTextColor()), null, null, null);
    if (click != null) button.setOnClickListener(view -> click.run());
    return button;
  }

  void primary(Button button) {
    button.setBackgroundColor(wx ? 0xff07c160 : 0xff1677ff); button.setTextColor(Color.WHITE);
  }

  EditText input(LinearLayout root, String label, boolean password, int maxLength) {
    EditText input = new EditText(activity); input.setHint(label); input.setContentDescription(label);
    input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
    // A maxLength of 0 or less sets no length limit.
    if (maxLength > 0) input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    root.addView(input, new LinearLayout.LayoutParams(-1, -2)); return input;
  }

  /** Adds a scrolling column to the content and returns the column. */
  LinearLayout scroll() {
    ScrollView scroll = new ScrollView(activity); LinearLayout column = column();
    // The column takes its color from painted when it is created; interfaceBackground recolors
    // columns that already exist.
    column.setPadding(dp(12), dp(8), dp(12), dp(12)); column.setBackgroundColor(painted ? PANEL : Color.TRANSPARENT);
    scroll.addView(column, new ScrollView.LayoutParams(-1, -2));
    content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); return column;
  }

  LinearLayout row(LinearLayout root, String label, String value, Runnable click) {
    LinearLayout row = new LinearLayout(activity); row.setPadding(0, dp(6), 0, dp(6));
    row.addView(text(label, 14), new LinearLayout.LayoutParams(0, -2, 1));
    // Label and value share the row width 1:2 by weight, with the value aligned to the end.
    TextView right = text(value, 14); right.setGravity(Gravity.END); row.addView(right, new LinearLayout.LayoutParams(0, -2, 2));
    if (click != null) row.setOnClickListener(view -> click.run());
    root.addView(row, new LinearLayout.LayoutParams(-1, -2)); return row;
  }

  /** Paints the drawable under the whole interface; while it shows, the bars and panels keep a light base. */
  void interfaceBackground(Drawable drawable, boolean has) {
    // Painted only when has is true and a drawable is given; otherwise the plain base color comes
    // back.
    painted = has && drawable != null;
    root.setBackground(painted ? drawable : new ColorDrawable(BASE));
    int panel = painted ? PANEL : Color.TRANSPARENT;
    header.setBackgroundColor(panel); statusLine.setBackgroundColor(panel);
    for (int i = 0; i < content.getChildCount(); i++) {
      View child = content.getChildAt(i);
      // Only the first child of each ScrollView directly under content is recolored, which is the
      // column scroll() placed there.
      if (child instanceof ScrollView && ((ScrollView) child).getChildCount() > 0) ((ScrollView) child).getChildAt(0).setBackgroundColor(panel);
    }
  }

  static JSONObject json(Object... keyValues) {
    JSONObject value = new JSONObject();
    // Arguments are read as key, value pairs: a trailing key without a value is ignored, a
    // non-String key throws ClassCastException, and a JSONException becomes
    // IllegalArgumentException.
    try { for (int i = 0; i + 1 < keyValues.length; i += 2) value.put((String) keyValues[i], keyValues[i + 1]); }
    catch (JSONException error) { throw new IllegalArgumentException(error); }
    return value;
  }

  static JSONArray array(JSONObject value, String key) {
    JSONArray array = value == null ? null : value.optJSONArray(key);
    // optJSONArray gives null for a missing key or a non-array value, so those cases and a null
    // object all yield a new empty array.
    return array == null ? new JSONArray() : array;
  }
}
