/*
 * Opens the board in a WebView with JavaScript and DOM storage on. The URL comes from the
 * launching intent's data, or else from the board_url string. A VideoPromptsBridge is exposed to
 * the page as VideoPrompts. A listener set here pushes the bridge's state() into the page's
 * onVideoPrompts, and is cleared on destroy. The screen-capture answer that the bridge's record()
 * asks for comes back here, and on a grant it starts VideoPromptsRecorder.
 */
package dev.norrilia.agileboard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The board's web page, with the video-prompts bridge as the page's VideoPrompts. */
public final class MainActivity extends Activity {
    static final int SCREEN_CAPTURE = 1;
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri board = getIntent().getData();
        if (board == null) board = Uri.parse(getString(R.string.board_url));
        VideoPromptsState.origin = board.getScheme() + "://" + board.getAuthority();
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A plain client keeps the board's links inside the app.
        web.setWebViewClient(new WebViewClient());
        VideoPromptsBridge bridge = new VideoPromptsBridge(this);
        web.addJavascriptInterface(bridge, "VideoPrompts");
        VideoPromptsState.listener = () -> web.evaluateJavascript(
                "window.onVideoPrompts && onVideoPrompts(" + bridge.state() + ")", null);
        setContentView(web);
        web.loadUrl(board.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCREEN_CAPTURE && resultCode == RESULT_OK) {
            startForegroundService(new Intent(this, VideoPromptsRecorder.class)
                    .putExtra("code", resultCode).putExtra("data", data));
        }
    }

    @Override
    protected void onDestroy() {
        VideoPromptsState.listener = null;
        super.onDestroy();
    }
}
