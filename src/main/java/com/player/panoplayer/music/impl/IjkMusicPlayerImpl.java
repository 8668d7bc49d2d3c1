/*
 * Plays one background track through IjkMediaPlayer for a panorama scene or a hotspot. The native
 * player is created lazily: the first startBackgroundMusic calls initPlayer, which begins
 * asynchronous preparation. onPrepared then applies the configured volume and starts playback if
 * the track autoplays or a start was requested in the meantime. Stop, pause and resume check the
 * state field, and stop rewinds instead of stopping so the player stays prepared. Release discards
 * the native player, so the next start builds a new one.
 */
package com.player.panoplayer.music.impl;

import android.content.Context;
import android.net.Uri;

import com.player.data.panoramas.BackMusic;
import com.player.panoplayer.music.AbsMusicPlayer;
import com.player.panoplayer.music.Type;
import com.player.util.DLog;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 全景背景音乐的播放器
 * 使用 ijk
 */
public class IjkMusicPlayerImpl extends AbsMusicPlayer implements IMediaPlayer.OnPreparedListener {

    private static final String TAG = IjkMusicPlayerImpl.class.getSimpleName();
    private IjkMediaPlayer mBgMusic;
    public Context mContext;
    public String name;
    public Type musicType;
    public boolean isLoop;
    private BackMusic music;
    private float mLeftVolume;
    private float mRightVolume;


    public BackMusic getMusic() {
        return music;
    }

    private boolean isAutoPlayCopy = false;
    private boolean isPrepared = false;


    @Override
    public String getId() {
        return name;
    }

    @Override
    public void initPlayer() {
        try {
            // A new player is built only on first use or after release, so repeated starts do not
            // re-create it.
            if (mBgMusic == null) {
                mBgMusic = new IjkMediaPlayer();
                mBgMusic.setLooping(isLoop);
                Uri uri = Uri.parse(music.url);
                mBgMusic.setDataSource(mContext,uri);
                mBgMusic.setOnPreparedListener(IjkMusicPlayerImpl.this);
                mBgMusic.prepareAsync();
            }
        } catch (IllegalArgumentException e) {
            // Failures are only printed, so the player can stay assigned but never prepared; later
            // starts then return false.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public IjkMusicPlayerImpl(Context mContext, BackMusic mp3, String name, boolean isLoop, Type musicType) {
        this.mContext = mContext;
        this.music = mp3;
        this.musicType = musicType;
        this.name = name;
        // This reads mp3.volume, so mp3 must not be null; both channels start at the track's
        // volume.
        mLeftVolume = music.volume;
        mRightVolume = music.volume;
        state = PlayerState.Stop;
        this.isLoop = isLoop;
    }

    @Override
    public boolean startBackgroundMusic() {
        // Records the request so that onPrepared starts playback if preparation has not finished
        // yet.
        isAutoPlayCopy = true;
        // Creates and begins preparing the player on first use; until it is prepared the start
        // waits for onPrepared.
        initPlayer();

        if (mBgMusic != null && isPrepared && !isPlaying()) {
            mBgMusic.start();
            state = PlayerState.Playing;
            DLog.i(TAG, "startBackgroundMusic");
            return true;
        }
        return false;
    }

    @Override
    public boolean stopBackgroundMusic() {
        // Unless state is Playing, this returns false without touching the player; with no player
        // at all it also returns false.
        if (mBgMusic != null && !isPlaying()) {
            return false;
        }
        if (mBgMusic != null) {
            // Pausing and seeking to 0 acts as a stop while keeping the player prepared, so a
            // later start plays again from the beginning.
            mBgMusic.pause();
            mBgMusic.seekTo(0);
            state = PlayerState.Stop;
            DLog.i(TAG, "stopBackgroundMusic");
            return true;
        }
        return false;
    }

    @Override
    public boolean pauseBackgroundMusic() {
        if (mBgMusic != null && !isPlaying()) {
            return false;
        }
        if (mBgMusic != null) {
            mBgMusic.pause();
            state = PlayerState.Pause;
            return true;
        }
        return false;
    }

    @Override
    public boolean resumeBackgroundMusic() {
        // After a pause this continues from the paused position; after a stop it plays from the
        // start, because stop rewound the track.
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

        if (mBgMusic != null) {
            // Listeners are cleared first so a pending prepare cannot reach onPrepared. isPrepared
            // and mBgMusic are reset so the next start re-creates the player.
            mBgMusic.resetListeners();
            mBgMusic.release();
            state = PlayerState.None;
            isPrepared = false;
            mBgMusic = null;
        }
    }

    @Override
    public void setBackgroundVolume(float volume) {
        mRightVolume = volume;
        mLeftVolume = volume;
        if (mBgMusic != null) {
            mBgMusic.setVolume(mLeftVolume, mRightVolume);
        }
    }

    @Override
    public synchronized void onPrepared(IMediaPlayer mp) {
        if (mBgMusic != null) {
            isPrepared = true;
            setBackgroundVolume(music.volume);
            if (music.isautoplay || isAutoPlayCopy) {
                // start is skipped here if state is already Playing; the
                // flag is then cleared.
                startBackgroundMusic();
                isAutoPlayCopy = false;
                return;
            }
            // The initial state is Stop, so this call returns false and leaves the prepared player
            // idle.
            stopBackgroundMusic();
        }
    }


}
