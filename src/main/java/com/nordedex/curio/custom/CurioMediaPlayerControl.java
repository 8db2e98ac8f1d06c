package com.nordedex.curio.custom;

import android.media.MediaPlayer;

import com.nordedex.util.VideoControllerView;

/**
 * The controller's interface over a MediaPlayer. As for any ad, buffering is reported as 0 and
 * pause, seeking and full screen as unavailable.
 */
public class CurioMediaPlayerControl implements VideoControllerView.MediaPlayerControl {
    private final MediaPlayer mMediaPlayer;

    public CurioMediaPlayerControl(MediaPlayer mediaPlayer) {
        this.mMediaPlayer = mediaPlayer;
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mMediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {
        // not in use
    }

    @Override
    public void setMute(boolean mute) {
        if (mute) {
            mMediaPlayer.setVolume(0f, 0f);
        } else {
            mMediaPlayer.setVolume(1f, 1f);
        }
    }
}
