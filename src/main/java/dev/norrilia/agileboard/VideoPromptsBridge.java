package dev.norrilia.agileboard;

import android.app.Activity;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

/** The board page's window.VideoPrompts. */
final class VideoPromptsBridge {
    private final Activity activity;

    VideoPromptsBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String state() {
        return VideoPromptsState.json(activity, Settings.canDrawOverlays(activity));
    }

    @JavascriptInterface
    public void reset() {
        VideoPromptsState.reset();
    }

    /** Sends the take with the board session that the WebView holds. */
    @JavascriptInterface
    public void send(String note) {
        String origin = VideoPromptsState.origin;
        VideoPromptsUpload.start(origin, CookieManager.getInstance().getCookie(origin), note);
    }
}
