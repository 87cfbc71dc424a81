/*
 * Foreground service that records the screen into a temporary MP4 in the cache folder.
 * onStartCommand turns the grant from MainActivity's code and data extras into a MediaProjection,
 * which mirrors the screen onto the MediaRecorder's surface, and then marks the state recording.
 * onDestroy is reached through the bridge's stop() or the projection ending. It turns a running
 * take into a recorded one with its length and size.
 */
package dev.norrilia.agileboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.DisplayMetrics;

import java.io.File;

/** Records the screen into a file while the screen-capture grant lasts. */
public final class VideoPromptsRecorder extends Service {
    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay display;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes foreground before asking for the projection, which Android requires of
        // screen capture.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "video-prompts", "Video prompts", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "video-prompts")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Recording").build());
        VideoPromptsState.reset();
        try {
            DisplayMetrics screen = getResources().getDisplayMetrics();
            File file = File.createTempFile("prompt", ".mp4", getCacheDir());
            recorder = new MediaRecorder(this);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // The take has the screen's full pixel size, such as 1080 by 2400.
            recorder.setVideoSize(screen.widthPixels, screen.heightPixels);
            recorder.setOutputFile(file);
            recorder.prepare();
            projection = getSystemService(MediaProjectionManager.class).getMediaProjection(
                    intent.getIntExtra("code", 0), intent.getParcelableExtra("data", Intent.class));
            // When capture ends from outside, such as the user revoking it, the service stops
            // itself so onDestroy still closes the take.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopSelf();
                }
            }, null);
            display = projection.createVirtualDisplay("video-prompts", screen.widthPixels,
                    screen.heightPixels, screen.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
            // The state turns to recording only once start() has returned, so onDestroy stops only
            // a recorder that did start.
            VideoPromptsState.file = file;
            VideoPromptsState.startedAt = System.currentTimeMillis();
            VideoPromptsState.set("recording", null);
        } catch (Exception e) {
            // Any step failing, a missing projection included, ends the service; a take can fail
            // before the recorder exists, so onDestroy checks each field for null.
            VideoPromptsState.set("failed", "Could not record: " + e.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if ("recording".equals(VideoPromptsState.phase)) {
            recorder.stop();
            VideoPromptsState.durationMs = System.currentTimeMillis() - VideoPromptsState.startedAt;
            VideoPromptsState.bytes = VideoPromptsState.file.length();
            VideoPromptsState.set("recorded", null);
        }
        if (recorder != null) recorder.release();
        if (display != null) display.release();
        if (projection != null) projection.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
