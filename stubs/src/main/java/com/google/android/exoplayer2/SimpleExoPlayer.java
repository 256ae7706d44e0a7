// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this app calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

/** Plays through android.media.MediaPlayer; the state follows ExoPlayer's STATE_* model. */
public class SimpleExoPlayer implements ExoPlayer {
    private final Context context;
    private MediaPlayer mediaPlayer;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int bufferedPercent;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void prepare(MediaSource mediaSource) {
        releaseMediaPlayer();
        // Any MediaSource other than ExtractorMediaSource throws a ClassCastException here, while
        // ExoPlayer accepts every MediaSource.
        Uri uri = ((ExtractorMediaSource) mediaSource).getUri();
        boolean local = uri.getScheme() == null || "file".equals(uri.getScheme());
        bufferedPercent = local ? 100 : 0;
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(p -> {
            if (p == mediaPlayer) {
                state = STATE_READY;
                if (playWhenReady) {
                    p.start();
                }
            }
        });
        mp.setOnCompletionListener(p -> {
            if (p == mediaPlayer) {
                state = STATE_ENDED;
            }
        });
        mp.setOnBufferingUpdateListener((p, percent) -> bufferedPercent = percent);
        // Errors release the player and return to STATE_IDLE silently. ExoPlayer reports them to
        // its listeners as an ExoPlaybackException.
        mp.setOnErrorListener((p, what, extra) -> {
            if (p == mediaPlayer) {
                releaseMediaPlayer();
            }
            return true;
        });
        try {
            if (uri.getScheme() == null) {
                mp.setDataSource(uri.toString());
            } else if (local) {
                mp.setDataSource(uri.getPath());
            } else {
                mp.setDataSource(context, uri);
            }
            state = STATE_BUFFERING;
            mp.prepareAsync();
        } catch (Exception e) {
            releaseMediaPlayer();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (state != STATE_READY) {
            return;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        // Gives 0 while nothing is prepared, where ExoPlayer returns C.TIME_UNSET.
        return isPrepared() ? Math.max(0, mediaPlayer.getDuration()) : 0;
    }

    public long getCurrentPosition() {
        if (state == STATE_ENDED) {
            return getDuration();
        }
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getBufferedPosition() {
        return Math.max(getCurrentPosition(), getDuration() * bufferedPercent / 100);
    }

    /** From ENDED a seek makes the track ready again and resumes it when playWhenReady is set. */
    public void seekTo(long positionMs) {
        if (!isPrepared()) {
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        if (state == STATE_ENDED) {
            state = STATE_READY;
            if (playWhenReady) {
                mediaPlayer.start();
            }
        }
    }

    public void stop() {
        releaseMediaPlayer();
    }

    public void release() {
        releaseMediaPlayer();
    }

    private boolean isPrepared() {
        return state == STATE_READY || state == STATE_ENDED;
    }

    private void releaseMediaPlayer() {
        state = STATE_IDLE;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
