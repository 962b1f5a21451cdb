/*
 * Robolectric tests of SoundPlayer's music and effects. Before each test, a six-entry sound list
 * and five sound files are written, and the game is started until its rom path is known. Created
 * MediaPlayers are collected through a shadow listener. The tests check playback state, looping
 * and volume, pausing with the activity, effect loading in the SoundPool, and the limit on live
 * players held in the static sSoundPlayers list.
 */
package com.cybelio.gamemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.cybelio.stubs.EngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SoundTest extends GameTest {
    /**
     * Filled by the shadow's create listener in creation order, so index 0 is the first
     * MediaPlayer made.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /** Six sounds in the list, all but the last one with a file. */
    @Before
    public void startWithSounds() throws Exception {
        write("versioncode1", new byte[0]);
        // All values are 0; the sixth entry has no file, which the tests rely on.
        writeSoundList("s0.ogg", 0, "s1.ogg", 0, "s2.ogg", 0, "s3.ogg", 0, "s4.ogg", 0, "missing.ogg", 0);
        for (int i = 0; i < 5; i++) {
            write("rom/material/sounds/s" + i + ".ogg", new byte[]{1});
        }
        // Every source reports a 1000 ms duration, so the shadow players can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        // The sound list is read from the rom folder, which is only ready once the rom path
        // reaches the engine.
        waitFor(() -> EngineStandIn.romPath != null);
    }

    private static Vector<?> soundPlayers() throws Exception {
        return (Vector<?>) field(SoundPlayer.class, "sSoundPlayers").get(null);
    }

    private static Object playerField(int i, String name) throws Exception {
        return field(SoundPlayer.class, name).get(soundPlayers().elementAt(i));
    }

    private static String soundPath(int index) {
        return externalDir().getAbsolutePath() + "/rom/material/sounds/s" + index + ".ogg";
    }

    @Test
    public void musicPlaysTheNamedFileOnceAndStopReleasesIt() {
        // A loop value of 1 makes the music loop; 0.5 becomes the player's volume.
        SoundPlayer.playBGM(0, 1, 0.5f);
        assertEquals(1, players.size());
        MediaPlayer music = players.get(0);
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0f);

        SoundPlayer.playBGM(0, 1, 0.5f);
        SoundPlayer.playBGM(-1, 0, 1f);
        SoundPlayer.playBGM(6, 0, 1f);
        SoundPlayer.playBGM(5, 0, 1f);
        // Playing the same index again, an index outside 0 to 5, or the entry whose file is
        // missing makes no new player.
        assertEquals(1, players.size());

        SoundPlayer.stopBGM(0);
        // Stopping releases the player, leaving it in END.
        assertEquals(State.END, shadowOf(music).getState());
    }

    @Test
    public void pauseAndResumeFollowTheActivity() {
        SoundPlayer.playBGM(1, 0, 1f);
        MediaPlayer music = players.get(0);
        // A loop value of 0 plays the music once.
        assertFalse(music.isLooping());
        controller.pause();
        // Pausing the activity pauses the music, and resuming plays it again.
        assertEquals(State.PAUSED, shadowOf(music).getState());
        controller.resume();
        assertTrue(music.isPlaying());
    }

    @Test
    public void effectLoadsThenPlaysAndLaterCallsReplay() throws Exception {
        SoundPlayer.playSFX(2, 0.7f);
        SoundPool pool = (SoundPool) playerField(0, "iSoundPool");
        // The effect is not played until its file has loaded; the load callback then starts it.
        assertFalse(shadowOf(pool).wasPathPlayed(soundPath(2)));
        shadowOf(pool).notifyPathLoaded(soundPath(2), true);
        assertTrue(shadowOf(pool).wasPathPlayed(soundPath(2)));

        shadowOf(pool).clearPlayed();
        SoundPlayer.playSFX(2, 0.7f);
        // A later call for the same effect plays it straight away, with no new load.
        assertTrue(shadowOf(pool).wasPathPlayed(soundPath(2)));
    }

    @Test
    public void sixthPlayerEvictsAnEffectNotTheMusicAndClearReleasesAll() throws Exception {
        SoundPlayer.playBGM(0, 1, 1f);
        for (int i = 1; i <= 5; i++) {
            SoundPlayer.playSFX(i, 1f);
        }
        List<Object> indices = new ArrayList<Object>();
        for (int i = 0; i < soundPlayers().size(); i++) {
            indices.add(playerField(i, "iSoundResIndex"));
        }
        // Music plus five effects make six players. Only five are kept: the oldest effect, 1, is
        // evicted, and the music at index 0 remains.
        assertEquals(List.of(0, 2, 3, 4, 5), indices);

        SoundPlayer.clear();
        // clear releases the music player and empties the shared list.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertTrue(soundPlayers().isEmpty());
    }
}
