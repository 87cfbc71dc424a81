/*
 * Uploads the finished recording to the board in 1 MiB parts on a background thread, then asks the
 * board to send it, reporting progress and outcome through the shared VideoPromptsState fields.
 * start checks and moves the phase under the state's class lock, and run does the work. run cuts
 * the file into parts, PUTs each through putPart, then POSTs the send. putPart and the send both
 * go through request. The upload id and part count are kept after the parts succeed, so a later
 * retry of the same file goes straight to the send.
 */
package dev.norrilia.agileboard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Upload of the recorded prompt in parts of 1 MiB against the board's
 * video-prompt routes, then the send. A part that fails is retried; parts
 * already uploaded are not sent again on a retry of the send.
 */
final class VideoPromptsUpload {
    private VideoPromptsUpload() {}

    static final int PART_BYTES = 1 << 20;

    /**
     * This holds the same monitor as the synchronized static methods of VideoPromptsState, so the
     * phase check and the switch to uploading cannot interleave with a reset or another start.
     */
    static void start(final String origin, final String cookie, final String note) {
        synchronized (VideoPromptsState.class) {
            String phase = VideoPromptsState.phase;
            // Starting is allowed only from recorded or failed, so a second tap while uploading is
            // ignored.
            if (!"recorded".equals(phase) && !"failed".equals(phase)) return;
            if (VideoPromptsState.file == null || !VideoPromptsState.file.exists()) {
                VideoPromptsState.set("failed", "The recording is gone; record again.");
                return;
            }
            VideoPromptsState.progress = 0;
            VideoPromptsState.set("uploading", null);
        }
        new Thread(() -> run(origin, cookie, note), "video-prompts-upload").start();
    }

    private static void run(String origin, String cookie, String note) {
        File file = VideoPromptsState.file;
        long bytes = file.length();
        // This is a ceiling division, so a short last chunk still counts as a part. For example,
        // 2621440 bytes gives (2621440 + 1048575) / 1048576 = 3 parts, and an empty file gives 0.
        int parts = (int) ((bytes + PART_BYTES - 1) / PART_BYTES);
        try {
            String id = VideoPromptsState.uploadedId;
            // The parts are uploaded again under a new id when none are stored or the part count
            // differs. Otherwise the earlier parts are reused.
            if (id == null || VideoPromptsState.uploadedParts != parts) {
                id = UUID.randomUUID().toString();
                byte[] buffer = new byte[PART_BYTES];
                try (RandomAccessFile read = new RandomAccessFile(file, "r")) {
                    for (int number = 0; number < parts; number++) {
                        long at = (long) number * PART_BYTES;
                        // Only the last part can be shorter. In the 3-part example, part 2 reads
                        // 2621440 - 2097152 = 524288 bytes.
                        int length = (int) Math.min(PART_BYTES, bytes - at);
                        read.seek(at);
                        read.readFully(buffer, 0, length);
                        putPart(origin, cookie, id, number, buffer, length);
                        // The final send counts as one more step.
                        VideoPromptsState.progress = (double) (number + 1) / (parts + 1);
                        VideoPromptsState.changed();
                    }
                }
                // These are stored only after every part succeeded, so a failure partway leaves
                // the old values and the next run uploads everything again.
                VideoPromptsState.uploadedId = id;
                VideoPromptsState.uploadedParts = parts;
            }

            JSONObject body = new JSONObject();
            body.put("parts", parts);
            body.put("bytes", bytes);
            body.put("durationMs", VideoPromptsState.durationMs);
            body.put("note", note);
            Response sent = request(
                    origin + "/api/video-prompts/" + id + "/send", "POST", cookie,
                    "application/json", body.toString().getBytes(StandardCharsets.UTF_8), -1);
            JSONObject answer = new JSONObject(sent.body);
            String status = answer.optString("status");
            // Success needs both code 200 and a status of sent. Any other answer fails with the
            // board's error text, or with the code when no error text is given.
            if (sent.code == 200 && "sent".equals(status)) {
                VideoPromptsState.sessionUrl = answer.isNull("sessionUrl")
                        ? null : answer.optString("sessionUrl");
                VideoPromptsState.progress = 1;
                VideoPromptsState.set("sent", null);
            } else {
                VideoPromptsState.set("failed",
                        answer.optString("error", "The board answered " + sent.code));
            }
        } catch (Exception e) {
            VideoPromptsState.set("failed", "Could not send: " + e.getMessage());
        }
    }

    private static void putPart(String origin, String cookie, String id, int number,
                                byte[] buffer, int length) throws IOException {
        IOException last = null;
        // It makes up to three attempts, sleeping 1.5 s, 3 s and 4.5 s after each failure,
        // including after the last one before throwing.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                Response part = request(
                        origin + "/api/video-prompts/" + id + "/parts/" + number, "PUT", cookie,
                        "application/octet-stream", buffer, length);
                if (part.code == 200) return;
                if (part.code == 401) {
                    throw new IOException("signed out of the board; open the board and sign in again");
                }
                last = new IOException("part " + number + " answered " + part.code);
            } catch (IOException e) {
                last = e;
                // The signed-out IOException thrown above lands in this catch. Checking its
                // message rethrows it at once, so a 401 is never retried.
                if (e.getMessage() != null && e.getMessage().startsWith("signed out")) throw e;
            }
            try { Thread.sleep(1500L * (attempt + 1)); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        throw last;
    }

    private static final class Response {
        final int code;
        final String body;
        Response(int code, String body) { this.code = code; this.body = body; }
    }

    /** Sends the body with the cookie; length < 0 sends the whole buffer. */
    private static Response request(String url, String method, String cookie, String type,
                                    byte[] body, int length) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(60_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // A fixed length avoids chunked encoding and lets the connection stream the part
            // without buffering it a second time.
            connection.setFixedLengthStreamingMode(length >= 0 ? length : body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body, 0, length >= 0 ? length : body.length);
            }
            int code = connection.getResponseCode();
            // A code of 400 or more is read from the error stream, so the board's JSON error text
            // still reaches the caller.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream in = stream) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
                }
            }
            String text = buffer.toString("UTF-8");
            // An empty body becomes "{}" so the JSON parse in run still works and falls through to
            // the code-based error.
            return new Response(code, text.isEmpty() ? "{}" : text);
        } finally {
            connection.disconnect();
        }
    }
}
