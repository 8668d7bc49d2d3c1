/*
 * Plays a panorama's background audio track through an IjkMediaPlayer. prepare builds a new player
 * from panoramaData.backmp3.url and prepares it asynchronously. onPrepared then starts playback,
 * applies the track's own volume, and pauses again unless the track autoplays or a rewind is under
 * way. The other controls do nothing while player is null. The paused flag decides whether resume
 * restarts playback. After release, start, pause, resume and rewind have no effect, getVolume
 * returns 0, and setVolume only stores the value.
 */
package com.player.media;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.player.data.panoramas.PanoramaData;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class BackgroundMusicPlayer implements IMediaPlayer.OnPreparedListener {

	private Context context;
	private PanoramaData panoramaData;
	private IjkMediaPlayer player;

	/**
	 * Set by pause() and by the non-autoplay branch of onPrepared, and cleared by start, stop and
	 * resume; resume acts only while it is true.
	 */
	private boolean paused ;
	/**
	 * Set by rewind so that the next onPrepared keeps playing even for a non-autoplay track;
	 * onPrepared clears it at its end.
	 */
	private boolean rewinding;
    private static final String TAG  = "Bg_Music";
    /**
     * setVolume writes the same value to both channels, so the average in getVolume equals the
     * last volume set.
     */
    private float volumeLeft, volumeRight;

	public BackgroundMusicPlayer(Context context, PanoramaData panoramaData){
		init(context, panoramaData);
	}

	private void init(Context context, PanoramaData panoramaData){
		this.context = context;
		this.panoramaData = panoramaData;
		this.volumeLeft = 0.5f;
		this.volumeRight = 0.5f;
		this.paused = false;
	}

	/**
	 * Each call makes a fresh player, and playback continues later in onPrepared. The caught
	 * exceptions are printed and not rethrown, so the caller gets no failure signal.
	 */
	public void prepare(boolean loop){
		try {
			player = new IjkMediaPlayer();
			player.setLooping(loop);
			musicUrl = panoramaData.backmp3.url;
			Uri uri = Uri.parse(musicUrl);
			player.setDataSource(context, uri);
			player.setOnPreparedListener(BackgroundMusicPlayer.this);
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void start() {
		if(player == null) return;
		player.start();
		this.paused = false;
	}

	public synchronized void stop() {
		if (player != null) {
			player.stop();
			this.paused = false;
		}
	}

	public synchronized void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			this.paused = true;
		}
	}

	public synchronized void resume() {
		if (player != null && paused) {
			player.start();
			this.paused = false;
		}
	}

	/**
	 * Stops, re-prepares, seeks to 0 and starts in one call. It sets rewinding first so that
	 * onPrepared does not pause a non-autoplay track, and any player exception is logged and
	 * swallowed.
	 */
	public synchronized void rewind() {
		if (player != null) {
			player.stop();
			try {
				player.prepareAsync();
				rewinding = true;
				player.seekTo(0);
				player.start();
				this.paused = false;
			} catch (Exception e) {
				Log.e(TAG, "rewindBackgroundMusic: error state");
			}
		}
	}

	public boolean isPlaying () {
		return (player == null ? false : player.isPlaying());
	}

	/**
	 * Listeners are cleared before release. player is nulled even if release throws, so every
	 * later call sees no player.
	 */
	public void release () {
		if (player != null) {
			try {
				player.resetListeners();
				player.release();
			}
			catch (Exception ignored) {}
			player = null;
		}
	}

	public float getVolume() {
		return player != null ? ((this.volumeLeft+this.volumeRight) / 2f) : 0f;
	}

	/**
	 * The value is kept without a player but applied only to a live one; onPrepared overwrites it
	 * with the track volume.
	 */
	public void setVolume (float volume) {
		this.volumeRight = volume;
		this.volumeLeft = volume;
		if (player != null) {
			player.setVolume(volumeLeft, volumeRight);
		}
	}

	private String musicUrl;

	/**
	 * Playback starts as soon as preparation finishes, then is paused again if the track is not
	 * set to autoplay and is not being rewound, so paused is true only in that case.
	 */
	@Override
	public synchronized void onPrepared(IMediaPlayer iMediaPlayer) {
		if(player == null) return;
		player.start();
		// The division by 1.0f forces floating-point, whatever numeric type the track volume has.
		setVolume(panoramaData.backmp3.volume/1.0f);
		this.paused = false;
		if(!panoramaData.backmp3.isautoplay && !rewinding) {
			player.pause();
			this.paused = true;
		}
		rewinding = false;
	}
}
