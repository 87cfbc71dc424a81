package dev.norrilia.agileboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app against a running board, as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    /** As the WebView opening the board: sign in, keep the session cookie. */
    static void signIn(String board) throws Exception {
        // A GET of the board root signs in, and the board returns the session in Set-Cookie.
        String cookie = new URL(board + "/").openConnection().getHeaderField("Set-Cookie");
        // Stored under the board origin, where send() reads it back.
        CookieManager.getInstance().setCookie(board, cookie);
    }

    /** The page's send(note), running the main looper until the upload ends. */
    static void send(VideoPromptsBridge page, String note) throws Exception {
        page.send(note);
        // state() takes the lock that set() posts under.
        while (page.state().contains("\"phase\":\"uploading\"")) {
            // Lets each posted onVideoPrompts script run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Delivers the final state to the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        // Run by hand with -Dboard, and optionally -Dvideo and -Dnote.
        String board = System.getProperty("board");
        signIn(board);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(board))).setup().get();
        System.out.println("loaded " + shadowOf(activity.web).getLastLoadedUrl());
        VideoPromptsBridge page =
                (VideoPromptsBridge) shadowOf(activity.web).getJavascriptInterface("VideoPrompts");
        System.out.println("state " + page.state());
        String video = System.getProperty("video");
        // Without a video, only the page load and first state are checked.
        if (video == null) return;
        Runnable listener = VideoPromptsState.listener;
        // Prints every state script that reaches the page, after the original listener runs.
        VideoPromptsState.listener = () -> {
            listener.run();
            System.out.println(shadowOf(activity.web).getLastEvaluatedJavascript());
        };
        // Robolectric has no screen capture: the file stands for the recorder's take.
        VideoPromptsState.file = new File(video);
        // Set by hand, since no recorder's onDestroy measures this file.
        VideoPromptsState.bytes = VideoPromptsState.file.length();
        VideoPromptsState.set("recorded", null);
        // The note is null when -Dnote is not given.
        send(page, System.getProperty("note"));
    }
}
