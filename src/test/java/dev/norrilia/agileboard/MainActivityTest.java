package dev.norrilia.agileboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Board;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private Board board;
    private String origin;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private VideoPromptsBridge page;

    @Before
    public void open() throws Exception {
        VideoPromptsState.reset();
        board = Board.start(0);
        origin = "http://localhost:" + board.server.getAddress().getPort();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(origin + "/team/7"))).setup();
        activity = controller.get();
        page = (VideoPromptsBridge) shadowOf(activity.web).getJavascriptInterface("VideoPrompts");
    }

    @After
    public void close() {
        board.server.stop(0);
    }

    /** The state that last reached the page through onVideoPrompts. */
    private JSONObject reached() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.web).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    /** A take as the recorder leaves it. */
    private byte[] take(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        VideoPromptsState.file = File.createTempFile("take", ".mp4");
        Files.write(VideoPromptsState.file.toPath(), bytes);
        VideoPromptsState.bytes = size;
        VideoPromptsState.set("recorded", null);
        return bytes;
    }

    /** The page's send, up to the state that reaches the page when the upload ends. */
    private JSONObject send(String note) throws Exception {
        page.send(note);
        for (int wait = 0; wait < 500 && VideoPromptsState.phase.equals("uploading"); wait++) {
            Thread.sleep(20);
        }
        return reached();
    }

    @Test
    public void opensTheBoardAndKeepsThePageInformed() throws Exception {
        assertEquals(origin + "/team/7", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals(origin, VideoPromptsState.origin);
        assertEquals("idle", new JSONObject(page.state()).getString("phase"));

        File take = File.createTempFile("take", ".mp4");
        VideoPromptsState.file = take;
        VideoPromptsState.set("failed", "broken");
        assertEquals("broken", reached().getString("error"));
        page.reset();
        assertFalse(take.exists());
        assertEquals("idle", reached().getString("phase"));

        controller.destroy();
        VideoPromptsState.set("failed", "after destroy");
        assertEquals("idle", reached().getString("phase"));
        assertNull(VideoPromptsState.listener);
    }

    @Test
    public void sendUploadsTheTakeInPartsThatTheBoardJoins() throws Exception {
        Start.signIn(origin);
        byte[] take = take(5 << 19);
        JSONObject state = send("the login bug");
        String id = VideoPromptsState.uploadedId;
        assertEquals("sent", state.getString("phase"));
        assertEquals(1, state.getDouble("progress"), 0);
        assertEquals(origin + "/sessions/" + id, state.getString("sessionUrl"));
        assertEquals(3, board.parts.size());
        assertEquals(1 << 20, board.parts.get(id + "/0").length);
        assertEquals(1 << 20, board.parts.get(id + "/1").length);
        assertEquals(1 << 19, board.parts.get(id + "/2").length);
        Path joined = new File(System.getProperty("java.io.tmpdir"), id + ".mp4").toPath();
        assertArrayEquals(take, Files.readAllBytes(joined));
        Files.delete(joined);
    }

    @Test
    public void sendWithoutASessionFailsAtOnce() throws Exception {
        take(10);
        long began = System.currentTimeMillis();
        JSONObject state = send("signed out");
        assertTrue(System.currentTimeMillis() - began < 1500);
        assertEquals("failed", state.getString("phase"));
        assertEquals("Could not send: signed out of the board; open the board and sign in again",
                state.getString("error"));
    }

    @Test
    public void sendRefusesATakeThatIsNotThere() throws Exception {
        page.send("nothing recorded");
        assertEquals("idle", VideoPromptsState.phase);
        take(10);
        VideoPromptsState.file.delete();
        JSONObject state = send("deleted");
        assertEquals("failed", state.getString("phase"));
        assertEquals("The recording is gone; record again.", state.getString("error"));
    }
}
