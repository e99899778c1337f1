// Stand-in for BetterVideoPlayer (com.halilibo.bettervideoplayer): a VideoView with a play/pause control overlay.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

public class BetterVideoPlayer extends FrameLayout {
    private final VideoView video;
    private final ImageButton control;
    private BetterVideoCallback callback;
    private boolean autoPlay, prepared, startWhenPrepared;

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Builds only a VideoView and one centred play/pause button in this stub, while the
        // library's player also has a seek bar, position and duration labels and a loading
        // indicator, none of which exist here.
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        control = new ImageButton(context);
        control.setBackgroundColor(Color.TRANSPARENT);
        control.setOnClickListener(v -> {
            if (isPlaying()) pause();
            else start();
        });
        addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        showState(false);
        video.setOnPreparedListener(mp -> {
            prepared = true;
            if (mp != null) mp.setOnBufferingUpdateListener((p, percent) -> {
                if (callback != null) callback.onBuffering(percent);
            });
            if (callback != null) callback.onPrepared(this);
            if (autoPlay || startWhenPrepared) start();
        });
        video.setOnCompletionListener(mp -> {
            showState(false);
            if (callback != null) callback.onCompletion(this);
        });
        video.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            showState(false);
            if (callback != null) callback.onError(this, new Exception("MediaPlayer error " + what + "/" + extra));
            return true;
        });
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setSource(Uri source) {
        prepared = false;
        startWhenPrepared = false;
        video.setVideoURI(source);
        showState(false);
        if (callback != null) callback.onPreparing(this);
    }

    // Before the source is prepared this only asks for playback to begin once it is.
    public void start() {
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        startWhenPrepared = false;
        video.start();
        showState(true);
        if (callback != null) callback.onStarted(this);
    }

    public void pause() {
        startWhenPrepared = false;
        if (!video.isPlaying()) return;
        video.pause();
        showState(false);
        if (callback != null) callback.onPaused(this);
    }

    // Releases the media; a stopped player plays again only after start() (autoplay is dropped).
    public void stop() {
        video.stopPlayback();
        prepared = false;
        startWhenPrepared = false;
        autoPlay = false;
        showState(false);
    }

    public boolean isPlaying() {
        return video.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getDuration() {
        return video.getDuration();
    }

    public void showControls() {
        control.setVisibility(VISIBLE);
        if (callback != null) callback.onToggleControls(this, true);
    }

    public void hideControls() {
        control.setVisibility(GONE);
        if (callback != null) callback.onToggleControls(this, false);
    }

    private void showState(boolean playing) {
        control.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
