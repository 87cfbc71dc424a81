package dev.norrilia.agileboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start against a running board: mvn test -Dtest=Start -Dboard=URL. */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void start() {
        String board = System.getProperty("board", "http://localhost:8080");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(board))).setup().get();
        System.out.println("loaded " + shadowOf(activity.web).getLastLoadedUrl());
        VideoPromptsBridge page =
                (VideoPromptsBridge) shadowOf(activity.web).getJavascriptInterface("VideoPrompts");
        System.out.println("state " + page.state());
    }
}
