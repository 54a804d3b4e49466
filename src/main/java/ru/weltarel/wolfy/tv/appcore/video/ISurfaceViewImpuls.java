package ru.weltarel.wolfy.tv.appcore.video;

import android.support.annotation.Nullable;

/**
 * A video player drawn on a surface, as the player screens drive it. Times are in milliseconds.
 * The listeners are called on the main thread.
 */
public interface ISurfaceViewImpuls {

    /**
     * 0 before the stream has started.
     */
    long getCurrentPosition();

    /**
     * 0 or less while the length is not known (live streams never have one).
     */
    long getDuration();

    boolean isPlaying();

    void seekTo(int positionMilliseconds);

    /**
     * Plays the stream of setVideoPath, or resumes it after pause.
     */
    void start();

    void pause();

    void stop();

    /**
     * One of the aspect modes 0 best fit, 1 fit horizontal, 2 fit vertical, 3 fill, 4 16:9,
     * 5 4:3, 6 original size.
     */
    void setVideoViewAspect(int aspectMode);

    void resetVideoViewAspect();

    /**
     * Replaces the stream; a stream that is playing stops.
     */
    void setVideoPath(String url);

    void setOnBufferingEventListener(OnBufferingEventListener listener);

    void setOnErrorListener(OnErrorMessageListener listener);

    void setOnPlayingStartListener(OnPlayerStartListener listener);

    void setOnCompletionListener(OnVideoCompletionListener listener);

    interface OnBufferingEventListener {
        void onBufferingStart();

        void onBufferingStop();
    }

    interface OnErrorMessageListener {
        /**
         * @return true when the error was handled
         */
        boolean onErrorMessage(@Nullable String payload);
    }

    interface OnPlayerStartListener {
        /**
         * @param duration the length in milliseconds, 0 when not known
         */
        void onPlayerStart(int duration);
    }

    interface OnVideoCompletionListener {
        void onCompletion();
    }
}
