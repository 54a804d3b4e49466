/*
 * Checks the order of callbacks the presenter gives for a stream that opens and then for one that
 * fails, reusing one presenter instance for both. The listeners append to heard, and each half
 * waits for three events before it compares the whole list.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.support.annotation.Nullable;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls;
import ru.weltarel.wolfy.tv.microimpuls.ClientData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VlcSurfacePresenterTest {

    /**
     * Names of the callbacks in the order they arrived. It is cleared between the two halves so
     * that the second comparison sees only the failing stream's events.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void reportsBufferingThenTheStartOrTheError() throws Exception {
        TestSupport.freshStart();
        VlcSurfacePresenter<SurfaceView, FrameLayout> player = new VlcSurfacePresenter<>(RuntimeEnvironment.getApplication());
        player.setOnBufferingEventListener(new ISurfaceViewImpuls.OnBufferingEventListener() {
            @Override
            public void onBufferingStart() {
                heard.add("buffering");
            }

            @Override
            public void onBufferingStop() {
                heard.add("buffered");
            }
        });
        player.setOnPlayingStartListener(new ISurfaceViewImpuls.OnPlayerStartListener() {
            @Override
            public void onPlayerStart(int duration) {
                heard.add("start " + duration);
            }
        });
        player.setOnErrorListener(new ISurfaceViewImpuls.OnErrorMessageListener() {
            @Override
            public boolean onErrorMessage(@Nullable String payload) {
                heard.add("error " + payload);
                return false;
            }
        });

        player.setVideoPath(ClientData.getClientApiUrl() + "/streams/live/city-news.ts");
        player.start();
        waitForEvents(3);
        assertEquals(Arrays.asList("buffering", "buffered", "start 0"), heard);
        assertTrue(player.isPlaying());

        heard.clear();
        String missing = ClientData.getClientApiUrl() + "/streams/live/missing.ts";
        player.setVideoPath(missing);
        player.start();
        waitForEvents(3);
        assertEquals(Arrays.asList("buffering", "buffered", "error " + missing), heard);
        assertFalse(player.isPlaying());
    }

    /**
     * The check uses >= so the wait ends as soon as count events are in; any extra events that
     * arrived by then still fail the exact list comparison.
     */
    private void waitForEvents(final int count) throws Exception {
        TestSupport.waitUntil(count + " player events", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() >= count;
            }
        });
    }
}
