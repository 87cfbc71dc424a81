/*
 * Robolectric tests that run the board stub on a port the system picks, open MainActivity on a URL
 * under it and call the bridge directly, as the page would. What reached the page is read back
 * from the WebView's last evaluated script. The tests cover loading and state pushes, a chunked
 * upload the stub joins, failing sends, and the screen-capture request, its answer and the
 * recorder start.
 */
package dev.norrilia.agileboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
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
import org.robolectric.shadows.ShadowActivity;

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
        // VideoPromptsState keeps its fields in statics, so each test starts from a reset.
        VideoPromptsState.reset();
        // Port 0 lets the system choose a free port, which is read back into origin.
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
        // Keeps the argument of the call, from after the first '(' to before the last character,
        // so onVideoPrompts({...}) gives {...}.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    /** A take, as the recorder leaves it. */
    private byte[] take(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes the same on each run.
        new Random(size).nextBytes(bytes);
        VideoPromptsState.file = File.createTempFile("take", ".mp4");
        Files.write(VideoPromptsState.file.toPath(), bytes);
        VideoPromptsState.set("recorded", null);
        return bytes;
    }

    @Test
    public void opensTheBoardAndKeepsThePageInformed() throws Exception {
        assertEquals(origin + "/team/7", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals(origin, VideoPromptsState.origin);
        assertEquals("idle", new JSONObject(page.state()).getString("phase"));

        take(1);
        File take = VideoPromptsState.file;
        assertEquals("recorded", reached().getString("phase"));
        page.reset();
        assertFalse(take.exists());
        assertEquals("idle", reached().getString("phase"));

        // Once destroyed, the activity has cleared the listener, so this change must not reach the
        // page, which still shows idle.
        controller.destroy();
        VideoPromptsState.set("failed", null);
        assertEquals("idle", reached().getString("phase"));
    }

    @Test
    public void sendUploadsTheTakeInPartsThatTheBoardJoins() throws Exception {
        Start.signIn(origin);
        // 5 << 19 is 2,621,440 bytes, which the test expects as parts of 1,048,576, 1,048,576 and
        // 524,288 bytes.
        byte[] take = take(5 << 19);
        Start.send(page, "the login bug");
        JSONObject state = reached();
        String id = VideoPromptsState.uploadedId;
        assertEquals("sent", state.getString("phase"));
        assertEquals(1, state.getDouble("progress"), 0);
        assertEquals(origin + "/sessions/" + id, state.getString("sessionUrl"));
        assertEquals(3, board.parts.size());
        for (int number = 0; number < 3; number++) {
            assertEquals(number < 2 ? 1 << 20 : 1 << 19, board.parts.get(id + "/" + number).length);
        }
        // The stub writes the joined take into java.io.tmpdir as the upload id plus .mp4.
        Path joined = Path.of(System.getProperty("java.io.tmpdir"), id + ".mp4");
        assertArrayEquals(take, Files.readAllBytes(joined));
        Files.delete(joined);
    }

    @Test
    public void sendWithoutASessionFailsAtOnce() throws Exception {
        take(10);
        // Without sign-in the stub answers 401, and the error must reach the page within 1.5
        // seconds.
        long began = System.currentTimeMillis();
        Start.send(page, "signed out");
        JSONObject state = reached();
        assertTrue(System.currentTimeMillis() - began < 1500);
        assertTrue(state.getString("error").startsWith("Could not send: signed out"));
    }

    @Test
    public void sendRefusesATakeThatIsNotThere() throws Exception {
        // With no take, send leaves the phase idle, so there is nothing to wait for.
        page.send("nothing recorded");
        assertEquals("idle", VideoPromptsState.phase);
        take(10);
        VideoPromptsState.file.delete();
        Start.send(page, "deleted");
        assertEquals("The recording is gone; record again.", reached().getString("error"));
    }

    /** The screen-capture request that the page's record() starts. */
    private ShadowActivity.IntentForResult request() {
        page.record();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The user's answer to that request; the service start that follows. */
    private Intent record(int answer, Intent grant) {
        // receiveResult hands the answer to onActivityResult as if the requested activity had
        // returned it.
        shadowOf(activity).receiveResult(request().intent, answer, grant);
        // Null when no service was started, as after a cancel.
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void recordAsksForScreenCapture() {
        ShadowActivity.IntentForResult request = request();
        // filterEquals compares action, data, type, component and categories, not extras.
        assertTrue(request.intent.filterEquals(activity.getSystemService(
                MediaProjectionManager.class).createScreenCaptureIntent()));
        assertEquals(MainActivity.SCREEN_CAPTURE, request.requestCode);
    }

    @Test
    public void onlyAGrantStartsTheRecorderWithIt() {
        assertNull(record(Activity.RESULT_CANCELED, null));
        Intent grant = new Intent("granted");
        Intent started = record(Activity.RESULT_OK, grant);
        assertEquals(VideoPromptsRecorder.class.getName(), started.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, started.getIntExtra("code", 0));
        assertEquals(grant, started.getParcelableExtra("data", Intent.class));
    }

    @Test
    public void theRecorderWithoutAProjectionFailsAndStops() {
        // Robolectric gives no usable projection for a made-up grant, so onStartCommand takes its
        // failure path.
        VideoPromptsRecorder recorder = Robolectric.buildService(VideoPromptsRecorder.class,
                record(Activity.RESULT_OK, new Intent("granted"))).create().startCommand(0, 1).get();
        assertEquals("failed", VideoPromptsState.phase);
        assertTrue(VideoPromptsState.error.startsWith("Could not record: "));
        assertTrue(shadowOf(recorder).isStoppedBySelf());
    }
}
