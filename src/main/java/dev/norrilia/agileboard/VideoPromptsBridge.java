/*
 * Methods the board page calls on window.VideoPrompts; only those marked @JavascriptInterface are
 * visible to it. state() reports VideoPromptsState along with whether the app may draw overlays.
 * send() uploads under the session cookie the WebView holds for the board's origin. record() asks
 * for screen capture, whose answer MainActivity receives.
 */
package dev.norrilia.agileboard;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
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

    /** Sends the take with the WebView's board session. */
    @JavascriptInterface
    public void send(String note) {
        String origin = VideoPromptsState.origin;
        VideoPromptsUpload.start(origin, CookieManager.getInstance().getCookie(origin), note);
    }

    /** Asks for screen capture; a grant starts the recorder. */
    @JavascriptInterface
    public void record() {
        Intent capture =
                activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // The WebView calls these methods on its own background thread, so the activity is started
        // on the UI thread.
        activity.runOnUiThread(
                () -> activity.startActivityForResult(capture, MainActivity.SCREEN_CAPTURE));
    }

    @JavascriptInterface
    public void stop() {
        activity.stopService(new Intent(activity, VideoPromptsRecorder.class));
    }
}
