package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls;

/**
 * The player of the player screens: a libVLC player drawing on the surface, which is sized
 * inside the container by the aspect mode. The libVLC objects live from onStart (or the first
 * use) to onStop. libVLC delivers its events on the main thread, so the listeners are called
 * there.
 */
public class VlcSurfacePresenter<S extends SurfaceView, C extends FrameLayout> implements ISurfaceViewImpuls {

    // the aspect modes of setVideoViewAspect, as PlayerFragment numbers them
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;

    // Hides the status and navigation bars; sticky, so a tap on the video is not taken by the
    // system to bring them back.
    private static final int FULLSCREEN_UI_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final Context context;
    private S surfaceView;
    private C container;
    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    @Nullable
    private String videoPath;
    private int aspectMode = SURFACE_BEST_FIT;
    private boolean fullScreenMode = false;
    private boolean buffering = false;
    // what onStop interrupted, for onStart
    private boolean resumeOnStart = false;
    private long resumePosition = 0;

    private OnBufferingEventListener onBufferingEventListener;
    private OnErrorMessageListener onErrorMessageListener;
    private OnPlayerStartListener onPlayerStartListener;
    private OnVideoCompletionListener onVideoCompletionListener;

    private final Runnable applyAspect = new Runnable() {
        @Override
        public void run() {
            updateSurfaceLayout();
        }
    };

    // The surface size depends on the container size, which changes with fullscreen and
    // rotation. The new size is applied after the layout pass, not inside it.
    private final View.OnLayoutChangeListener containerLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                v.removeCallbacks(applyAspect);
                v.post(applyAspect);
            }
        }
    };

    private final MediaPlayer.EventListener playerEventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    setBuffering(true);
                    break;
                case MediaPlayer.Event.Playing:
                    setBuffering(false);
                    // the video size is known from here on
                    updateSurfaceLayout();
                    if (onPlayerStartListener != null) {
                        onPlayerStartListener.onPlayerStart((int) mediaPlayer.getLength());
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    if (onVideoCompletionListener != null) {
                        onVideoCompletionListener.onCompletion();
                    }
                    break;
                case MediaPlayer.Event.EncounteredError:
                    setBuffering(false);
                    if (onErrorMessageListener != null) {
                        onErrorMessageListener.onErrorMessage(videoPath);
                    }
                    break;
            }
        }
    };

    public VlcSurfacePresenter(Context context) {
        this.context = context;
    }

    /**
     * The surface the video is drawn on and the container that holds it; the container's size
     * bounds the aspect modes.
     */
    public void setViews(S surfaceView, C container) {
        if (this.container != null) {
            this.container.removeOnLayoutChangeListener(containerLayoutListener);
        }
        this.surfaceView = surfaceView;
        this.container = container;
        container.addOnLayoutChangeListener(containerLayoutListener);
        if (mediaPlayer != null) {
            mediaPlayer.attachViews(surfaceView);
        }
        applyFullScreenMode();
    }

    /**
     * In fullscreen the system bars are hidden over the video.
     */
    public void setFullScreenMode(boolean fullScreen) {
        fullScreenMode = fullScreen;
        applyFullScreenMode();
    }

    public void onStart() {
        createPlayer();
        if (resumeOnStart) {
            resumeOnStart = false;
            mediaPlayer.play();
            if (resumePosition > 0) {
                mediaPlayer.setTime(resumePosition);
            }
        }
    }

    /**
     * Frees the player while the screen is not visible; what was playing continues in onStart,
     * at the same position when the stream has a length.
     */
    public void onStop() {
        if (mediaPlayer == null) {
            return;
        }
        resumeOnStart = mediaPlayer.isPlaying();
        resumePosition = mediaPlayer.getLength() > 0 ? mediaPlayer.getTime() : 0;
        stop();
        mediaPlayer.release();
        mediaPlayer = null;
        libVLC.release();
        libVLC = null;
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getTime();
    }

    @Override
    public long getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getLength();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(int positionMilliseconds) {
        if (mediaPlayer != null) {
            mediaPlayer.setTime(positionMilliseconds);
        }
    }

    @Override
    public void start() {
        createPlayer();
        mediaPlayer.play();
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // a stop ends an open that was still buffering
        setBuffering(false);
    }

    @Override
    public void setVideoViewAspect(int aspectMode) {
        this.aspectMode = aspectMode;
        updateSurfaceLayout();
    }

    @Override
    public void resetVideoViewAspect() {
        setVideoViewAspect(SURFACE_BEST_FIT);
    }

    @Override
    public void setVideoPath(String url) {
        videoPath = url;
        createPlayer();
        setBuffering(false);
        mediaPlayer.setMedia(new Media(libVLC, Uri.parse(url)));
    }

    @Override
    public void setOnBufferingEventListener(OnBufferingEventListener listener) {
        onBufferingEventListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorMessageListener listener) {
        onErrorMessageListener = listener;
    }

    @Override
    public void setOnPlayingStartListener(OnPlayerStartListener listener) {
        onPlayerStartListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnVideoCompletionListener listener) {
        onVideoCompletionListener = listener;
    }

    /**
     * Makes the libVLC objects unless they exist, with the views and the stream known so far.
     */
    private void createPlayer() {
        if (mediaPlayer != null) {
            return;
        }
        libVLC = new LibVLC(context);
        mediaPlayer = new MediaPlayer(libVLC);
        mediaPlayer.setEventListener(playerEventListener);
        if (surfaceView != null) {
            mediaPlayer.attachViews(surfaceView);
        }
        if (videoPath != null) {
            mediaPlayer.setMedia(new Media(libVLC, Uri.parse(videoPath)));
        }
    }

    private void setBuffering(boolean buffering) {
        if (this.buffering == buffering) {
            return;
        }
        this.buffering = buffering;
        if (onBufferingEventListener != null) {
            if (buffering) {
                onBufferingEventListener.onBufferingStart();
            } else {
                onBufferingEventListener.onBufferingStop();
            }
        }
    }

    private void applyFullScreenMode() {
        if (surfaceView != null) {
            surfaceView.setSystemUiVisibility(fullScreenMode ? FULLSCREEN_UI_FLAGS : View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Sizes the surface, centred in the container, for the aspect mode. Until both the container
     * and the video have a size the surface fills the container. A surface larger than the
     * container is cropped by it.
     */
    private void updateSurfaceLayout() {
        if (surfaceView == null || container == null) {
            return;
        }
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        int videoWidth = mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        if (containerWidth > 0 && containerHeight > 0 && videoWidth > 0 && videoHeight > 0) {
            double videoAspect = (double) videoWidth / videoHeight;
            int width = containerWidth;
            int height = containerHeight;
            switch (aspectMode) {
                case SURFACE_FIT_HORIZONTAL:
                    height = (int) Math.round(containerWidth / videoAspect);
                    break;
                case SURFACE_FIT_VERTICAL:
                    width = (int) Math.round(containerHeight * videoAspect);
                    break;
                case SURFACE_FILL:
                    // stretched to the container
                    break;
                case SURFACE_ORIGINAL:
                    width = videoWidth;
                    height = videoHeight;
                    break;
                default:
                    // best fit, 16:9 and 4:3: the largest picture of the aspect that fits whole
                    if (aspectMode == SURFACE_16_9) {
                        videoAspect = 16.0 / 9.0;
                    } else if (aspectMode == SURFACE_4_3) {
                        videoAspect = 4.0 / 3.0;
                    }
                    if (videoAspect > (double) containerWidth / containerHeight) {
                        height = (int) Math.round(containerWidth / videoAspect);
                    } else {
                        width = (int) Math.round(containerHeight * videoAspect);
                    }
                    break;
            }
            layoutParams.width = width;
            layoutParams.height = height;
        }
        surfaceView.setLayoutParams(layoutParams);
    }
}
