package dev.norrilia.agileboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.json.JSONObject;

/**
 * The video-prompts recorder's state, shared between the recorder and the
 * upload. Changes are announced to a single listener on the main thread.
 */
final class VideoPromptsState {
    private VideoPromptsState() {}

    /**
     * Read by json on every call; nothing in this class changes it, so it stays true unless set
     * from outside.
     */
    static boolean pen = true;
    /**
     * Values used here are idle, recording, recorded, uploading, sent and failed; start only
     * proceeds from recorded or failed.
     */
    static String phase = "idle";
    static File file;
    static long startedAt;
    static long durationMs;
    static long bytes;
    static double progress;
    static String error;
    static String origin;
    static String uploadedId;
    static int uploadedParts;
    static String sessionUrl;
    /**
     * Only one listener is held; assigning a new one replaces the old, and null stops
     * announcements.
     */
    static Runnable listener;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Call from any thread; listeners always resume on the main thread. */
    static synchronized void set(String next, String nextError) {
        phase = next;
        error = nextError;
        changed();
    }

    /**
     * Not synchronized: the listener is read once into a local so a concurrent clear cannot null
     * it between the check and the post.
     */
    static void changed() {
        Runnable current = listener;
        if (current != null) MAIN.post(current);
    }

    /** Fresh take: drop the file and the state so the next recording starts clean. */
    static synchronized void reset() {
        // The delete result is ignored; the reference is dropped either way so the next take never
        // reuses the old file.
        if (file != null) file.delete();
        file = null;
        phase = "idle";
        durationMs = 0;
        bytes = 0;
        progress = 0;
        error = null;
        sessionUrl = null;
        // Clearing the id and part count forces the next upload to send every part again under a
        // fresh id.
        uploadedId = null;
        uploadedParts = 0;
        changed();
    }

    /**
     * The system show-touches setting, read live. Null when the setting
     * cannot be read.
     */
    static Boolean showTaps(Context context) {
        try {
            // A missing setting reads as 0, so the result is false rather than null.
            return Settings.System.getInt(context.getContentResolver(), "show_touches", 0) == 1;
        } catch (RuntimeException notAllowed) {
            return null;
        }
    }

    /** The current state as JSON; falls back to an idle phase if it cannot be built. */
    static synchronized String json(Context context, boolean overlay) {
        try {
            JSONObject out = new JSONObject();
            out.put("phase", phase);
            // While recording, the duration is computed live from startedAt; in every other phase
            // the stored duration is reported.
            out.put("durationMs", "recording".equals(phase)
                    ? System.currentTimeMillis() - startedAt
                    : durationMs);
            out.put("bytes", bytes);
            out.put("progress", progress);
            out.put("error", error == null ? JSONObject.NULL : error);
            out.put("pen", pen);
            Boolean taps = showTaps(context);
            out.put("showTaps", taps == null ? JSONObject.NULL : taps);
            out.put("overlay", overlay);
            out.put("sessionUrl", sessionUrl == null ? JSONObject.NULL : sessionUrl);
            return out.toString();
        } catch (Exception ignored) {
            // Only the phase survives the fallback; the listener is not notified.
            return "{\"phase\":\"idle\"}";
        }
    }
}
