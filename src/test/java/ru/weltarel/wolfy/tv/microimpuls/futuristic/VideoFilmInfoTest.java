/*
 * Tests the film page VideoFilmInfo reached from the main screen's video library. openFilm signs
 * in, opens the library, finds the RecyclerView row after the genre's header and builds
 * VideoFilmInfo from the intent a tapped item starts. Each test reads the page's fields and taps
 * its play, trailer, episode or purchase controls. It then checks the PlayVideoActivity intent
 * through nextPlay, or the payment and PIN dialogs, toasts and requests that MiddlewareStandIn
 * recorded. setBalance and stopping the server drive the purchase and unavailability cases, and
 * item scrolls a position into view before taking its view holder.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.stubs.MiddlewareStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoFilmInfoTest {

    /**
     * Replaced before each test, so request counts such as the single video detail request cover
     * only this test.
     */
    private MiddlewareStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = TestSupport.freshStart();
    }

    @Test
    public void freeFilmFromTheLibraryPlaysInFilmMode() throws Exception {
        // Drama position 0 is a free film, so its page hides the not-purchased text.
        VideoFilmInfo film = openFilm("Drama", 0);
        assertEquals("Quiet Harbour", text(film, R.id.filmName));
        assertEquals("12+", text(film, R.id.filmRating));
        assertEquals("7.4", text(film, R.id.ratingKinopoisk));
        assertEquals("7.1", text(film, R.id.ratingImdb));
        // Year and country, then minutes with the same length as h:mm, then the genre, split by "
        // \n"; 98 min is 1:38 because 98 = 60 + 38.
        assertEquals("2018, Norway \n98 min. / 1:38 \nDrama", text(film, R.id.shortInfoText));
        assertEquals("A fisherman's family keeps a harbour alive.", text(film, R.id.filmDescription));
        assertEquals(View.GONE, film.findViewById(R.id.notPurchasedText).getVisibility());

        film.findViewById(R.id.playerShadow).performClick();
        Intent play = nextPlay("/streams/video/101.ts");
        // The film plays from 0 to its full length in milliseconds: 98 * 60 * 1000 = 5,880,000.
        assertEquals(0, play.getIntExtra("videoBeginTime", -1));
        assertEquals(98 * 60 * 1000, play.getIntExtra("videoEndTime", -1));

        // Robolectric does not launch the player, so it is built from the recorded intent.
        final PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        TestSupport.waitUntil("film playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.findViewById(R.id.playerShadow).getVisibility() == View.GONE;
            }
        });
        // The user taps the video for its controls and drags the seek bar to the hour: the player
        // seeks within the same stream.
        View video = player.findViewById(R.id.vlcContainer);
        // A single tap (down at 0, up at 50 ms) brings up the controls, which the following 50 ms
        // lets appear.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.runFor(50);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.player_overlay_seekbar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // The seek bar spans the film's length in milliseconds.
        assertEquals(98 * 60 * 1000, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is called in the order a real drag produces: start, a user change to
        // 3,600,000 ms (one hour), stop.
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 3600000, true);
        drag.onStopTrackingTouch(seekBar);
        TestSupport.runFor(200);
        // The progress must land in the 10-second window starting at the hour.
        assertTrue(seekBar.getProgress() >= 3600000 && seekBar.getProgress() < 3610000);
        // One detail request and no program URL request show that the seek fetched nothing new.
        assertEquals(1, standIn.requests(MiddlewareStandIn.VIDEO_DETAIL).size());
        assertTrue(standIn.requests(MiddlewareStandIn.PROGRAM_URL).isEmpty());
    }

    @Test
    public void actorsAreStoredUnderTheirFilm() throws Exception {
        openFilm("Drama", 0);
        // Reads the film id column of every stored actor row: two rows, both for film 101.
        Cursor actors = DBHelper.getInstance().rawQuery("SELECT " + DBHelper.VIDEO_DETAIL_ACTORS_FILM_ID
                + " FROM " + DBHelper.VIDEO_DETAIL_ACTORS_NAME_TABLE, null);
        assertEquals(2, actors.getCount());
        while (actors.moveToNext()) {
            assertEquals(101, actors.getInt(0));
        }
        actors.close();
    }

    @Test
    public void trailerPlaysTheTrailer() throws Exception {
        VideoFilmInfo film = openFilm("Drama", 1);
        film.findViewById(R.id.trailerButton).performClick();
        // The trailer plays for two minutes, 2 * 60 * 1000 = 120,000 ms.
        assertEquals(2 * 60 * 1000, nextPlay("/streams/trailer/102.ts").getIntExtra("videoEndTime", -1));
    }

    @Test
    public void seriesListsItsEpisodes() throws Exception {
        VideoFilmInfo film = openFilm("Family", 1);
        assertEquals("Family Matters", text(film, R.id.filmName));
        // A missing IMDb rating is shown as "-".
        assertEquals("-", text(film, R.id.ratingImdb));
        RecyclerView episodes = (RecyclerView) film.findViewById(R.id.seriesRecyclerView);
        // Three episodes are listed; adapter position 1 is "Episode 2", and tapping it plays
        // /streams/video/103/2.ts.
        assertEquals(3, episodes.getAdapter().getItemCount());
        assertEquals("Episode 2", ((TextView) item(episodes, 1).findViewById(R.id.seriesNumber)).getText().toString());
        item(episodes, 1).performClick();
        nextPlay("/streams/video/103/2.ts");
    }

    @Test
    public void buyingWithoutBalanceOffersTopUpAndWithBalanceMakesTheFilmPlayable() throws Exception {
        final VideoFilmInfo film = openFilm("Drama", 2);
        // An unpurchased film reuses the series list for its purchase options, headed "Purchase
        // options".
        assertEquals(View.VISIBLE, film.findViewById(R.id.notPurchasedText).getVisibility());
        assertEquals("Purchase options", text(film, R.id.seriesTextView));
        RecyclerView options = (RecyclerView) film.findViewById(R.id.seriesRecyclerView);
        assertEquals("Buy for 150", ((TextView) item(options, 0).findViewById(R.id.seriesNumber)).getText().toString());

        confirmPurchase(item(options, 0), "Confirm the payment of 150");
        // The payment dialog is a DialogFragment tagged "payment_dialog", and it shows only after
        // its fragment transaction runs, hence the poll.
        TestSupport.waitUntil("payment dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment payment = (DialogFragment) film.getSupportFragmentManager().findFragmentByTag("payment_dialog");
                return payment != null && payment.getDialog() != null && payment.getDialog().isShowing();
            }
        });
        DialogFragment payment = (DialogFragment) film.getSupportFragmentManager().findFragmentByTag("payment_dialog");
        Dialog paymentDialog = payment.getDialog();
        assertTrue(((TextView) paymentDialog.findViewById(R.id.paymentDialogPrice)).getText().toString()
                .startsWith("The balance is too low to buy for 150"));
        // With the balance too low, the amount field is pre-filled with the price, 150.
        assertEquals("150", ((EditText) paymentDialog.findViewById(R.id.paymentAmount)).getText().toString());
        paymentDialog.findViewById(R.id.payButton).performClick();
        // Paying opens the merchant page as an ACTION_VIEW intent, and the merchant URL request
        // carries amount "150".
        TestSupport.waitUntil("merchant page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return page != null && Intent.ACTION_VIEW.equals(page.getAction());
            }
        });
        assertEquals("150", standIn.requests(MiddlewareStandIn.MERCHANT_URL).get(0).get("amount"));
        payment.dismiss();

        // With a balance of 200, buying for 150 succeeds and leaves 200 - 150 = 50; the film then
        // plays /streams/video/104.ts.
        standIn.setBalance("demo", 200);
        confirmPurchase(item(options, 0), "Confirm the payment of 150");
        TestSupport.waitUntil("purchase", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return film.findViewById(R.id.notPurchasedText).getVisibility() == View.GONE;
            }
        });
        assertEquals("Purchase complete", ShadowToast.getTextOfLatestToast());
        assertEquals(50, standIn.getBalance("demo"), 0.001);
        film.findViewById(R.id.playerShadow).performClick();
        nextPlay("/streams/video/104.ts");
    }

    @Test
    public void parentalFilmAsksForThePinUnlessEnteredWithinTheHour() throws Exception {
        VideoFilmInfo film = openFilm("Drama", 4);
        film.findViewById(R.id.playerShadow).performClick();
        // A wrong PIN shows "Wrong code" and starts nothing, so getNextStartedActivity finds no
        // intent.
        enterPin("0000");
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        film.findViewById(R.id.playerShadow).performClick();
        enterPin("1234");
        nextPlay("/streams/video/106.ts");

        // The main screen records the time of a correct PIN; within the hour no PIN is asked.
        Dialog pin = ShadowDialog.getLatestDialog();
        // commit writes the preference synchronously, so the very next tap already sees it; the
        // PIN dialog kept above must still be the latest afterwards.
        AppVariables.getAppSharedPreferences(film).edit()
                .putLong("parentPasswordEnteredTimeMillis", System.currentTimeMillis()).commit();
        film.findViewById(R.id.playerShadow).performClick();
        nextPlay("/streams/video/106.ts");
        assertEquals(pin, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unavailableFilmsCannotBeBoughtOrOpened() throws Exception {
        // Drama position 3 answers the purchase with a refusal toast instead of a payment dialog.
        VideoFilmInfo film = openFilm("Drama", 3);
        confirmPurchase(item((RecyclerView) film.findViewById(R.id.seriesRecyclerView), 0), "Confirm the payment of 100");
        TestSupport.waitUntil("answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("This film cannot be bought yet", ShadowToast.getTextOfLatestToast());

        standIn.stop();
        // A new page built from the same intent repeats the start-up load, which fails with the
        // server stopped, so the page closes with its toast.
        final VideoFilmInfo again = Robolectric.buildActivity(VideoFilmInfo.class, film.getIntent()).setup().get();
        TestSupport.waitUntil("screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.isFinishing();
            }
        });
        assertEquals("This film is unavailable", ShadowToast.getTextOfLatestToast());
    }

    /** Signs in, taps "Films", taps the film at the position of the genre's row and waits for its page. */
    private VideoFilmInfo openFilm(final String genre, int position) throws Exception {
        final MainScreenActivity main = TestSupport.signIn("demo", "demo123");
        main.findViewById(R.id.navigationVideoLibrary).performClick();
        // A one-element array carries the found row out of the anonymous Callable.
        final RecyclerView[] row = new RecyclerView[1];
        TestSupport.waitUntil(genre + " row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LinearLayout rows = main.findViewById(R.id.videoLibraryRecyclerView);
                // The row is the child right after its header, so the loop stops one short of the
                // end; rows is null until the library is laid out.
                for (int i = 0; rows != null && i + 1 < rows.getChildCount(); i++) {
                    View header = rows.getChildAt(i);
                    if (header instanceof TextView && genre.contentEquals(((TextView) header).getText())) {
                        row[0] = (RecyclerView) rows.getChildAt(i + 1);
                    }
                }
                return row[0] != null;
            }
        });
        item(row[0], position).performClick();
        // Pops the intent the tapped film item recorded.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final VideoFilmInfo film = Robolectric.buildActivity(VideoFilmInfo.class, intent).setup().get();
        TestSupport.waitUntil("film page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The main layout becomes visible once the film's details have loaded.
                return film.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE;
            }
        });
        return film;
    }

    /** The item view at the position, scrolled into view. */
    private static View item(RecyclerView list, int position) throws Exception {
        // findViewHolderForAdapterPosition finds only laid-out positions, so the list is scrolled
        // first and given 50 ms to lay out.
        list.scrollToPosition(position);
        TestSupport.runFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the purchase option and confirms the question. */
    private static void confirmPurchase(View option, String question) throws Exception {
        option.performClick();
        TestSupport.runFor(50);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The question is matched by prefix only, and the dialog must close once confirmed.
        assertTrue(((TextView) confirm.findViewById(R.id.textView14)).getText().toString().startsWith(question));
        confirm.findViewById(R.id.button_logout_yes).performClick();
        assertFalse(confirm.isShowing());
    }

    private static void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPin)).setText(pin);
        dialog.findViewById(R.id.button_yes).performClick();
        // The PIN dialog closes whether or not the code was right.
        assertFalse(dialog.isShowing());
    }

    /** The player screen just started, checked to play the stream at the path in film mode. */
    private static Intent nextPlay(String streamPath) {
        // Pops the next started activity, so each call consumes one intent.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("streamUrl"), play.getStringExtra("streamUrl").endsWith(streamPath));
        // A missing extra reads as 0 and passes; only an explicit -1 fails.
        assertTrue(play.getIntExtra("videoBeginTime", 0) != -1);
        return play;
    }

    private static String text(VideoFilmInfo film, int id) {
        return ((TextView) film.findViewById(id)).getText().toString();
    }
}
