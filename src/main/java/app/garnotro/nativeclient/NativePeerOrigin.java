/*
 * Shows a small tappable label in a direct conversation with the peer's last login IP, city and
 * time, but only for staff users whose capabilities allow it. attach creates the label and starts
 * a forced load. refresh then fetches the peer-origin endpoint and writes the formatted result on
 * the UI thread. A response is dropped unless live still holds, which ties the label to the
 * session epoch, user id, activity and conversation that existed when it was created.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Renders staff-only direct-message peer origin metadata.
 */
final class NativePeerOrigin {
    private final Activity activity;
    private final NativeApiClient api;
    private final TextView label;
    private final String conversation;
    /**
     * Reports whether this conversation is still the one on screen; checked on every refresh and
     * every response.
     */
    private final BooleanSupplier current;
    private final long epoch;
    private final String owner;
    /**
     * busy blocks overlapping requests; denied, once set, stops all further requests; lastRead is
     * the elapsed-realtime stamp used for throttling.
     */
    private boolean busy;
    private boolean closed;
    private boolean denied;
    private long lastRead;

    static NativePeerOrigin attach(Activity activity, NativeApiClient api, NativeUi ui,
                                   JSONObject conversation, BooleanSupplier current) {
        JSONObject user = api.user();
        JSONObject capabilities = user == null ? null : user.optJSONObject("staffCapabilities");
        // Returns null and adds no view for non-direct conversations or for users lacking the
        // peerOrigin capability.
        if (conversation == null || !"direct".equals(conversation.optString("type"))
                || capabilities == null || !capabilities.optBoolean("peerOrigin")) return null;
        TextView label = ui.text("正在读取对方登录信息…", 11);
        label.setContentDescription("对方登录信息，仅管理员可见");
        label.setPadding(ui.dp(12), ui.dp(5), ui.dp(12), ui.dp(5));
        label.setTextColor(0xFF52675D);
        label.setBackgroundColor(0xFFEEF6F0);
        ui.content.addView(label);
        NativePeerOrigin origin = new NativePeerOrigin(activity, api, label, conversation.optString("id"), current);
        // A tap always forces a reload, bypassing the 15-second throttle.
        label.setOnClickListener(unused -> origin.refresh(true));
        origin.refresh(true);
        return origin;
    }

    private NativePeerOrigin(Activity activity, NativeApiClient api, TextView label,
                             String conversation, BooleanSupplier current) {
        this.activity = activity;
        this.api = api;
        this.label = label;
        this.conversation = conversation;
        this.current = current;
        epoch = api.epoch();
        owner = api.user().optString("id");
    }

    private boolean live() {
        JSONObject user = api.user();
        // A changed epoch or user id, a finished activity, a false current check or a detached
        // label all cause replies still in flight to be ignored.
        return !closed && !activity.isFinishing() && current.getAsBoolean()
                && api.epoch() == epoch && user != null && owner.equals(user.optString("id"))
                && label.getParent() != null;
    }

    void refresh(boolean force) {
        // Without force, a call within 15 seconds of the last request start is ignored; e.g.
        // lastRead at 100000 ms and now 110000 ms gives 10000 < 15000, so nothing is sent.
        if (!live() || busy || denied || (!force && SystemClock.elapsedRealtime() - lastRead < 15_000)) return;
        busy = true;
        lastRead = SystemClock.elapsedRealtime();
        label.setText("正在读取对方登录信息…");
        api.get("/api/conversations/" + NativeMainActivity.enc(conversation) + "/peer-origin", epoch)
                .whenComplete((result, error) -> activity.runOnUiThread(() -> {
                    // busy is cleared before the liveness check so that a later refresh can run
                    // even when this reply is discarded.
                    busy = false;
                    if (!live()) return;
                    if (error != null) {
                        Throwable cause = NativeMainActivity.cause(error);
                        // A 401, 403 or 404 hides the label and sets denied for the rest of this
                        // object's life; any other error shows a tap-to-retry message.
                        if (cause instanceof NativeApiClient.ApiException
                                && (((NativeApiClient.ApiException) cause).status == 401
                                || ((NativeApiClient.ApiException) cause).status == 403
                                || ((NativeApiClient.ApiException) cause).status == 404)) {
                            denied = true;
                            label.setText("");
                            label.setVisibility(View.GONE);
                            return;
                        }
                        label.setText("对方登录信息暂不可用，点此重试");
                    } else {
                        label.setText(format(result));
                    }
                }));
    }

    static String format(JSONObject peer) {
        JSONObject location = peer.optJSONObject("location");
        String city = peer.optString("city");
        // A missing city, or the text "null", falls back to a message chosen by location.status;
        // e.g. status "stale" gives "城市信息待更新", and no location gives "未知".
        if (city.isEmpty() || city.equals("null")) {
            String status = location == null ? "" : location.optString("status");
            city = status.equals("not-public") ? "局域网" : status.equals("stale") ? "城市信息待更新"
                    : status.equals("unavailable") ? "城市暂不可用" : "未知";
        }
        String ip = peer.optString("ip");
        if (ip.isEmpty() || ip.equals("null")) ip = "未知";
        // An observedAt of zero, or a missing one, prints "暂无记录" instead of a date.
        long observed = peer.optLong("observedAt");
        return "IP：" + ip + " · 城市：" + city + "\n最近登录："
                + (observed > 0 ? NativeDates.format(observed) : "暂无记录");
    }

    void close() {
        // Setting closed makes any reply still in flight fail live and be dropped.
        closed = true;
        label.setText("");
        label.setVisibility(View.GONE);
        label.setOnClickListener(null);
    }
}
