/*
 * Exercises background music through MusicManager, the players its factory makes, and
 * BackgroundMusicPlayer under Robolectric, on the platform MediaPlayer path and on the Ijk path
 * chosen by setUseSystem(false). Each test writes an empty file in a temporary folder and uses its
 * path as the music source. The platform tests register that path with ShadowMediaPlayer so it can
 * prepare. Players become ready only through messages on the main looper, so every test runs
 * idle() before checking whether a player is playing. The tour tests then call releaseAll() and
 * check that the manager no longer returns the tour player and that player state is back to None.
 */
package com.player.panoplayer.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.player.data.panoramas.BackMusic;
import com.player.data.panoramas.PanoramaData;
import com.player.media.BackgroundMusicPlayer;
import com.player.panoplayer.music.impl.SysMediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicManagerTest {
    /**
     * A fresh folder is made for each test and deleted after it; its files are empty and serve
     * only as paths a player opens.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a BackMusic at half volume for the url; here autoplay is true for tour music and
     * false for scene music.
     */
    private BackMusic music(String url, boolean autoplay) {
        BackMusic music = new BackMusic();
        music.url = url;
        music.volume = 0.5f;
        music.isautoplay = autoplay;
        return music;
    }

    /**
     * Runs every message then queued on the main looper, where the players' prepare callbacks
     * arrive; a player checked before this still reads as not playing.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tourMusicPlaysSceneMusicWaitsAndBothAreReleasedOnTheSystemPlayer() throws Exception {
        String url = dir.newFile("tour.mp3").getAbsolutePath();
        // Without media info ShadowMediaPlayer cannot prepare this source; 60000 ms is its
        // duration and 0 ms its preparation delay, so it prepares on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicManager manager = new MusicManager();
        MusicPlayerFactory factory = manager.getMusicPlayerFactory();

        // as the player starts the tour music: created, volume set, started while preparing
        AbsMusicPlayer tour = factory.createScenesBgPlayer(context, music(url, true));
        tour.setBackgroundVolume(0.5f);
        tour.startBackgroundMusic();
        PanoramaData scene = new PanoramaData();
        scene.name = "hall";
        scene.backmp3 = music(url, false);
        // The scene music is made after the tour music started and with autoplay false, so it is
        // expected to stay stopped while the tour plays.
        AbsMusicPlayer sceneMusic = factory.createSceneMusicPlayer(context, scene);
        idle();

        // The factory registers each player with the manager under an id, and the scene player's
        // id is derived from the scene, so the lookup must give back this same instance.
        assertSame(sceneMusic, manager.getMusicPlayerById(factory.getSceneBgPlayerId(scene)));
        // Kept now so the shadow state of the platform player can still be checked after
        // releaseAll.
        MediaPlayer tourPlayer = ((SysMediaPlayer) tour).mediaPlayer;
        assertFalse(((SysMediaPlayer) sceneMusic).mediaPlayer.isPlaying());
        assertEquals(AbsMusicPlayer.PlayerState.Stop, sceneMusic.getPlayerState());

        manager.releaseAll();
        assertNull(manager.getMusicPlayerById(factory.getScenesBgPlayerId()));
        // END is the state a MediaPlayer enters after release(), so this shows the platform player
        // itself was released, not only the manager's entry.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tourPlayer).getState());
        assertEquals(AbsMusicPlayer.PlayerState.None, sceneMusic.getPlayerState());
    }

    @Test
    public void musicStartedWhileThePlatformPlayerPreparesPlaysOnceItIsPrepared() throws Exception {
        String url = dir.newFile("song.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The cast holds because the default factory makes SysMediaPlayer; the test needs the
        // MediaPlayer inside it.
        SysMediaPlayer song = (SysMediaPlayer) new MusicManager().getMusicPlayerFactory()
                .createMusicPlayer(context, music(url, false), "song", true);
        // as the platform does: a start while preparing puts the player in its error state
        shadowOf(song.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        // Start comes right after creation, before idle lets the player prepare; with EMULATE a
        // direct start would put the MediaPlayer in its error state, so playing after idle shows
        // the start waited for prepared.
        song.startBackgroundMusic();
        idle();
        assertTrue(song.mediaPlayer.isPlaying());
        assertEquals(AbsMusicPlayer.PlayerState.Playing, song.getPlayerState());
    }

    @Test
    public void tourMusicPlaysPausesResumesAndReleasesOnTheIjkPlayer() throws Exception {
        String url = dir.newFile("tour.mp3").getAbsolutePath();
        MusicManager manager = new MusicManager();
        // With the system player off, the factory's player keeps an IjkMediaPlayer in its mBgMusic
        // field, read below by reflection.
        manager.setUseSystem(false);

        AbsMusicPlayer tour = manager.getMusicPlayerFactory().createScenesBgPlayer(context, music(url, true));
        tour.setBackgroundVolume(0.5f);
        tour.startBackgroundMusic();
        IjkMediaPlayer player = ReflectionHelpers.getField(tour, "mBgMusic");
        // Right after start the Ijk player has not prepared, so it is not playing and the state
        // reads Stop; only idle lets it play.
        assertFalse(player.isPlaying());
        assertEquals(AbsMusicPlayer.PlayerState.Stop, tour.getPlayerState());
        idle();
        assertTrue(player.isPlaying());

        // Each call returns true here and turns isPlaying on the underlying player off, then on
        // again.
        assertTrue(tour.pauseBackgroundMusic());
        assertFalse(player.isPlaying());
        assertTrue(tour.resumeBackgroundMusic());
        assertTrue(player.isPlaying());

        manager.releaseAll();
        assertFalse(player.isPlaying());
        assertNull(manager.getMusicPlayerById(manager.getMusicPlayerFactory().getScenesBgPlayerId()));
        assertEquals(AbsMusicPlayer.PlayerState.None, tour.getPlayerState());
    }

    @Test
    public void aRewoundBackgroundTrackPlaysOn() throws Exception {
        PanoramaData scene = new PanoramaData();
        scene.backmp3 = music(dir.newFile("bg.mp3").getAbsolutePath(), false);
        // Built straight from a scene, without the manager; it plays only after prepare, an idle
        // and resume, in that order.
        BackgroundMusicPlayer music = new BackgroundMusicPlayer(context, scene);
        music.prepare(false);
        idle();
        music.resume();
        assertTrue(music.isPlaying());

        // Whatever rewind queues is run by idle, and the track must still be playing afterwards.
        music.rewind();
        idle();
        assertTrue(music.isPlaying());
    }
}
