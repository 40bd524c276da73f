/*
 * Builds a full-screen dialog in code and hands the status line, the toggle buttons and both video
 * renderers back to the caller as fields. Each button runs the Runnable it was given, and selected
 * restyles a toggle, both here and when the caller updates it later. The video stage appears only
 * for video calls, and the camera and reconcile buttons start hidden unless the call is video.
 * incoming builds a separate prompt for a ringing call.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.webrtc.SurfaceViewRenderer;

/**
 * The in-call dialog: peer name, status line, remote video with the local preview in a corner, and
 * the call buttons. NativeCalls owns the state; this class only shows it.
 */
final class NativeCallPanel {
  final Dialog dialog;
  final TextView status;
  final SurfaceViewRenderer local, remote;
  final View reconnectButton;
  final Button mute, speaker, camera;
  private final Activity activity;

  NativeCallPanel(Activity activity, String peerName, String kind, Runnable end, Runnable minimise,
      Runnable mute, Runnable speaker, Runnable camera, Runnable reconcile) {
    this.activity = activity;
    boolean video = "video".equals(kind);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(32, 33, 36));
    int pad = dp(16);
    root.setPadding(pad, pad, pad, pad);
    TextView name = text(peerName, 22);
    root.addView(name);
    status = text(video ? "视频通话准备中…" : "语音通话准备中…", 15);
    root.addView(status);

    FrameLayout stage = new FrameLayout(activity);
    remote = new SurfaceViewRenderer(activity);
    local = new SurfaceViewRenderer(activity);
    stage.addView(remote, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The local preview is 96 by 128 dp in the top end corner, drawn over the remote video.
    stage.addView(local, new FrameLayout.LayoutParams(dp(96), dp(128), Gravity.END | Gravity.TOP));
    stage.setVisibility(video ? View.VISIBLE : View.GONE);
    root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // For audio calls an empty weighted view takes the stage's place, so the controls stay at the
    // bottom.
    if (!video) root.addView(new View(activity), new LinearLayout.LayoutParams(0, 0, 1));

    LinearLayout controls = row();
    this.mute = button(controls, "静音", mute);
    // NativeCalls turns the speaker on at the start of a video call and off for audio.
    this.speaker = button(controls, video ? "关闭扬声器" : "开启扬声器", speaker);
    // The speaker button starts selected for a video call.
    selected(this.speaker, video, this.speaker.getText().toString());
    this.camera = button(controls, "关闭摄像头", camera);
    // The camera button is shown only for video calls.
    this.camera.setVisibility(video ? View.VISIBLE : View.GONE);
    root.addView(controls);
    LinearLayout actions = row();
    button(actions, "最小化", minimise);
    reconnectButton = button(actions, "核对连接", reconcile);
    // Hidden until the caller shows it.
    reconnectButton.setVisibility(View.GONE);
    Button hangUp = button(actions, "挂断", end);
    hangUp.setBackgroundColor(Color.rgb(217, 48, 37));
    root.addView(actions);

    dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    dialog.setContentView(root);
    // Back keeps the call and only hides the panel, as the minimise button does.
    dialog.setCancelable(true);
    dialog.setOnCancelListener(ignored -> minimise.run());
    // The panel is on screen from its creation, as NativeCallMetrics.panelVisible starts true.
    show();
  }

  private int dp(int value) {
    // Converts dp to pixels; at a density of 2.0, dp(16) gives 32.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int sp) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(Color.WHITE);
    view.setGravity(Gravity.CENTER_HORIZONTAL);
    view.setPadding(0, dp(4), 0, dp(4));
    return view;
  }

  private LinearLayout row() {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    return row;
  }

  private Button button(LinearLayout row, String label, Runnable action) {
    Button button = new Button(activity);
    button.setOnClickListener(ignored -> action.run());
    // Every button starts unselected, with its label and a matching icon.
    selected(button, false, label);
    row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return button;
  }

  /** Shows a toggle's state: the label names what a tap does next, and an on button is highlighted. */
  void selected(View button, boolean on, String label) {
    Button target = (Button) button;
    target.setSelected(on);
    target.setText(label);
    target.setContentDescription(label);
    // The colours invert when the toggle is on: dark text on a white background instead of white
    // text on a translucent one.
    int color = on ? Color.rgb(32, 33, 36) : Color.WHITE;
    target.setTextColor(color);
    target.setBackgroundColor(on ? Color.WHITE : Color.argb(60, 255, 255, 255));
    target.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
        NativeIcons.supports(label) ? NativeIcons.of(activity, label, color) : null, null, null);
  }

  void show() {
    // Does nothing for an activity that is finishing or a dialog that is already showing.
    if (!activity.isFinishing() && !dialog.isShowing()) dialog.show();
  }

  void hide() {
    // hide keeps the dialog, so show can bring it back.
    if (dialog.isShowing()) dialog.hide();
  }

  /** The incoming-call prompt; its dismiss listener runs dismissed, however the prompt goes away. */
  static AlertDialog incoming(Activity activity, String callerName, String kind, Runnable accept,
      Runnable reject, Runnable dismissed) {
    String what = "video".equals(kind) ? "视频通话" : "语音通话";
    AlertDialog prompt = new AlertDialog.Builder(activity)
        .setTitle(callerName)
        .setMessage("邀请你" + what)
        .setPositiveButton("接听", (dialog, which) -> accept.run())
        .setNegativeButton("拒绝", (dialog, which) -> reject.run())
        .setCancelable(false)
        .create();
    // A button press also dismisses the prompt, so dismissed runs after accept or reject as well.
    prompt.setOnDismissListener(ignored -> dismissed.run());
    // The buttons exist only once the prompt is shown, so their icons are set in the show
    // listener, tinted with each button's current text colour.
    prompt.setOnShowListener(ignored -> {
      Button answer = prompt.getButton(AlertDialog.BUTTON_POSITIVE);
      answer.setCompoundDrawablesRelativeWithIntrinsicBounds(NativeIcons.of(activity, "通话", answer.getCurrentTextColor()), null, null, null);
      Button refuse = prompt.getButton(AlertDialog.BUTTON_NEGATIVE);
      refuse.setCompoundDrawablesRelativeWithIntrinsicBounds(NativeIcons.of(activity, "挂断", refuse.getCurrentTextColor()), null, null, null);
    });
    prompt.show();
    return prompt;
  }
}
