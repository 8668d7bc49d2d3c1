/*
 * Plays one background track through the platform MediaPlayer. The constructor calls initPlayer,
 * so asynchronous preparation begins as soon as the object exists. onPrepared sets the volume and
 * starts playback if the track autoplays or startBackgroundMusic was called before preparation
 * finished. Stop, pause and resume check the state field, and stop rewinds rather than stopping so
 * the player stays prepared. After release, starts return false.
 */
package com.player.panoplayer.music.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.player.data.panoramas.BackMusic;
import com.player.panoplayer.music.AbsMusicPlayer;
import com.player.panoplayer.music.Type;
import com.player.util.DLog;

/** 全景背景音乐的播放器 */
public class SysMediaPlayer extends AbsMusicPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = "SysMediaPlayer";
    private BackMusic music;
    private float mLeftVolume;
    private float mRightVolume;
    public MediaPlayer mediaPlayer;
    public Context mContext;
    public String name;
    public Type musicType;
    public boolean isLoop;

    private boolean isAutoPlayCopy = false;
    private boolean isPrepared = false;

    @Override
    public String getId() {
        return name;
    }

    @Override
    public void initPlayer() {
        try {
            // Builds a new MediaPlayer each time it is called; the constructor calls it once.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(music.url);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setLooping(isLoop);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Failures are only logged; mediaPlayer may then be set but never prepared, so starts
            // return false.
            DLog.e(TAG, e);
        }
    }

    public SysMediaPlayer(Context context, BackMusic m, String id, boolean isLoop, Type musicType) {
        this.mContext = context;
        this.music = m;
        this.musicType = musicType;
        this.name = id;
        // This reads m.volume, so m must not be null.
        mLeftVolume = music.volume;
        mRightVolume = music.volume;
        state = PlayerState.Stop;
        this.isLoop = isLoop;
        initPlayer();
    }

    @Override
    public boolean startBackgroundMusic() {
        // If preparation is still running, this flag makes onPrepared start playback.
        isAutoPlayCopy = true;

        if (mediaPlayer != null && isPrepared && !isPlaying()) {
            mediaPlayer.start();
            state = PlayerState.Playing;
            DLog.i(TAG, "startBackgroundMusic");
            return true;
        }
        return false;
    }

    @Override
    public boolean stopBackgroundMusic() {
        if (mediaPlayer != null && !isPlaying()) {
            return false;
        }
        if (mediaPlayer != null) {
            // Pausing and seeking to 0 acts as a stop while the player stays prepared for a later
            // start.
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            state = PlayerState.Stop;
            DLog.i(TAG, "stopBackgroundMusic");
            return true;
        }
        return false;
    }

    @Override
    public boolean pauseBackgroundMusic() {

        if (mediaPlayer != null && !isPlaying()) {
            return false;
        }
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            state = PlayerState.Pause;
            return true;
        }
        return false;
    }

    @Override
    public boolean resumeBackgroundMusic() {
        // Continues from the paused position after a pause, or from the beginning after a stop.
        if (!isPlaying()) {
            return startBackgroundMusic();
        }
        return false;
    }

    public synchronized boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            // Once mediaPlayer is null, later start, stop and pause calls return false; nothing
            // here re-creates the player.
            mediaPlayer.stop();
            mediaPlayer.release();
            state = PlayerState.None;
            mediaPlayer = null;
        }
    }

    @Override
    public void setBackgroundVolume(float volume) {
        mRightVolume = volume;
        mLeftVolume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(mLeftVolume, mRightVolume);
        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer != null) {
            isPrepared = true;
            setBackgroundVolume(music.volume);
            if (music.isautoplay || isAutoPlayCopy) {
                // Starts through the callback's player directly, bypassing the isPlaying check in
                // startBackgroundMusic, and records Playing.
                mp.start();
                isAutoPlayCopy = false;
                state = PlayerState.Playing;
                return;
            }
            // stay prepared so a later start() can still play
            state = PlayerState.Stop;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DLog.e(TAG, "onError() :what-->" + what + "\textra-->" + extra);
        // Returning true marks the error as handled, so the platform does not go on to call an
        // OnCompletionListener.
        return true;
    }
}
