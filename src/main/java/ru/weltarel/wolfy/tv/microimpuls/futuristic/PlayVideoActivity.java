/*
 * Plays one stream full-screen in a PlayerFragment, configured from intent extras. When
 * videoBeginTime is not -1 the fragment is switched to film mode with the begin and end times,
 * auth key, film id and the stored device time offset, and the screen closes when playback
 * completes; otherwise film mode is turned off.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.PlayerFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

public class PlayVideoActivity extends AppCompatActivity {

    /**
     * Filled from intent extras; without extras they keep their defaults of null and 0.
     */
    String streamUrl;
    int filmId;
    int videoBeginTime;
    int videoEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);


        Bundle extras = getIntent().getExtras();
        if(extras != null){
            streamUrl = extras.getString("streamUrl");
            filmId = extras.getInt("filmId");
            // Время начала фильма
            videoBeginTime = extras.getInt("videoBeginTime");
            // Время окончания фильма
            videoEndTime = extras.getInt("videoEndTime");
        }

        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentPlayer2);
        if (playerFragment != null) {

            // Bundle.getInt returns 0 for a missing key, so absent begin time or absent extras
            // enable film mode; only an explicit -1 disables it.
            if (videoBeginTime != -1) {
                // Смещение времени устройства
                int deviceTimeOffset = AppVariables.getAppSharedPreferences(getApplication()).getInt("deviceTimeOffset", 0);
                playerFragment.setVideoFilmModeEnabled(true);
                // Передаем время, ключ авторизации и смещение времени в плеер
                playerFragment.setVodTime(videoBeginTime, videoEndTime, AppVariables.getAuthKey(), filmId, deviceTimeOffset);
                // По окончании видео закрываем экран
                playerFragment.setOnCompletionListener(new ISurfaceViewImpuls.OnVideoCompletionListener() {
                    @Override
                    public void onCompletion() {
                        // Completion triggers the normal back handling, which leaves the screen.
                        onBackPressed();
                    }
                });
            }else {
                playerFragment.setVideoFilmModeEnabled(false);
            }

            // Full-screen mode is forced in both branches, and the stream data is set only after
            // the mode has been configured.
            playerFragment.setForcedFullscreenMode(true);
            playerFragment.setStreamData(streamUrl, filmId, true);

        }
    }
}
