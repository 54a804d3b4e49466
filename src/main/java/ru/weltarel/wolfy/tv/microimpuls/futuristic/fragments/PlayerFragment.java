/*
 * A fragment that plays a channel stream through a VlcSurfacePresenter on a SurfaceView and lays
 * an overlay of play/pause, lock, size and seek controls over it. The overlay hides itself through
 * the main-looper Handler. setStreamData stores the URL and calls preparePlayer to wire the
 * listeners and set the path. runPlayer or resumePlayer then starts playback, but only once the
 * fragment is resumed and autoplay or forcePlaying allows it, so playback begins at whichever of
 * setStreamData and onResume comes second. In archive mode a seek asks the middleware through
 * ProgramUrlLoader for a new URL at the target offset and restarts the stream, and mForcedTime
 * records where that stream starts within the program. Screen mode, program id, report id and the
 * reporting channel are static, so every instance shares them, and each screen-mode change is
 * posted on the event bus.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import java.lang.reflect.Method;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.gui.dialogs.AdvOptionsDialog;
import org.videolan.vlc.util.AndroidDevices;
import org.videolan.vlc.util.Strings;
import org.videolan.vlc.util.Util;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.VlcSurfacePresenter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramUrlLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.vlc.ReportsPush;

/**
 * Card with ImpulsSurfaceView player and impuls channel information
 */

public class  PlayerFragment extends Fragment implements View.OnClickListener {
    /**
     * The VlcSurfacePresenter built in onCreateView, reached through its interface; every playback
     * call goes through it, so methods that use it need the view to exist.
     */
    private ISurfaceViewImpuls player; // class ISurfaceViewImpuls
    private View playerUiContainer;
    /**
     * Milliseconds the overlay stays up while playing; OVERLAY_INFINITE means no FADE_OUT message
     * is scheduled at all.
     */
    private static final int OVERLAY_TIMEOUT = 4000;
    private static final int OVERLAY_INFINITE = -1;
    /**
     * Message codes handled by mHandler.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT_INFO = 3;
    private static final String PREF_TIPS_SHOWN = "video_player_tips_shown";
    private View mRootView;
    private FrameLayout videoViewContainer;
    /**
     * Index into the SURFACE_* aspect modes below; it is saved per orientation under its own
     * preference key and read back in onCreateView.
     */
    private int mCurrentSize;
    protected ImageView mPlayPause;       // play/pause
    private ImageView mAdvOptions = null;
    protected SeekBar mSeekbar;
    private ImageView mSize;              // zoom screen
    private ImageView mLock;              // lock screen
    protected TextView mTime;
    protected TextView mLength;
    private TextView mInfo;

    private FrameLayout shadow;
    private ImageView preview;
    private static final int SCREEN_MODE_PREVIEW = 0;
    private static final int SCREEN_MODE_WEAK_FULLSCREEN = 1;
    private static final int SCREEN_MODE_REGULAR_FULLSCREEN = 2;
    /**
     * Static, so it outlives view recreation and is shared by all instances; onCreateView turns
     * weak fullscreen back into preview and then works out again whether it applies.
     */
    private static int screenMode = SCREEN_MODE_PREVIEW; //0 - preview, 1 - weak fullscreen, 2 - regular fullscreen
    private VlcSurfacePresenter<SurfaceView, FrameLayout> vlcSurfacePresenter;

    // video aspect modes, cycled by resizeVideo()
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;


    /**
     * Null makes seek() always request a fresh URL in archive mode; it is set by setStreamData or
     * by the middleware callback after a seek.
     */
    @Nullable
    private String streamUrl;
    /**
     * Created in onResume and dropped in cleanUI, so outside those points the touch listener skips
     * gesture handling.
     */
    private GestureDetector gd;
    //Show/Hide Overlay-------------------------------------------------------------------------------
    private int mOverlayTimeout = 0;
    /**
     * True while the overlay controls are visible; the SHOW_PROGRESS loop only reschedules itself
     * while this holds.
     */
    private boolean mShowing;
    /**
     * The bar holding the seekbar and the time labels; its layout width is adjusted in
     * onCreateView.
     */
    protected View mOverlayProgress;
    private View mOverlayInfo;           //info text
    private View mOverlayTips;

    //Touch Event UI Overlay timeout------------------------------------------------------------------
    boolean fragmentResumed = false;
    private boolean autoplayEnabled;
    boolean isStreamUrlSpecified = false;
    /**
     * These keys are used both in the saved-instance bundle and in SharedPreferences, where
     * onResume reads them back.
     */
    private static final String PLAYING_STATE = "isPlaying";
    private static final String FRAGMENT_PAUSED_AT_CHANNEL_ID = "lastPlayedChannelId";
    /**
     * Report sender built in startReporting; reportsPushReportId holds the report id it was built
     * with, so a changed id forces a new one.
     */
    private ReportsPush reportsPush = null;
    private int reportsPushReportId;
    /**
     * Static: program id, report id and reporting channel are shared by every instance; -1 for the
     * channel means no channel has been set.
     */
    private static long programId = 0;
    private static int reportId = 0;
    private static int channelIdForReporting = -1;
    /**
     * Taken from the player state in onPause and from the saved preferences in onResume when the
     * saved channel matches; like autoplayEnabled, it lets runPlayer start playback.
     */
    private boolean forcePlaying = false;//после смены фрагмента
    private boolean isArchiveMode = false;
    private boolean isVideoFilmMode = false;

    private int mScreenOrientation;
    private int mScreenOrientationLock;
    /**
     * Program bounds in seconds in archive mode, as getLength and seek multiply them by 1000; both
     * are zeroed when archive mode is switched off.
     */
    private long UTSBeginTime;
    private long UTSEndTime;

    @Deprecated
    boolean vodUrlRequested = false;

    //Touch Event UI Overlay-----------------------------------------------------------
    private static final int TOUCH_NONE = 0;
    private int mTouchAction = TOUCH_NONE;
    // Fragment resizing
    private boolean isFullscreenModeForced = false;

    //---------------------------------------------------------------------------------

    @Nullable
    private String previewUrl;
    /**
     * The view that had focus when the overlay hid; showOverlayTimeout gives focus back to it.
     */
    private View mObjectFocused;
    private boolean mIsLocked = false;
    private boolean mDisplayRemainingTime = false;
    /**
     * -1 means unset. In archive mode it is the program offset at which the current stream begins,
     * and it is added to the player position. In film mode it is a seek target that getTime
     * reports until the player catches up.
     */
    protected long mForcedTime = -1;
    /**
     * Player position read just before the last seek, which getTime compares with the forced time.
     */
    protected long mLastTime = -1;
    /**
     * Subtracted from the begin time when the URL for a seek position is requested.
     */
    private int deviceTimeOffsetSeconds;
    private String authKey;
    /**
     * Static position in milliseconds saved on pause; -1 means none, and resumePlayer seeks back
     * to it.
     */
    protected static long mPauseTime = -1;
    private boolean mDragging;
    /**
     * Set by setVodTime when the program id differs from the last one, which stops resumePlayer
     * from returning to an old pause position.
     */
    private boolean isProgramIdChanged = false;

    /**
     * The seek happens only when the thumb is released, using the last progress value; while
     * dragging, the target time is only shown as info text.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Remembers whether the last progress change came from the user, because
        // onStopTrackingTouch does not get that flag.
        boolean isSeekedFromUser;
        private int progressInMs;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            // Keeps the overlay up for the whole drag; onStopTrackingTouch then returns it to the
            // normal timeout.
            showOverlayTimeout(OVERLAY_INFINITE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;

            // The activity is checked because the callback can arrive while the fragment is
            // detached or its activity is finishing.
            if (getActivity() != null && !getActivity().isFinishing() && isSeekedFromUser && isSeekable()) {
                navigateToProgramPosition(progressInMs);
            }
            showOverlay(true);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progressInMilliseconds, boolean fromUser) {
            progressInMs = progressInMilliseconds;
            isSeekedFromUser = fromUser;
            if (fromUser && isSeekable()) {
                showInfo(Strings.millisToString(progressInMs), 1000);
            }
        }
    };

    /**
     * Runs on the main looper, so the fade and progress callbacks can touch views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hideOverlay(false);
                    break;
                case SHOW_PROGRESS:
                    int pos = setOverlayProgress();
                    if (canShowProgress()) {
                        msg = mHandler.obtainMessage(SHOW_PROGRESS);
                        // Schedules the next tick on the next whole second of position: at 12345
                        // ms the delay is 1000 - 345 = 655 ms, so the next update lands near
                        // 13000.
                        mHandler.sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case FADE_OUT_INFO:
                    fadeOutInfo();
                    break;
            }
            return true;
        }
    });

    /**
     * Shows the program time and length on the seekbar and labels and returns the time. In archive
     * mode the player counts from the start of the current stream, so a forced time of 600000 plus
     * a position of 15000 gives 615000.
     */
    private int setOverlayProgress() {
        int time = (int) player.getCurrentPosition();
        if ((isArchiveMode) && mForcedTime != -1) {
            time += mForcedTime;
        }
        int length = (int) getLength();
        mSeekbar.setMax(length);
        mSeekbar.setProgress(time);
        if (time >= 0) {
            mTime.setText(Strings.millisToString(time));
        }
        if (length >= 0) {
            // In remaining-time mode, a length of 3600000 and a time of 615000 show 2985000 ms
            // with a minus sign; the non-breaking space keeps the sign on the same line as the
            // number.
            mLength.setText(mDisplayRemainingTime && length > 0
                    ? "-\u00A0" + Strings.millisToString(length - time)
                    : Strings.millisToString(length));
        }
        return time;
    }

    /**
     * The progress loop stops while the thumb is dragged, the overlay is hidden or playback is not
     * running.
     */
    private boolean canShowProgress() {
        return !mDragging && mShowing && player != null && player.isPlaying();
    }

    /**
     * Builds the player view: it restores the aspect mode saved for the current orientation
     * (SURFACE_FILL when none), decides the screen mode, looks up the overlay views, and puts a
     * new SurfaceView into the container under the presenter.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isStreamUrlSpecified = false;
        View inflatedView = inflater.inflate(R.layout.player_vlc_layout, container, false);

        final SharedPreferences mSettings = AppVariables.getAppSharedPreferences(getActivity());
        final boolean isOrientationLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isOrientationLandscape)
            mCurrentSize = mSettings.getInt("screen_size_pref_land", SURFACE_FILL);
        else
            mCurrentSize = mSettings.getInt("screen_size_pref_vert", SURFACE_FILL);

        if (screenMode == SCREEN_MODE_WEAK_FULLSCREEN) {//reset weak fullscreen to preview mode
            setScreenModePreview();
        }

        int screenLayoutSizeMask = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // On small and normal screen layouts, landscape turns preview into weak fullscreen;
        // regular fullscreen is left as it is.
        if (screenLayoutSizeMask == Configuration.SCREENLAYOUT_SIZE_NORMAL
                || screenLayoutSizeMask == Configuration.SCREENLAYOUT_SIZE_SMALL) {//small screens
            if (screenMode == SCREEN_MODE_PREVIEW && isOrientationLandscape) {
                setScreenModeWeakFullscreen();
            }
        }
        videoViewContainer = (FrameLayout) inflatedView.findViewById(R.id.vlcContainer);
        shadow = (FrameLayout) inflatedView.findViewById(R.id.playerShadow);
        preview = (ImageView) inflatedView.findViewById(R.id.preview);

        mRootView = inflatedView.findViewById(R.id.player_root);
        mInfo = (TextView) inflatedView.findViewById(R.id.player_overlay_textinfo);
        mOverlayProgress = inflatedView.findViewById(R.id.progress_overlay);
        playerUiContainer = inflatedView.findViewById(R.id.player_ui_container);
        mOverlayInfo = inflatedView.findViewById(R.id.player_overlay_info);

        mLock = (ImageView) inflatedView.findViewById(R.id.lock_overlay_button);

        mPlayPause = (ImageView) inflatedView.findViewById(R.id.player_overlay_play);
        mAdvOptions = (ImageView) inflatedView.findViewById(R.id.player_overlay_adv_function);
        mSize = (ImageView) inflatedView.findViewById(R.id.player_overlay_size);

        mSeekbar = (SeekBar) inflatedView.findViewById(R.id.player_overlay_seekbar);
        mTime = (TextView) inflatedView.findViewById(R.id.player_overlay_time);
        mLength = (TextView) inflatedView.findViewById(R.id.player_overlay_length);

        // The shadow covers the video before the first start; tapping it starts playback through
        // onPlayClick.
        shadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick(v);
            }
        });
        // toggle the overlay on tap
        videoViewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retval = false;
                if (mIsLocked) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!mShowing)
                            showOverlay();
                        else
                            hideOverlay(true);
                    }
                } else if (gd != null && gd.onTouchEvent(event)) {
                    retval = true;
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mTouchAction = TOUCH_NONE;
                            break;
                        case MotionEvent.ACTION_UP:
                            // mTouchAction is reset on ACTION_DOWN, so an UP with no touch action
                            // recorded counts as a plain tap and toggles the overlay.
                            if (mTouchAction == TOUCH_NONE) {
                                if (!mShowing) {
                                    showOverlay();
                                } else {
                                    hideOverlay(true);
                                }
                            }
                            break;
                    }
                }
                // Returning true when the detector consumed the event keeps later events of that
                // gesture coming to this listener.
                return retval;
            }
        });

        // The presenter owns the SurfaceView and its container; the surface is kept out of focus
        // navigation and fills the container.
        vlcSurfacePresenter = new VlcSurfacePresenter<SurfaceView, FrameLayout>(getActivity());
        SurfaceView surfaceView = new SurfaceView(getActivity());
        FrameLayout.LayoutParams layoutParamsMatchParent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(layoutParamsMatchParent);
        surfaceView.setFocusable(false);
        surfaceView.setFocusableInTouchMode(false);
        vlcSurfacePresenter.setViews(surfaceView, videoViewContainer);
        videoViewContainer.addView(surfaceView);

        // player and vlcSurfacePresenter are the same object, used through the interface or the
        // concrete type.
        player = vlcSurfacePresenter;
        if (vlcSurfacePresenter != null) {
            vlcSurfacePresenter.setFullScreenMode(isModeFullscreen());
        }
        //-----------------------------------------
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mOverlayProgress.getLayoutParams();
        if (!AndroidDevices.isPhone() && AndroidDevices.hasNavBar())
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        else
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        mOverlayProgress.setLayoutParams(layoutParams);
        mAdvOptions.setVisibility(View.GONE);

        //---------------------------------------------------------------------------------------------
        mAdvOptions.setOnClickListener(null);

        // From here mAdvOptions is null, so every later null check skips the advanced-options
        // button and it stays hidden with no listener.
        mAdvOptions = null;
        return inflatedView;
    }

    /**
     * Returns the program position in milliseconds, using the forced time while a seek has not yet
     * shown up in the player position.
     */
    protected long getTime() {
        long time = player.getCurrentPosition();
        // In archive mode the stream starts at the forced time, so the program time is their sum,
        // as setOverlayProgress() shows it.
        if (isArchiveMode && mForcedTime != -1)
            return time + mForcedTime;
        if (mForcedTime != -1 && mLastTime != -1) {
            // after a seek, keep reporting the forced time until the player
            // position has moved past the seek target
            if (mLastTime > mForcedTime) {
                if (time > mLastTime || time > mForcedTime) {
                    mForcedTime = -1;
                    mLastTime = -1;
                }
            }
            else if (time > mForcedTime) {
                mForcedTime = -1;
                mLastTime = -1;
            }
        }
        if (mForcedTime != -1)
            time = mForcedTime;
        return time;
    }

    /**
     * Seeks, then sets the time label to the requested value, because setOverlayProgress reads the
     * player position, which may still come from the old stream.
     */
    private void navigateToProgramPosition(int progressInMilliseconds) {
        seek(progressInMilliseconds);
        setOverlayProgress();
        mTime.setText(Strings.millisToString(progressInMilliseconds));
    }

    /**
     * Seeks within the current program, using its length in milliseconds.
     */
    protected void seek(long positionMilliseconds) {
        seek(positionMilliseconds, getLength());
    }

    /**
     * Only films and archive programs can be seeked; live channels hide the seekbar and keep it
     * disabled after unlock.
     */
    private boolean isSeekable() {
        return isVideoFilmMode || isArchiveMode;
    }

    /**
     * Film mode uses the player duration, and UTSEndTime when the duration is not yet known (<=
     * 0). Otherwise the span is seconds times 1000: begin 1000 and end 4600 give 3600000 ms. abs
     * keeps reversed bounds positive, and zeroed bounds give 0.
     */
    private long getLength() {
        if (isVideoFilmMode) {
            long length = player.getDuration();
            if (length <= 0) {
                length = this.UTSEndTime;
            }
            return length;
        }
        return (Math.abs(this.UTSEndTime - this.UTSBeginTime)) * 1000;
    }

    /**
     * Seek in the current playing media to a specific time.
     *
     * @param positionMilliseconds time in milliseconds
     */
    protected void seek(long positionMilliseconds, long lengthMilliseconds) {
        // prevent seek in the future
        if ((UTSBeginTime * 1000 + positionMilliseconds) > System.currentTimeMillis())
            positionMilliseconds = System.currentTimeMillis() - (UTSBeginTime * 1000) - 5 * 1000;

        // Saved for getTime, which compares it with the forced time to tell when the seek has
        // taken effect.
        mLastTime = player.getCurrentPosition();

        // A film that is not an archive program seeks inside the same stream; archive programs
        // need a new URL that starts at the target.
        if ((!isArchiveMode) && isVideoFilmMode) {
            player.seekTo((int) positionMilliseconds);
            mForcedTime = positionMilliseconds;
        }
        else {
            // Skip the URL request when the target is within 5 ms of where the program plays now
            // (the forced time plus the stream position), unless the URL was cleared. A repeated
            // seek to the same spot therefore does not reload the stream.
            if (streamUrl == null || Math.abs(mForcedTime + player.getCurrentPosition() - positionMilliseconds) > 5) {
                getSeekedUrlFromMiddleware(positionMilliseconds);
            }
            // The forced time is set 5 ms below the target. A re-seek to the same target before
            // the stream moves on then differs by exactly 5, which is not more than 5, so the
            // check above treats it as a repeat.
            mForcedTime = positionMilliseconds - 5;
        }
    }


    /**
     * Requests a stream URL that starts at the target. The time sent is in seconds: begin 5000,
     * offset 30 and position 90500 ms give 5000 - 30 + 90 = 5060, since integer division drops the
     * 500 ms.
     */
    private void getSeekedUrlFromMiddleware(long positionInMseconds) {
        ProgramUrlLoader programUrlLoader =
                new ProgramUrlLoader(getActivity(), channelIdForReporting, authKey, programId, UTSBeginTime - deviceTimeOffsetSeconds + positionInMseconds / 1000, new IOnProgramUrlRequestDoneListener() {
                    @Override
                    public void onProgramRequestDone(String urlResult) {
                        // A null result leaves the current stream playing. Otherwise the new URL
                        // replaces it and the player is stopped, rewired and started; runPlayer
                        // still needs the fragment resumed and autoplay or forcePlaying set.
                        if (urlResult != null) {
                            streamUrl = urlResult;
                            player.stop();
                            preparePlayer();
                            runPlayer();
                        }
                    }
                });
        programUrlLoader.execute(AppVariables.getProgramUrl());
        mOverlayProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the detector only when missing; cleanUI nulls it, so each onResume after a pause
     * gets a new one bound to the current activity.
     */
    private void initGestureDetector(Context context) {
        if (gd == null) {
            gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Double tap toggles between preview and regular fullscreen, only when
                    // fullscreen is not forced and a channel is set; the bus event is still posted
                    // when no channel is set.
                    if (!isFullscreenModeForced) {
                        if (channelIdForReporting != -1) {
                            if (player instanceof VlcSurfacePresenter) {
                                // Computed from the mode before the switch below, so the presenter
                                // receives the mode being entered.
                                boolean fullScreen = !isModeFullscreen();

                                ((VlcSurfacePresenter) player).setFullScreenMode(fullScreen);
                            }

                            if (screenMode != SCREEN_MODE_PREVIEW) {

                                // Leaving fullscreen sets SURFACE_FILL for the small view and does
                                // not touch the saved mCurrentSize.
                                if (player != null)
                                    player.setVideoViewAspect(SURFACE_FILL);
                                setScreenModePreview();
                                videoViewContainer.invalidate();
                            }
                            else {
                                showOverlay();
                                if (player != null)
                                    player.setVideoViewAspect(mCurrentSize);

                                setScreenModeRegularFullscreen();
                                if (player != null)
                                    player.setVideoViewAspect(mCurrentSize);
                                showOverlay();
                            }
                            updateOverlayPauseAspectRatio(isModeFullscreen());
                        }
                        applyScreenModeChanges(false);
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long press gives aspect control back to the presenter's own reset.
                    player.resetVideoViewAspect();
                    super.onLongPress(e);
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true from onDown lets the detector follow the rest of the gesture,
                    // which double-tap detection needs.
                    return true;
                }
            });
        }
    }

    /**
     * Reads the display rotation by reflection, so any failure there falls back to ROTATION_0.
     */
    private int getScreenRotation() {
        WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int rotation;
        //Find out if the screen is rotated
        try {
            Method m = display.getClass().getDeclaredMethod("getRotation");
            rotation = (Integer) m.invoke(display);
        } catch (Exception e) {
            rotation = Surface.ROTATION_0;
        }
        return rotation;
    }

    /**
     * Maps codes 99, 101 and 102 to sensor, landscape and portrait. Any other code, such as the
     * 100 from lockScreen, pins the orientation the display shows now.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private int getScreenOrientation(int orientation) {
        int deviceRotation;
        int defaultWidth, defaultHeight;
        // LANDSCAPE is the default, so code 101 stays landscape on versions before Gingerbread.
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        boolean defaultWide;

        switch (orientation) {
            case 99: // sensor
                if (AndroidUtil.isJellyBeanMR2OrLater())
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            case 101: // landscape
                if (AndroidUtil.isGingerbreadOrLater())
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case 102: // portrait
                if (AndroidUtil.isGingerbreadOrLater())
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                // derive the orientation from the current display rotation
                final WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                final Display display = wm.getDefaultDisplay();
                deviceRotation = getScreenRotation();

                defaultWidth = display.getWidth();
                defaultHeight = display.getHeight();
                // Current width and height are swapped back when rotated 90 or 270, giving the
                // natural shape. Example: a 1920x1080 display at ROTATION_90 is naturally tall, so
                // it maps to LANDSCAPE.
                defaultWide = defaultWidth > defaultHeight;

                if (deviceRotation == Surface.ROTATION_90 || deviceRotation == Surface.ROTATION_270)
                    defaultWide = !defaultWide;
                if (defaultWide) {
                    switch (deviceRotation) {
                        case Surface.ROTATION_0:
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_90:
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            if (AndroidUtil.isGingerbreadOrLater())
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            else
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_270:
                            if (AndroidUtil.isGingerbreadOrLater())
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            else
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        default:
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                    }
                } else {
                    switch (deviceRotation) {
                        case Surface.ROTATION_0:
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_90:
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_180:
                            if (AndroidUtil.isGingerbreadOrLater())
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            else
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_270:
                            if (AndroidUtil.isGingerbreadOrLater())
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            else
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        default:
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                    }
                }
                break;
        }

        return requestedOrientation;
    }

    /**
     * Shared click handler for the overlay buttons; the listeners are attached in onResume.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.player_overlay_play) {
            doPlayPause();
        } else if (id == R.id.lock_overlay_button) {
            if (mIsLocked)
                unlockScreen();
            else
                lockScreen();
        } else if (id == R.id.player_overlay_length || id == R.id.player_overlay_time) {
            // The label format changes on the next progress tick, which showOverlay triggers at
            // once.
            mDisplayRemainingTime = !mDisplayRemainingTime;
            showOverlay();
        } else if (id == R.id.player_overlay_size) {
            // Aspect cycling works only in the two fullscreen modes; otherwise a message is shown
            // and the overlay refreshed.
            if (screenMode != SCREEN_MODE_WEAK_FULLSCREEN && screenMode != SCREEN_MODE_REGULAR_FULLSCREEN) {
                showInfo("Только в полноэкранном режиме", 1000);
            }
            else {
                resizeVideo();
            }
            showOverlay();
        } else if (id == R.id.player_overlay_adv_function) {
            showAdvancedOptions();
        }
    }

    /**
     * Opens the advanced options dialog and hides the overlay at once, with a fade.
     */
    public void showAdvancedOptions() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        AdvOptionsDialog advOptionsDialog = new AdvOptionsDialog();
        advOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        advOptionsDialog.show(fm, "fragment_adv_options");

        hideOverlay(false);
    }

    /**
     * Saves the requested orientation and pins the current one: LOCKED on API 18 and later, the
     * computed orientation on older versions. The size button and seekbar are disabled, and while
     * locked the touch listener only toggles the overlay.
     */
    private void lockScreen() {
        if (mScreenOrientation != 100) {
            mScreenOrientationLock = getActivity().getRequestedOrientation();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            else
                getActivity().setRequestedOrientation(getScreenOrientation(100));
        }
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.ic_locked_circle);
        mSize.setEnabled(false);
        mSeekbar.setEnabled(false);
        hideOverlay(true);
        mIsLocked = true;
    }

    /**
     * Restores the orientation saved by lockScreen. Clearing mShowing forces showOverlayTimeout to
     * show the play and size buttons again, which were left hidden while locked.
     */
    private void unlockScreen() {
        if (mScreenOrientation != 100)
            getActivity().setRequestedOrientation(mScreenOrientationLock);
        showInfo(R.string.unlocked, 1000);
        mLock.setImageResource(R.drawable.ic_lock_circle);
        mSeekbar.setEnabled(isSeekable());
        mSize.setEnabled(true);
        mShowing = false;
        mIsLocked = false;
        showOverlay();
    }

    /**
     * Pausing saves the program position. Live channels are stopped fully, which also stops
     * reporting and clears keep-screen-on; films and archive are only paused. The overlay stays up
     * while paused and gets the normal timeout after resuming.
     */
    private void doPlayPause() {
        if (player != null)
            if (player.isPlaying()) {
                mPauseTime = getTime();
                if (!(isVideoFilmMode) && !(isArchiveMode)) {
                    stop();
                } else {
                    player.pause();
                }
                showOverlayTimeout(OVERLAY_INFINITE);
            }
            else {
                play();
                showOverlayTimeout(OVERLAY_TIMEOUT);
            }
        mPlayPause.requestFocus();
    }

    private void play() {
        player.start();
    }

    private void stop() {
        player.stop();
        stopReporting();
        if (mRootView != null) mRootView.setKeepScreenOn(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cycles the aspect modes 0 to 6 and wraps 6 back to 0. The choice is saved under the same
     * per-orientation key that onCreateView reads, then applied and named in the info text.
     */
    private void resizeVideo() {
        if (mCurrentSize < SURFACE_ORIGINAL) {
            mCurrentSize++;
        } else {
            mCurrentSize = SURFACE_BEST_FIT;
        }
        final SharedPreferences mSettings = AppVariables.getAppSharedPreferences(getActivity());
        SharedPreferences.Editor editor = mSettings.edit();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            editor.putInt("screen_size_pref_land", mCurrentSize);
        else
            editor.putInt("screen_size_pref_vert", mCurrentSize);
        Util.commitPreferences(editor);

        if (player != null)
            player.setVideoViewAspect(mCurrentSize);
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                showInfo(R.string.surface_best_fit, 1000);
                break;
            case SURFACE_FIT_HORIZONTAL:
                showInfo(R.string.surface_fit_horizontal, 1000);
                break;
            case SURFACE_FIT_VERTICAL:
                showInfo(R.string.surface_fit_vertical, 1000);
                break;
            case SURFACE_FILL:
                showInfo(R.string.surface_fill, 1000);
                break;
            case SURFACE_16_9:
                showInfo("16:9", 1000);
                break;
            case SURFACE_4_3:
                showInfo("4:3", 1000);
                break;
            case SURFACE_ORIGINAL:
                showInfo(R.string.surface_original, 1000);
                break;
        }
        showOverlay();
    }

    //OVERLAY section-----------------------------------------------------------------------------------

    private void showOverlay(boolean forceCheck) {
        if (forceCheck)
            mOverlayTimeout = 0;
        showOverlayTimeout(0);
    }

    private void showOverlay() {
        showOverlayTimeout(0);
    }

    /**
     * A timeout of 0 picks one from the state: OVERLAY_TIMEOUT while playing, no timeout when
     * paused. The progress tick is posted before mShowing is set; the Handler runs it after this
     * method returns, so canShowProgress already sees the overlay shown.
     */
    private void showOverlayTimeout(int timeout) {
        mOverlayTimeout = timeout;
        if (mOverlayTimeout == 0 && player != null)
            mOverlayTimeout = player.isPlaying() ? OVERLAY_TIMEOUT : OVERLAY_INFINITE;
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        if (!mShowing) {
            mShowing = true;
            if (playerUiContainer != null)
                playerUiContainer.setVisibility(View.VISIBLE);
            if (!mIsLocked) {
                mPlayPause.setVisibility(View.VISIBLE);
                if (mAdvOptions != null)
                    mAdvOptions.setVisibility(View.VISIBLE);
                //---------------------------------------------------------------------------------------------
                mSize.setVisibility(View.VISIBLE);
            }
            // Seek controls appear only for archive or film playback; live channels show just the
            // buttons.
            mOverlayProgress.setVisibility(View.VISIBLE);
            if (!isArchiveMode && !isVideoFilmMode) {
                mSeekbar.setVisibility(View.GONE);
                mTime.setVisibility(View.GONE);
                mLength.setVisibility(View.GONE);
            }
            else {
                mSeekbar.setVisibility(View.VISIBLE);
                mTime.setVisibility(View.VISIBLE);
                mLength.setVisibility(View.VISIBLE);
            }

        }
        // An earlier FADE_OUT is removed first, so a pending shorter fade cannot hide the overlay
        // before the new timeout.
        mHandler.removeMessages(FADE_OUT);
        if (mOverlayTimeout != OVERLAY_INFINITE)
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), mOverlayTimeout);
        //---------------------------------------------------------------------------------------------
        updateOverlayPausePlay();
        updateOverlayPauseAspectRatio(screenMode == SCREEN_MODE_WEAK_FULLSCREEN || screenMode == SCREEN_MODE_REGULAR_FULLSCREEN);

        // Gives focus back to the view that had it when the overlay was hidden, if it can still
        // take focus.
        if (mObjectFocused != null) {
            if (mObjectFocused.isFocusable())
                mObjectFocused.requestFocus();
            mObjectFocused = null;
        }
    }

    private void updateOverlayPausePlay() {
        if (player != null)
            mPlayPause.setImageResource(player.isPlaying()
                    ? R.drawable.ic_pause_circle
                    : R.drawable.ic_play_circle);
    }

    /**
     * The crop icon shows its locked form outside fullscreen, matching onClick, which refuses to
     * resize there.
     */
    private void updateOverlayPauseAspectRatio(boolean isEnabled) {
        if (mSize != null) {
            mSize.setImageResource(isEnabled
                    ? R.drawable.ic_crop_circle_o
                    : R.drawable.ic_crop_circle_o_locked);
        }
    }

    /**
     * hide overlay
     */
    protected void hideOverlay(boolean fromUser) {
        if (mShowing) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.removeMessages(SHOW_PROGRESS);
            if (mOverlayTips != null) {
                mOverlayTips.setVisibility(View.INVISIBLE);
            }
            Activity activity = getActivity();
            Context context = null;
            if (activity != null) {
                mObjectFocused = activity.getCurrentFocus();
                context = activity.getApplicationContext();
            }
            if (!fromUser && !mIsLocked && context != null) {
                mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                mPlayPause.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                if (mAdvOptions != null)
                    mAdvOptions.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                mSize.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            }
            mOverlayProgress.setVisibility(View.INVISIBLE);
            mPlayPause.setVisibility(View.INVISIBLE);
            if (mAdvOptions != null)
                mAdvOptions.setVisibility(View.INVISIBLE);
            mSize.setVisibility(View.INVISIBLE);
            mShowing = false;
            if (!isArchiveMode) {
            }
        }
    }

    /**
     * Each call replaces the text and restarts the fade timer, so rapid calls keep the info up
     * until the duration after the last one.
     */
    private void showInfo(String text, int duration) {
        mOverlayInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        mHandler.removeMessages(FADE_OUT_INFO);
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void showInfo(int textid, int duration) {
        mOverlayInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);
        mHandler.removeMessages(FADE_OUT_INFO);
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    /**
     * Fades the info text only while it is visible and the fragment is attached, since the
     * animation needs a context.
     */
    private void fadeOutInfo() {
        Activity activity = getActivity();
        if (mOverlayInfo.getVisibility() == View.VISIBLE && activity != null) {
            mOverlayInfo.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_out));
            mOverlayInfo.setVisibility(View.INVISIBLE);
        }
    }

    //END OVERLAY section-----------------------------------------------------------------------------------------------------

    //CYCLE section-----------------------------------------------------------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stopPlayback() {
        mHandler.removeCallbacksAndMessages(null);
        cleanUI();
        player.stop();
    }

    /**
     * Drops the gesture detector; the touch listener then skips gesture handling until onResume
     * builds a new one.
     */
    private void cleanUI() {
        if (mRootView != null) mRootView.setKeepScreenOn(false);
        if (gd != null) {
            gd.setOnDoubleTapListener(null);
            gd = null;
        }

    }

    /**
     * Restores forcePlaying only when the saved channel is the one now set; any other saved
     * channel leaves it unchanged.
     */
    private void setChannelIdPlayingState(int lastPlayedChannelID, boolean playingState) {
        //анализируем состояние для перезапуска
        if (channelIdForReporting != -1) {
            if (channelIdForReporting == lastPlayedChannelID) {
                forcePlaying = playingState;
            }
        }
    }

    /**
     * Installs the player listeners, then sets the path when a URL is known; runPlayer depends on
     * this having run. A playback error stops reporting and returns false.
     */
    private void preparePlayer() {
        player.setOnBufferingEventListener(new ISurfaceViewImpuls.OnBufferingEventListener() {
            @Override
            public void onBufferingStart() {
            }

            @Override
            public void onBufferingStop() {
            }
        });

        player.setOnErrorListener(new ISurfaceViewImpuls.OnErrorMessageListener() {

            @Override
            public boolean onErrorMessage(@Nullable String payload) {
                stopReporting();
                Logger.debugCapture("player fragment: Playback error");
                return false;
            }
        });

        player.setOnPlayingStartListener(new ISurfaceViewImpuls.OnPlayerStartListener() {
            @Override
            public void onPlayerStart(int duration) {
                // On start the screen is kept on, the shadow and preview image are removed, and
                // live and archive playback start reporting.
                if (mRootView != null) mRootView.setKeepScreenOn(true);

                if (shadow.getVisibility() != View.GONE) shadow.setVisibility(View.GONE);
                if (preview.getVisibility() != View.GONE) preview.setVisibility(View.GONE);

                if (!isVideoFilmMode) startReporting();

                updateOverlayPausePlay();
            }

        });

        if (streamUrl != null)
            player.setVideoPath(streamUrl);
    }

    /**
     * Starts playback only when resumed and autoplay or forcePlaying is set. In archive mode start
     * is called even if the player reports playing, since a new URL may just have been set.
     */
    private void runPlayer() {
        if (fragmentResumed && (autoplayEnabled || forcePlaying)) {
            if (!player.isPlaying() || isArchiveMode) {
                play();
                showOverlayTimeout(OVERLAY_TIMEOUT);
            }
        }
    }

    /**
     * Loads the preview image; it becomes visible only after a successful load and is hidden on
     * error. An empty URL loads nothing.
     */
    private void downloadWithPicasso(ImageView imageView, String imageUrl) {
        if (getActivity() == null)
            return;
        if (imageView != null) {
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    preview.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    preview.setVisibility(View.GONE);
                    Log.v("Picasso", "Could not fetch image");
                }
            };
            if (!TextUtils.isEmpty(imageUrl))
                Picasso.with(getActivity())
                    .load(imageUrl)
                    .into(imageView, callback);
        }
    }
    //END CYCLE section----------------------------------------------------------------------------------------------------

    //Card Interface section-----------------------------------------------------------------------------------------------
    private boolean isModeFullscreen() {
        return screenMode == SCREEN_MODE_WEAK_FULLSCREEN || screenMode == SCREEN_MODE_REGULAR_FULLSCREEN;
    }

    /**
     * Forced fullscreen blocks the switch to preview and to weak fullscreen; regular fullscreen
     * can always be set.
     */
    private void setScreenModePreview() {
        if (!isFullscreenModeForced)
            screenMode = SCREEN_MODE_PREVIEW;
    }

    private void setScreenModeWeakFullscreen() {
        if (!isFullscreenModeForced)
            screenMode = SCREEN_MODE_WEAK_FULLSCREEN;
    }

    private void setScreenModeRegularFullscreen() {
        screenMode = SCREEN_MODE_REGULAR_FULLSCREEN;
    }

    /**
     * Posts the screen mode on the bus: weak fullscreen sends true, regular sends false, preview
     * sends an exit event. The saved aspect is applied only when asked.
     */
    private void applyScreenModeChanges(boolean updateAspectRatio) {
        switch (screenMode) {
            case SCREEN_MODE_WEAK_FULLSCREEN:
                BusProvider.postDefault(new GoFullscreenEvent(true));
                break;
            case SCREEN_MODE_REGULAR_FULLSCREEN:
                BusProvider.postDefault(new GoFullscreenEvent(false));
                break;
            default:
                BusProvider.postDefault(new OutFullscreenEvent());
                break;
        }

        if (player != null && updateAspectRatio) {
            player.setVideoViewAspect(mCurrentSize);
        }
    }


    /**
     * Switches to regular fullscreen whichever value is passed; the flag only blocks later
     * switches to preview or weak fullscreen and the double-tap toggle.
     */
    public void setForcedFullscreenMode(boolean isFullscreenModeForced) {
        this.isFullscreenModeForced = isFullscreenModeForced;
        setScreenModeRegularFullscreen();
    }

    /**
     * Touches the seek views, so it needs onCreateView to have run; the flag also changes
     * isSeekable, getLength and how doPlayPause pauses.
     */
    public void setVideoFilmModeEnabled(boolean isVideoFilm) {
        isVideoFilmMode = isVideoFilm;
        if (isVideoFilm) {
            mSeekbar.setVisibility(View.VISIBLE);
            mTime.setVisibility(View.VISIBLE);
            mLength.setVisibility(View.VISIBLE);
        }
        else {
            mSeekbar.setVisibility(View.GONE);
            mTime.setVisibility(View.GONE);
            mLength.setVisibility(View.GONE);
        }
    }

    /**
     * Switching archive mode off zeroes the program bounds, so getLength gives 0 and
     * resumePlayer's bounds check fails.
     */
    public void setArchiveModeEnabled(boolean isArchMode) {
        isArchiveMode = isArchMode;
        if (isArchMode) {
            mSeekbar.setVisibility(View.VISIBLE);
            mTime.setVisibility(View.VISIBLE);
            mLength.setVisibility(View.VISIBLE);
        }
        else {
            mSeekbar.setVisibility(View.GONE);
            mTime.setVisibility(View.GONE);
            mLength.setVisibility(View.GONE);

            UTSBeginTime = 0;
            UTSEndTime = 0;
        }
    }

    /**
     * Stores the preview URL and starts loading it only when it is not empty.
     */
    public void setPreview(@Nullable String previewUrl) {
        this.previewUrl = previewUrl;
        if (!TextUtils.isEmpty(previewUrl))
            downloadWithPicasso(preview, previewUrl);
    }

    /**
     * A new channel gets a random report id, so startReporting builds a new sender. Weak
     * fullscreen is then worked out again, at once if attached or deferred to onAttach, since it
     * needs resources. The player is always re-prepared and resumed when the fragment is resumed.
     */
    public void setStreamData(@Nullable String streamUrl, int channelId, boolean autoPlay) {
        this.streamUrl = streamUrl;
        this.autoplayEnabled = autoPlay;

        if (channelIdForReporting != channelId) {
            channelIdForReporting = channelId;
            // Math.random is in [0, 1), so the id falls in 0 to Integer.MAX_VALUE - 1.
            reportId = (int) (Math.random() * ((Integer.MAX_VALUE)));
            if (channelId != -1) {
                if (screenMode == SCREEN_MODE_WEAK_FULLSCREEN)
                    setScreenModePreview();
                if (this.isAdded()) {
                    checkWeakFullscreenConditions();
                }
                else {
                    checkWeakFullscreenOnAttach = true;
                }
            }
        }

        preparePlayer();
        if (fragmentResumed) {
            resumePlayer();
        }

        isStreamUrlSpecified = true;
    }

    /**
     * Needs the player created in onCreateView.
     */
    public void setOnCompletionListener(ISurfaceViewImpuls.OnVideoCompletionListener onCompletionListener) {
        player.setOnCompletionListener(onCompletionListener);
    }

    /**
     * Same rule as in onCreateView: small or normal layouts in landscape turn preview into weak
     * fullscreen.
     */
    private void checkWeakFullscreenConditions() {
        int screenLayoutSizeMask = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayoutSizeMask == Configuration.SCREENLAYOUT_SIZE_NORMAL
                || screenLayoutSizeMask == Configuration.SCREENLAYOUT_SIZE_SMALL) {//small screens
            boolean isOrientationLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (screenMode == SCREEN_MODE_PREVIEW && isOrientationLandscape) {
                setScreenModeWeakFullscreen();
            }
        }
    }

    /**
     * Set when setStreamData runs before attach; onAttach runs the deferred check once and clears
     * it.
     */
    private boolean checkWeakFullscreenOnAttach = false;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (checkWeakFullscreenOnAttach) {
            checkWeakFullscreenOnAttach = false;
            checkWeakFullscreenConditions();
        }
    }

    /**
     * Stores the preview URL without loading it, unlike setPreview.
     */
    @Deprecated
    public void setStreamData(@Nullable String streamUrl, int channelId, boolean autoPlay, @Nullable String previewUrl) {
        this.previewUrl = previewUrl;
        setStreamData(streamUrl, channelId, autoPlay);
    }

    /**
     * Stores the program bounds in seconds and the request data for archive URLs. Comparing with
     * the static program id tells resumePlayer whether mPauseTime still belongs to this program.
     */
    public void setVodTime(long beginTime, long finishTime, String authKey, long programId, int deviceTimeOffsetSeconds) {
        vodUrlRequested = false;
        this.authKey = authKey;
        this.deviceTimeOffsetSeconds = deviceTimeOffsetSeconds;

        this.UTSBeginTime = beginTime;
        this.UTSEndTime = finishTime;
        if (PlayerFragment.programId == programId) {
            isProgramIdChanged = false;
        } else {
            isProgramIdChanged = true;
        }
        PlayerFragment.programId = programId;
    }

    /**
     * Sets autoplay even when not resumed, so the next onResume starts playback.
     */
    public void onPlayClick(View v) {
        shadow.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);

        if (fragmentResumed && !player.isPlaying()) {
            play();
        }
        autoplayEnabled = true;
    }

    /**
     * Reports only while playing, building a new sender when none exists or the report id has
     * changed.
     */
    private void startReporting() {
        if (player != null && player.isPlaying()) {
            // Created with the channel and report id current at that moment, and again once they
            // change (both are static, so another instance may have changed them).
            if (reportsPush == null || reportsPushReportId != reportId) {
                stopReporting();
                reportsPush = new ReportsPush(getActivity(), String.valueOf(channelIdForReporting), String.valueOf(reportId));
                reportsPushReportId = reportId;
            }
            reportsPush.startReportsPush();
        }
    }

    /**
     * Stops the sender but keeps it, so startReporting can restart it while the report id is
     * unchanged.
     */
    private void stopReporting() {
        if (reportsPush != null)
            reportsPush.stopReportsPush();
    }

    /**
     * In seekable modes with a pause time for the same program and valid bounds, it seeks back to
     * where playback paused; otherwise it just starts. Clearing streamUrl makes the archive seek
     * always request a new URL: a pause at 120000 requests begin + 120 s.
     */
    public void resumePlayer() {
        if (isArchiveMode || isVideoFilmMode) {
            if (mPauseTime != -1 && !isProgramIdChanged) {
                if (this.UTSBeginTime > 0 && this.UTSEndTime > 0) {
                    vodUrlRequested = true;
                    streamUrl = null;
                    navigateToProgramPosition((int) mPauseTime);
                }
                else {
                    runPlayer();
                }
            }
            else {
                runPlayer();
            }
        }
        else {
            runPlayer();
        }
    }

    /**
     * Reattaches the listeners and detector, restores the orientation lock, restores forcePlaying
     * from preferences, then resumes playback. Preview uses BEST_FIT in landscape and
     * FIT_HORIZONTAL in portrait without changing mCurrentSize; fullscreen applies mCurrentSize.
     */
    @Override
    public void onResume() {
        super.onResume();
        initGestureDetector(getActivity());

        fragmentResumed = true;
        mSeekbar.setOnSeekBarChangeListener(mSeekListener);
        mLock.setOnClickListener(this);
        mPlayPause.setOnClickListener(this);

        //---------------------------------------------------------------------------------------------
        mSize.setOnClickListener(this);

        if (mAdvOptions != null)
            mAdvOptions.setOnClickListener(this);

        if (mIsLocked && mScreenOrientation == 99)
            getActivity().setRequestedOrientation(mScreenOrientationLock);

        SharedPreferences sharedPrefs = AppVariables.getAppSharedPreferences(getActivity());
        int lastPlayedChannelID = sharedPrefs.getInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, -1);
        boolean playingState = sharedPrefs.getBoolean(PLAYING_STATE, false);
        setChannelIdPlayingState(lastPlayedChannelID, playingState);

        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (isModeFullscreen() && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showOverlayTimeout(OVERLAY_TIMEOUT);
        }

        // resumePlayer() starts what onPause stopped, archive and films at the pause position.
        if (player != null && channelIdForReporting != -1 && streamUrl != null) {
            if ((autoplayEnabled || forcePlaying) && !player.isPlaying())
                resumePlayer();
        }

        if (player != null && screenMode == SCREEN_MODE_PREVIEW) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                player.setVideoViewAspect(SURFACE_BEST_FIT);
            else
                player.setVideoViewAspect(SURFACE_FIT_HORIZONTAL);
            applyScreenModeChanges(false);
        }
        else {
            applyScreenModeChanges(true);
        }
    }

    @Override
    public void onPause() {
        // Stops reporting and saves the pause position before anything below can stop the player.
        stopReporting();

        // The pause position now belongs to this program, so resumePlayer() returns to it.
        mPauseTime = getTime();
        isProgramIdChanged = false;

        // The seekbar listener stays off until onResume attaches it again.
        mSeekbar.setOnSeekBarChangeListener(null);

        // Read before stopPlayback below, so forcePlaying and the saved preferences record whether
        // playback was running.
        this.forcePlaying = player.isPlaying();
        savePlayingState();

        // Playback is stopped on pause only when finishing or on API 21+, after its state is
        // saved above. Older versions keep the surface until onDestroyView.
        if (getActivity().isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopPlayback();
        }

        fragmentResumed = false;
        super.onPause();
    }

    /**
     * Writes the playing state and channel to the bundle and to SharedPreferences; onResume reads
     * them back only from SharedPreferences.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(PLAYING_STATE, player.isPlaying());
        outState.putInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, channelIdForReporting);
        savePlayingState();

        super.onSaveInstanceState(outState);
    }

    /**
     * Saves whether the player is playing and the channel it belongs to; apply() writes in the
     * background.
     */
    private void savePlayingState() {
        SharedPreferences sharedPrefs = AppVariables.getAppSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(PLAYING_STATE, player.isPlaying()); // value to store
        editor.putInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, channelIdForReporting);
        editor.apply(); // commit to storage
    }

    /**
     * The presenter follows the fragment's start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        vlcSurfacePresenter.onStart();
    }

    @Override
    public void onStop() {
        vlcSurfacePresenter.onStop();
        // Reporting is stopped again on stop and detach, which covers paths where onPause did not
        // stop playback.
        stopReporting();

        super.onStop();
    }

    @Override
    public void onDetach() {
        stopReporting();
        super.onDetach();
    }

    /**
     * Stops playback and clears all pending Handler messages before the views go away, which
     * matters below API 21, where onPause may have left playback running.
     */
    @Override
    public void onDestroyView() {
        stopPlayback();
        super.onDestroyView();
    }
    //END CYCLE section----------------------------------------------------------------------------------------------------
}
