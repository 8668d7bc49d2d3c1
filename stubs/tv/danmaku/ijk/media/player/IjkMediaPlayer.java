/*
 * Stand-in for ijkplayer's player (tv.danmaku.ijk.media.player.IjkMediaPlayer). Its Java API is
 * served by no package registry and its decoder is native code for Android, so this small working
 * stand-in takes its place, with only the members this library calls, written from its callers
 * (IjkPlayerPlane, IjkVideoPlugin, IjkMusicPlayerImpl, BackgroundMusicPlayer, the video plugins).
 *
 * It decodes nothing and draws nothing on the surface. It keeps the player state and answers as
 * the callers expect: prepareAsync() posts onPrepared (or onError for a local file that does not
 * exist) to the main looper; start, pause, seekTo, stop, reset and release move the state; the
 * position runs on the uptime clock while started and onCompletion is posted when it reaches the
 * duration (or it starts over when looping). Duration and video size are read from the source's
 * metadata with android.media.MediaMetadataRetriever (0 when it has none), and getCurrentFrame
 * copies the frame that the retriever gives at the current position. Playback starts on prepare
 * only with the player option "start-on-prepared" set to non-zero, or when start() came while
 * preparing. With the player option "mediacodec" non-zero the codec select listener is asked at
 * prepare and videohardcodecs holds its answer (true without a listener).
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;
    // The four characters "RV32" (32-bit RGB overlay) as a little-endian FourCC.
    public static final int SDL_FCC_RV32 = 'R' | 'V' << 8 | '3' << 16 | '2' << 24;

    /** Whether the last prepared player took the hardware codec. */
    public static boolean videohardcodecs = false;

    private static OnCodecSelectListener onCodecSelectListener;

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private State state = State.IDLE;
    private Context context;
    private Uri dataSource;
    private long duration;
    private int videoWidth;
    private int videoHeight;
    private String mimeType;
    private long position;
    private long startedAt;
    private boolean startRequested;
    private boolean looping;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;

    private final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            onPrepareDone();
        }
    };

    private final Runnable completionTask = new Runnable() {
        @Override
        public void run() {
            onPlaybackEnd();
        }
    };

    /** Nothing is logged. */
    public static void native_setLogLevel(int level) {
    }

    public static void setOnCodecSelectListener(OnCodecSelectListener listener) {
        onCodecSelectListener = listener;
    }

    /**
     * Of all options only the player ones "mediacodec" and "start-on-prepared" are ever read here;
     * ijkplayer hands format, codec and sws options to its FFmpeg core.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    private long playerOption(String name) {
        Object value = options.get(OPT_CATEGORY_PLAYER + ":" + name);
        if (value instanceof Long) {
            return (Long) value;
        }
        try {
            return value == null ? 0 : Long.parseLong((String) value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** No wake lock is held: nothing plays. */
    public void setWakeMode(Context context, int mode) {
    }

    public void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (state != State.IDLE) {
            throw new IllegalStateException("setDataSource in state " + state);
        }
        this.context = context;
        dataSource = uri;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoWidth = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (RuntimeException e) {
            // A source without readable metadata still plays, with no duration or size.
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        state = State.INITIALIZED;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void prepareAsync() {
        if (state != State.INITIALIZED && state != State.STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        state = State.PREPARING;
        handler.post(prepareTask);
    }

    private void onPrepareDone() {
        if (state != State.PREPARING) {
            return;
        }
        String scheme = dataSource.getScheme();
        if ((scheme == null || "file".equals(scheme)) && !new File(dataSource.getPath()).exists()) {
            state = State.ERROR;
            if (onErrorListener != null) {
                onErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return;
        }
        if (playerOption("mediacodec") != 0) {
            // The listener gets the container MIME type from the retriever, with profile and level
            // fixed at 0, where ijkplayer reports the video stream's own codec type, profile and
            // level.
            videohardcodecs = onCodecSelectListener == null
                    || onCodecSelectListener.onCodecSelect(mimeType, 0, 0, dataSource.toString());
        } else {
            videohardcodecs = false;
        }
        state = State.PREPARED;
        position = 0;
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
        if (state == State.PREPARED && (startRequested || playerOption("start-on-prepared") != 0)) {
            start();
        }
        startRequested = false;
    }

    public void start() {
        switch (state) {
            case PREPARING:
                startRequested = true;
                break;
            case COMPLETED:
                // played to the end: from the start again
                position = 0;
                // fall through
            case PREPARED:
            case PAUSED:
                state = State.STARTED;
                startedAt = SystemClock.uptimeMillis();
                scheduleCompletion();
                if (onBufferingUpdateListener != null) {
                    // The whole source counts as buffered.
                    final IjkMediaPlayer mp = this;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onBufferingUpdateListener != null) {
                                onBufferingUpdateListener.onBufferingUpdate(mp, 100, 100);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    public void pause() {
        if (state == State.PREPARING) {
            startRequested = false;
        } else if (state == State.STARTED) {
            position = getCurrentPosition();
            state = State.PAUSED;
            handler.removeCallbacks(completionTask);
        }
    }

    public void seekTo(long msec) {
        if (state != State.PREPARED && state != State.STARTED && state != State.PAUSED
                && state != State.COMPLETED) {
            return;
        }
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        if (state == State.STARTED) {
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        } else if (state == State.COMPLETED) {
            state = State.PAUSED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null && state != State.END) {
                    onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completionTask);
        if (duration > 0) {
            handler.postAtTime(completionTask, startedAt + duration - position);
        }
    }

    private void onPlaybackEnd() {
        if (state != State.STARTED) {
            return;
        }
        if (looping) {
            position = 0;
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
            return;
        }
        position = duration;
        state = State.COMPLETED;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    public void stop() {
        if (state == State.IDLE || state == State.END) {
            return;
        }
        handler.removeCallbacks(prepareTask);
        handler.removeCallbacks(completionTask);
        startRequested = false;
        position = 0;
        state = State.STOPPED;
    }

    public boolean isPlaying() {
        return state == State.STARTED;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        if (state != State.STARTED) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - startedAt;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** The size read from the source's metadata, 0 until prepared. */
    @Override
    public int getVideoWidth() {
        return isPrepared() ? videoWidth : 0;
    }

    @Override
    public int getVideoHeight() {
        return isPrepared() ? videoHeight : 0;
    }

    private boolean isPrepared() {
        return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                || state == State.COMPLETED;
    }

    /**
     * Null until prepared; then a Bundle with the stream list (one video stream with its size)
     * and no source-level values.
     */
    public Bundle getMediaMeta() {
        if (!isPrepared()) {
            return null;
        }
        Bundle stream = new Bundle();
        stream.putString("type", "video");
        stream.putInt("width", videoWidth);
        stream.putInt("height", videoHeight);
        ArrayList<Bundle> streams = new ArrayList<>();
        streams.add(stream);
        Bundle meta = new Bundle();
        meta.putParcelableArrayList(IjkMediaMeta.KEY_STREAMS, streams);
        return meta;
    }

    /**
     * Copies the source's frame at the current position, as the platform's
     * MediaMetadataRetriever gives it, scaled into bitmap; false when there is none.
     */
    public boolean getCurrentFrame(Bitmap bitmap) {
        if (!isPrepared()) {
            return false;
        }
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, dataSource);
            frame = retriever.getFrameAtTime(getCurrentPosition() * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            // no frame to copy
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        if (frame == null) {
            return false;
        }
        new Canvas(bitmap).drawBitmap(frame, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        return true;
    }

    /** Nothing is drawn on the surface. */
    public void setSurface(Surface surface) {
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Nothing sounds. */
    public void setVolume(float leftVolume, float rightVolume) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    /** No info (rendering start, buffering) is reported. */
    public void setOnInfoListener(OnInfoListener listener) {
    }

    /** No statistics are reported. */
    public void setOnDetuStatisticsListener(OnDetuStatisticsListener listener) {
    }

    public void resetListeners() {
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        onBufferingUpdateListener = null;
        onSeekCompleteListener = null;
    }

    /** Back to idle: a new data source can be set. */
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        state = State.IDLE;
        dataSource = null;
        duration = 0;
        videoWidth = 0;
        videoHeight = 0;
        position = 0;
        startRequested = false;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        resetListeners();
        state = State.END;
    }
}
