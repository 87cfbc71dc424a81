package dev.norrilia.agileboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private VideoPromptsBridge page;

    @Before
    public void open() {
        VideoPromptsState.reset();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://board.test:8080/team/7"))).setup();
        activity = controller.get();
        page = (VideoPromptsBridge) shadowOf(activity.web).getJavascriptInterface("VideoPrompts");
    }

    /** The state that last reached the page through onVideoPrompts. */
    private JSONObject reached() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.web).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    @Test
    public void opensTheBoardAndKeepsThePageInformed() throws Exception {
        assertEquals("http://board.test:8080/team/7", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals("http://board.test:8080", VideoPromptsState.origin);
        assertEquals("idle", new JSONObject(page.state()).getString("phase"));

        VideoPromptsState.file = File.createTempFile("take", ".mp4");
        VideoPromptsState.set("failed", "broken");
        assertEquals("broken", reached().getString("error"));
        File take = VideoPromptsState.file;
        page.reset();
        assertFalse(take.exists());
        assertEquals("idle", reached().getString("phase"));

        controller.destroy();
        VideoPromptsState.set("failed", "after destroy");
        assertEquals("idle", reached().getString("phase"));
        assertNull(VideoPromptsState.listener);
    }
}
