/*
 * Hosts a WebView fixed on one origin. Each launch or new intent runs open(), which waits for the
 * remembered cookie, installs it, reads the session user id as the owner, then loads either a
 * notification's message route or the "page" extra. Web media permission requests go to a
 * NativeWebMediaPermission helper. Its Host callbacks report the resumed flag, check the request
 * origin, request missing runtime permissions, and grant only resources whose permission is held.
 * The lifecycle methods feed that helper resume, result and invalidate. Downloads go to
 * DownloadManager with the WebView's cookies attached.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The full web UI at the chat origin, for what has no native page. It gets the remembered session
 * cookie before loading, opens the route of a tapped message notification or the page named by
 * the "page" extra, arbitrates web media permission prompts and names downloads.
 */
public final class NativeFullUIActivity extends Activity {
  static final String ORIGIN = "https://chat.example";
  /**
   * Separate request codes keep the notification prompt apart from the media prompt; only
   * MEDIA_PERMISSION results are acted on.
   */
  private static final int NOTIFICATION_PERMISSION = 7431;
  private static final int MEDIA_PERMISSION = 7432;
  WebView web;
  private NativeLegacyState legacy;
  private NativeMessageNotifications notifications;
  private NativeWebMediaPermission<PermissionRequest> media;
  /**
   * Both flags are read by the media host callbacks, and destroyed also by the cookie callback, to
   * decide whether a request or a page load is still wanted.
   */
  private boolean resumed;
  private boolean destroyed;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient());
    media = new NativeWebMediaPermission<>(new NativeWebMediaPermission.Host<PermissionRequest>() {
      @Override public boolean foreground() { return resumed; }
      @Override public boolean current(PermissionRequest request) {
        return !destroyed && request.getOrigin() != null && ORIGIN.equals(origin(request.getOrigin()));
      }
      @Override public boolean needsPrompt(PermissionRequest request) { return !missing(request).isEmpty(); }
      @Override public void prompt(PermissionRequest request) {
        // Asks only for permissions not yet held, each once; the reply returns through
        // onRequestPermissionsResult under MEDIA_PERMISSION.
        requestPermissions(missing(request).toArray(new String[0]), MEDIA_PERMISSION);
      }
      // Only the resources whose runtime permission is held are granted.
      @Override public void answer(PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
          String permission = permission(resource);
          if (permission != null && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
        }
        // For example, a request for audio and video with only CAMERA held grants just the video
        // resource. An empty list denies the request instead of granting nothing.
        if (granted.isEmpty()) request.deny(); else request.grant(granted.toArray(new String[0]));
      }
      @Override public void deny(PermissionRequest request) { request.deny(); }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) { media.offer(request); }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) { media.cancelled(request); }
    });
    web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      // The URLUtil guess from the URL and MIME type is passed to NativeDownloadName.resolve along
      // with the Content-Disposition header.
      String name = NativeDownloadName.resolve(contentDisposition, URLUtil.guessFileName(url, null, mimeType));
      try {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimeType)
            .addRequestHeader("User-Agent", userAgent)
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        // DownloadManager fetches outside the WebView, so the WebView's cookies for that URL are
        // copied onto the request.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) request.addRequestHeader("Cookie", cookie);
        getSystemService(DownloadManager.class).enqueue(request);
      } catch (RuntimeException error) {
        // DownloadManager.Request rejects non-HTTP URLs, and the public directory call throws when
        // the folder cannot be made; both surface here as a short toast instead of a crash.
        Toast.makeText(this, "无法下载此文件", Toast.LENGTH_SHORT).show();
      }
    });
    setContentView(web);
    legacy = new NativeLegacyState(this);
    notifications = new NativeMessageNotifications(this);
    // The system prompt is shown only when the helper reports "default"; its result is not handled
    // in this activity.
    if ("default".equals(notifications.permission())) {
      // Recorded before asking, so the prompt is shown at most once.
      getSharedPreferences("full-ui-v1", 0).edit().putBoolean("messagePermissionAsked", true).commit();
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
    }
    open(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent() in step with the intent being opened.
    setIntent(intent);
    open(intent);
  }

  /** The cookie is set before anything loads, so the first page opens signed in. */
  private void open(Intent intent) {
    // The cookie callback may arrive off the main thread, so the work moves to the UI thread and
    // stops if the activity was destroyed meanwhile.
    legacy.readRememberedCookie(cookie -> runOnUiThread(() -> {
      if (destroyed) return;
      String owner = "";
      if (cookie != null) {
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie(ORIGIN, cookie);
        // flush persists the cookie before loadUrl runs, so the first request already carries it.
        CookieManager.getInstance().flush();
        try {
          JSONObject session = new NativeSessionStore(this, ORIGIN).session();
          JSONObject user = session == null ? null : session.optJSONObject("user");
          // owner stays empty when there is no cookie or the stored session cannot be read, and
          // the route lookup then uses that empty owner.
          if (user != null) owner = user.optString("id");
        } catch (Exception ignored) { }
      }
      String path = "/";
      if (NativeMessageNotifications.openedFromNotice(intent)) {
        // takeRoute redeems the click once and answers only for this owner and a fresh route.
        String route = notifications.takeRoute(intent, owner);
        if (!route.isEmpty()) {
          try {
            JSONObject value = new JSONObject(route);
            // For example, {"conversationId":"a b","messageId":"m1"} becomes
            // /conversations/a%20b?message=m1. A malformed route or a missing key leaves the path
            // at "/".
            path = "/conversations/" + NativeMainActivity.enc(value.getString("conversationId"))
                + "?message=" + NativeMainActivity.enc(value.getString("messageId"));
          } catch (Exception ignored) { }
        }
      } else {
        String page = intent == null ? null : intent.getStringExtra("page");
        // Only a value starting with "/" is used, and it is appended to ORIGIN, so it always names
        // a page on that origin.
        if (page != null && page.startsWith("/")) path = page;
      }
      web.loadUrl(ORIGIN + path);
    }));
  }

  private static String origin(Uri uri) {
    return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
  }

  /**
   * Only audio and video capture map to a runtime permission; any other resource gets null, so
   * missing() never asks for it and answer() never grants it.
   */
  private static String permission(String resource) {
    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
    return null;
  }

  private List<String> missing(PermissionRequest request) {
    List<String> missing = new ArrayList<>();
    for (String resource : request.getResources()) {
      String permission = permission(resource);
      // The contains check keeps a permission needed by two resources from being requested twice.
      if (permission != null && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !missing.contains(permission)) missing.add(permission);
    }
    return missing;
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    // The arrays are not needed, because answer() re-reads each grant with checkSelfPermission.
    if (requestCode == MEDIA_PERMISSION) media.result();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    web.onResume();
    // resumed is already true here, so foreground() answers true during the helper's resume call.
    media.resume();
  }

  @Override protected void onPause() {
    // From here on, foreground() reports false to the media helper.
    resumed = false;
    web.onPause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Set before invalidate, so current() already rejects every request and a pending cookie
    // callback returns without touching the WebView destroyed below.
    destroyed = true;
    media.invalidate();
    legacy.close();
    web.destroy();
    super.onDestroy();
  }
}
