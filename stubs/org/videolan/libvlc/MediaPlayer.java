// Stand-in for the video player library, which cannot render video here; this renders nothing.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays without decoding: play() opens the media's HTTP address on a background thread (GET,
 * a few bytes read), then reports Playing, or EncounteredError when the request fails, the
 * server answers an HTTP error or sends no bytes. The position runs with SystemClock
 * .elapsedRealtime() while playing. The length is taken from the server's
 * "X-Content-Duration" header (seconds, may have a fraction); without it the length is 0
 * (unknown, as for live streams) and the stream never ends. With a length, EndReached comes
 * when the position reaches it. Nothing is decoded, so once opened the player reports the fixed
 * frame size VIDEO_WIDTH x VIDEO_HEIGHT when a view is attached. Call every method on the main
 * thread; events are delivered on the main looper.
 */
public class MediaPlayer {

    public static final int VIDEO_WIDTH = 1280;
    public static final int VIDEO_HEIGHT = 720;

    private static final int STATE_IDLE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;

    private static final int OPEN_TIMEOUT_MILLIS = 10 * 1000;
    private static final int BYTES_TO_READ = 188;

    public static class Event {
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int EndReached = 3;
        public static final int EncounteredError = 4;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Media media;
    private EventListener eventListener;
    private SurfaceView videoView;
    private int state = STATE_IDLE;
    // Every open and stop counts up, so answers and events of an older open are dropped.
    private int openId;
    // The position at playingSinceMillis (while playing) or the position itself (otherwise).
    private long positionMillis;
    private long playingSinceMillis;
    private long lengthMillis;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_PLAYING) {
                return;
            }
            if (getTime() >= lengthMillis) {
                positionMillis = lengthMillis;
                state = STATE_IDLE;
                dispatch(Event.EndReached);
            } else {
                scheduleEndCheck();
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void attachViews(SurfaceView view) {
        videoView = view;
    }

    /**
     * Stops what plays and takes the new media; its length is unknown until it is opened.
     */
    public void setMedia(Media media) {
        stop();
        this.media = media;
        lengthMillis = 0;
    }

    /**
     * Opens the media, or resumes it when paused.
     */
    public void play() {
        if (media == null || state == STATE_OPENING || state == STATE_PLAYING) {
            return;
        }
        if (state == STATE_PAUSED) {
            startClock();
            post(Event.Playing);
            return;
        }
        // Played to its end: the next play starts over.
        if (lengthMillis > 0 && positionMillis >= lengthMillis) {
            positionMillis = 0;
        }
        state = STATE_OPENING;
        openId++;
        post(Event.Opening);
        open(openId, media.getUri().toString());
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            positionMillis = getTime();
            state = STATE_PAUSED;
            mainHandler.removeCallbacks(endCheck);
        }
    }

    public void stop() {
        openId++;
        mainHandler.removeCallbacks(endCheck);
        state = STATE_IDLE;
        positionMillis = 0;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public long getTime() {
        if (state != STATE_PLAYING) {
            return positionMillis;
        }
        long time = positionMillis + SystemClock.elapsedRealtime() - playingSinceMillis;
        return lengthMillis > 0 ? Math.min(time, lengthMillis) : time;
    }

    /**
     * Seeks; kept for the next play when not playing. Clamped to the length when it is known.
     */
    public void setTime(long timeMillis) {
        positionMillis = Math.max(0, lengthMillis > 0 ? Math.min(timeMillis, lengthMillis) : timeMillis);
        if (state == STATE_PLAYING) {
            startClock();
        }
    }

    /**
     * 0 while unknown.
     */
    public long getLength() {
        return lengthMillis;
    }

    public int getVideoWidth() {
        return hasVideo() ? VIDEO_WIDTH : 0;
    }

    public int getVideoHeight() {
        return hasVideo() ? VIDEO_HEIGHT : 0;
    }

    public void release() {
        stop();
        media = null;
        eventListener = null;
        videoView = null;
    }

    private boolean hasVideo() {
        return videoView != null && (state == STATE_PLAYING || state == STATE_PAUSED);
    }

    private void startClock() {
        state = STATE_PLAYING;
        playingSinceMillis = SystemClock.elapsedRealtime();
        scheduleEndCheck();
    }

    private void scheduleEndCheck() {
        mainHandler.removeCallbacks(endCheck);
        if (lengthMillis > 0) {
            mainHandler.postDelayed(endCheck, Math.max(0, lengthMillis - getTime()));
        }
    }

    private void open(final int id, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long length = readStream(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpened(id, length);
                    }
                });
            }
        }, "stand-in player").start();
    }

    /**
     * @return the length in milliseconds (0 unknown), or -1 when the stream cannot be read
     */
    private static long readStream(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(OPEN_TIMEOUT_MILLIS);
            connection.setReadTimeout(OPEN_TIMEOUT_MILLIS);
            if (connection.getResponseCode() / 100 != 2) {
                return -1;
            }
            InputStream inputStream = connection.getInputStream();
            try {
                if (inputStream.read(new byte[BYTES_TO_READ]) <= 0) {
                    return -1;
                }
            } finally {
                inputStream.close();
            }
            return parseDuration(connection.getHeaderField("X-Content-Duration"));
        } catch (IOException | ClassCastException e) {
            // ClassCastException: not an HTTP address
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static long parseDuration(String seconds) {
        if (seconds == null) {
            return 0;
        }
        try {
            return Math.max(0, Math.round(Double.parseDouble(seconds.trim()) * 1000));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void onOpened(int id, long length) {
        if (id != openId || state != STATE_OPENING) {
            return;
        }
        if (length < 0) {
            state = STATE_IDLE;
            dispatch(Event.EncounteredError);
            return;
        }
        lengthMillis = length;
        startClock();
        dispatch(Event.Playing);
    }

    private void post(final int type) {
        final int id = openId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (id == openId) {
                    dispatch(type);
                }
            }
        });
    }

    private void dispatch(int type) {
        if (eventListener != null) {
            eventListener.onEvent(new Event(type));
        }
    }
}
