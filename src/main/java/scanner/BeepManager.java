/*
 * Gives scan feedback by playing the ZXing beep quietly through the music stream and, when
 * enabled, a 200 ms vibration. Each beep gets its own MediaPlayer, which releases itself on
 * completion or on error through the two static callbacks.
 */
package scanner;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public final class BeepManager {

    private static final String TAG = "BeepManager";

    private boolean beepEnabled;
    private boolean vibrateEnabled;
    private final Context context;

    private static void releasePlayer(MediaPlayer player) {
        player.stop();
        player.reset();
        player.release();
    }

    private static boolean onPlaybackError(MediaPlayer player, int what, int extra) {
        Log.w(TAG, "Failed to beep " + what + ", " + extra);
        player.stop();
        player.reset();
        player.release();
        // Returning true marks the error as handled, so the completion listener is not called and
        // the player is not released a second time.
        return true;
    }

    public MediaPlayer playBeep() {
        MediaPlayer player = new MediaPlayer();
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        player.setAudioAttributes(audioAttributes);
        player.setOnCompletionListener(BeepManager::releasePlayer);
        player.setOnErrorListener(BeepManager::onPlaybackError);
        try {
            // The descriptor is closed in finally right after setDataSource, so it does not stay
            // open even when that call throws.
            AssetFileDescriptor fileDescriptor = context.getResources().openRawResourceFd(SingleResourceId.resourceId);
            try {
                player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            } finally {
                fileDescriptor.close();
            }
            // Both channels play at a tenth of full volume.
            player.setVolume(0.10f, 0.10f);
            // prepare runs synchronously on the calling thread before start.
            player.prepare();
            player.start();
            return player;
        } catch (IOException e) {
            Log.w(TAG, e);
            player.reset();
            player.release();
            // On an IO failure the player is released here and null is returned, since no callback
            // will run for it.
            return null;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void vibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    public BeepManager(Activity activity) {
        this.beepEnabled = true;
        this.vibrateEnabled = false;
        // Volume keys in this activity then adjust the music stream that the beep plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Only the application context is kept, so the manager does not hold on to the activity.
        this.context = activity.getApplicationContext();
    }

    public synchronized void playFeedback() {
        if (beepEnabled) {
            playBeep();
        }
        if (vibrateEnabled) {
            vibrate(200);
        }
    }

    public void setBeepEnabled(boolean beepEnabled) {
        this.beepEnabled = beepEnabled;
    }
}
