/*
 * Drives the preview player that MainActivity keeps in its static mMediaPlayer. preview registers
 * media info with ShadowMediaPlayer for a sound's high- and low-quality preview URLs, and each
 * test calls it before start. The tests then tap SoundFragment buttons, or call the activity's
 * onPlayPreview and onPlayPosition. They check the player state, the button text, the waveform's
 * position line and the player's current position.
 */
package com.norvavik.freesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;

import com.norvavik.utils.PlayerState;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiServer;

/**
 * Job 8: the preview player and its state rules.
 */
public class PlayerTest extends AppCase {

    /**
     * Registers the previews of a sound as a device would play them: its length, and 300 ms to
     * prepare.
     */
    static String preview(int id, int millis) throws Exception {
        // The preview URLs are built from the server's root, the same base the app's API setting
        // points to.
        String root = ApiServer.start().root;
        for (String quality : new String[]{"-hq", "-lq"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(root + "/previews/" + id + quality + ".mp3"),
                new ShadowMediaPlayer.MediaInfo(millis, 300));
        return root + "/previews/" + id;
    }

    static float line(SoundFragment sound) {
        // The waveform view's private mPosition is the fraction played, from 0 to 1, or -1 once
        // playback is stopped.
        return ReflectionHelpers.getField(sound.mIVMusic, "mPosition");
    }

    @Test
    public void previewPlaysMovesSeeksAndStops() throws Exception {
        preview(1, 95500);
        start();
        SoundFragment sound = open("roof");
        Button preview = sound.mBtnPreview;
        click(preview);
        assertEquals("Loading", preview.getText().toString());
        settle(() -> preview.getText().toString().equals("Stop"));
        settle(() -> line(sound) > 0.01f);
        // 95500 ms is 1:35.5, which matches the 1:3 prefix checked here.
        assertTrue(sound.mTextPosition.getText().toString().startsWith("1:3"));

        long now = SystemClock.uptimeMillis();
        float middle = sound.mIVMusic.getWidth() / 2f;
        // A touch at half the view's width seeks to half the length: 95500 / 2 = 47750 ms, with
        // 200 ms allowed for playback after the seek.
        sound.mIVMusic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, 10, 0));
        settle(() -> Math.abs(line(sound) - 0.5f) < 0.02f);
        assertEquals(47750, MainActivity.mMediaPlayer.getCurrentPosition(), 200);

        click(preview);
        assertEquals("Preview", preview.getText().toString());
        // Stopping resets the line to -1 and releases the static player.
        assertEquals(-1f, line(sound), 0);
        assertNull(MainActivity.mMediaPlayer);
    }

    @Test
    public void sameSoundTogglesAnotherReplacesAndStoppedIgnoresSeeks() throws Exception {
        String first = preview(6, 240000) + "-hq.mp3";
        String second = preview(7, 61500) + "-hq.mp3";
        String unreachable = ApiServer.start().root + "/previews/0-hq.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new IOException("unreachable"));
        start();
        // Seeking with no player does nothing and creates none.
        activity.onPlayPosition(10);
        assertNull(MainActivity.mMediaPlayer);

        // A preview that can't be set stops the player, so a later tap tries it again.
        activity.onPlayPreview(unreachable);
        assertEquals(PlayerState.STOP, activity.mPlayerState);
        assertNull(MainActivity.mMediaPlayer);

        activity.onPlayPreview(first);
        // A second call while the same sound is still loading leaves it loading instead of
        // toggling it off.
        activity.onPlayPreview(first);
        assertEquals(PlayerState.LOADING, activity.mPlayerState);
        settle(() -> activity.mPlayerState == PlayerState.PLAY);
        // onPlayPosition takes seconds: 120 moves the 240000 ms preview to at least 120000 ms.
        activity.onPlayPosition(120);
        settle(() -> MainActivity.mMediaPlayer.getCurrentPosition() >= 120000);

        // A different sound replaces the current one and starts near its beginning.
        activity.onPlayPreview(second);
        assertEquals(second, activity.mCurrentSound);
        settle(() -> activity.mPlayerState == PlayerState.PLAY);
        assertTrue(MainActivity.mMediaPlayer.getCurrentPosition() < 5000);

        // Calling again with the playing sound stops it and sets the current sound to an empty
        // string.
        activity.onPlayPreview(second);
        assertEquals(PlayerState.STOP, activity.mPlayerState);
        assertEquals("", activity.mCurrentSound);
    }

    @Test
    public void rewindButtonsJumpWhereTheSoundIsLongEnough() throws Exception {
        preview(1, 95500);
        start();
        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        // The jumps and the remaining time follow the player with the waveform turned off too.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(R.string.load_image), false).commit();
        SoundFragment sound = open("roof");
        click(sound.mBtnPreview);
        settle(() -> MainActivity.mMediaPlayer != null && MainActivity.mMediaPlayer.getCurrentPosition() >= 3000);

        click(sound.getView().findViewById(R.id.forward60s));
        settle(() -> MainActivity.mMediaPlayer.getCurrentPosition() >= 60000);
        // The ten-minute jump is passed over on a 95500 ms sound; back10s then takes the position
        // from about 63000 to about 53000 ms.
        click(sound.getView().findViewById(R.id.forward10m));
        click(sound.getView().findViewById(R.id.back10s));
        settle(() -> MainActivity.mMediaPlayer.getCurrentPosition() < 60000);
        assertEquals(53000, MainActivity.mMediaPlayer.getCurrentPosition(), 1000);
        // 95.5 s minus 53 s leaves about 42.5 s, shown in the form 0:4x.x.
        assertTrue(sound.mTextPosition.getText().toString().matches("0:4\\d\\.\\d+"));
    }
}
