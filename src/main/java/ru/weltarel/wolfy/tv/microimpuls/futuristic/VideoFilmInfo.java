/*
 * Shows the details of one film whose id and name come in the launching intent, and lets the user
 * play it, watch its trailer or pay for it. onCreate starts a VideoDetailLoader. Its result
 * arrives as an OnLoadedVideoDetailsEvent on the bus, which this activity listens to between
 * onStart and onStop. getFilmInfo then reads the stored rows through DBHelper and fills the views,
 * the episode or purchase list and the play handler. Playing goes through
 * checkParentControlAndPlay, which may ask for the parental PIN before starting PlayVideoActivity.
 * A confirmed payment runs VideoActionLoader, and its completion event reloads the details.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.SeriesListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedVideoActionEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedVideoDetailsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestConfirmationPay;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestNavigateToPayment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.VideoActionLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.VideoDetailLoader;

public class VideoFilmInfo extends AppCompatActivity {
    /**
     * Backing list shared with the SeriesListAdapter built in onCreate. getDetailsVideofilmInfo
     * clears and refills this same instance and then notifies the adapter, so the field must never
     * be reassigned or the adapter would keep showing the old list.
     */
    ArrayList<ListItem> arrayList = new ArrayList<>();
    RecyclerView recyclerView;
    private RelativeLayout menuBar;
    /**
     * The one alert currently on screen, either the PIN prompt or the payment confirmation.
     * dismissAlertDialog closes and nulls it before a new one is built, so at most one of them is
     * shown at a time.
     */
    private AlertDialog dialog;
    ProgressBar spinner;
    private LinearLayout mainLayout;
    /**
     * Key for every database query and loader on this screen. It is only set when extras exist;
     * otherwise it keeps its default of 0.
     */
    private int filmId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_film_info);

        FrameLayout closeButton = (FrameLayout) findViewById(R.id.closeView);
        TextView backButton = (TextView) findViewById(R.id.returnButton);
        TextView nameFilm = (TextView) findViewById(R.id.textView7);
        spinner = (ProgressBar)findViewById(R.id.spinner);
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
        // The details stay hidden and the spinner is shown until OnLoadedVideoDetailsEvent reports
        // success.
        mainLayout.setVisibility(View.GONE);
        menuBar = (RelativeLayout)findViewById(R.id.menuBar);

        backButton.setText("");
        // A TextView only runs a marquee ellipsize while it is selected, so this lets a long title
        // scroll if the layout uses marquee.
        nameFilm.setSelected(true);

        Bundle extras = getIntent().getExtras();

        if(extras !=null)
        {
            String extrasNameFilm = extras.getString("nameFilm");
            nameFilm.setText(extrasNameFilm);

            TextView filmName = (TextView) findViewById(R.id.filmName);
            filmName.setText(extrasNameFilm);

            // Bundle.getInt returns 0 when the key is absent. Only the explicit value -1 closes
            // the screen.
            filmId = extras.getInt("filmId");
            if (filmId != -1) {
                spinner.setVisibility(View.VISIBLE);
                String url = AppVariables.getVideoDetailUrl();
                VideoDetailLoader videoDetailLoader = new VideoDetailLoader(this, filmId);
                // The loader runs asynchronously and reports back through
                // OnLoadedVideoDetailsEvent. The handler for it is registered in onStart, which
                // follows onCreate.
                videoDetailLoader.execute(url);
            } else {
                finish();
            }
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The adapter starts out empty. It keeps a reference to arrayList, so later refills appear
        // after notifyDataSetChanged without creating a new adapter.
        recyclerView = (RecyclerView)findViewById(R.id.seriesRecyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());

        SeriesListAdapter adapter = new SeriesListAdapter(arrayList, getApplicationContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.invalidate();
    }

    /**
     * An error code of -1 means the load failed: a toast is shown and the screen closes. Any other
     * code reveals the layout and reads the film from the local database rather than from the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedVideoDetailsEvent event) {
        if (event.getErrorCode() != -1) {
            spinner.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            getFilmInfo();
        } else {
            Toast.makeText(this, R.string.movieUnavailable, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Fired when a VideoActionLoader started from the payment confirmation finishes. It reloads
     * the film details with the same loader. The resulting OnLoadedVideoDetailsEvent runs
     * getFilmInfo again, so the screen is rebuilt from the new action rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedVideoActionEvent event) {
        spinner.setVisibility(View.VISIBLE);
        String url = AppVariables.getVideoDetailUrl();
        VideoDetailLoader videoDetailLoader = new VideoDetailLoader(this, filmId);
        videoDetailLoader.execute(url);
    }

    /**
     * Fills the screen from the first row of getVideoDetails. If the cursor is empty, no view is
     * filled and the play area gets no click handler, so tapping it does nothing.
     */
    private void getFilmInfo() {
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {

            Cursor getInfo = dbHelper.getVideoDetails(filmId);

            if (getInfo != null) {
                getInfo.moveToFirst();

                if (getInfo.getCount() > 0){
                    Application application = (Application) getApplicationContext();
                    String urlPreviewImage = getInfo.getString(getInfo.getColumnIndex("thumbnailBig"));
                    ImageView previewImageFilm = (ImageView) findViewById(R.id.preview);
                    downloadWithPicasso(previewImageFilm, urlPreviewImage);
                    TextView filmOrigName = (TextView) findViewById(R.id.filmOrigName);
                    String getfilmOrigName = getInfo.getString(getInfo.getColumnIndex("nameOrig"));
                    if (getfilmOrigName.isEmpty()) {
                        filmOrigName.setVisibility(View.GONE);
                    } else {
                        filmOrigName.setVisibility(View.VISIBLE);
                        filmOrigName.setText(getfilmOrigName);
                    }
                    int year = getInfo.getInt(getInfo.getColumnIndex("year"));
                    String countries = getInfo.getString(getInfo.getColumnIndex("countries"));
                    int time = getInfo.getInt(getInfo.getColumnIndex("duration"));
                    String genresRus = getInfo.getString(getInfo.getColumnIndex("genres"));

                    // The duration column is in minutes and is shown both as a total and as h:mm.
                    // For example, 125 gives 125 % 60 = 5, padded to "05", and 125 / 60 = 2, so
                    // the text shows "125 min. / 2:05".
                    String minutes = Integer.toString(time % 60);
                    if (minutes.length() == 1) {
                        minutes = '0' + minutes;
                    }
                    // Produces three lines: year and countries, then the duration in both forms,
                    // then the genres string.
                    String getShortInfo = String.format("%d, %s \n%d %s. / %d:%s \n%s",
                            year, countries, time, application.getString(R.string.minutes), time / 60, minutes, genresRus);

                    TextView shortInfoText = (TextView) findViewById(R.id.shortInfoText);
                    shortInfoText.setText(getShortInfo);

                    TextView filmRating = (TextView) findViewById(R.id.filmRating);
                    int ratingInt = getInfo.getInt(getInfo.getColumnIndex("rating"));
                    String ratingFilm = Integer.toString(ratingInt);
                    // The age rating is shown with a plus sign, so 16 becomes "16+".
                    ratingFilm += "+";
                    filmRating.setText(ratingFilm);

                    TextView ratingKinopoisk = (TextView) findViewById(R.id.ratingKinopoisk);
                    double kinopoiskRating = getInfo.getDouble(getInfo.getColumnIndex("kinopoiskRating"));
                    String getKinopoiskRating = Double.toString(kinopoiskRating);
                    // Double.toString of a stored 0 yields "0.0". A zero rating is therefore shown
                    // as "-", while a value such as 7.5 is shown as "7.5".
                    if (getKinopoiskRating.equals("0.0")) {
                        ratingKinopoisk.setText("-");
                    } else {
                        ratingKinopoisk.setText(getKinopoiskRating);
                    }

                    TextView ratingImdb = (TextView) findViewById(R.id.ratingImdb);
                    double imdbRating = getInfo.getDouble(getInfo.getColumnIndex("imdbRating"));
                    String getImdbRating = Double.toString(imdbRating);
                    if (getImdbRating.equals("0.0")) {
                        ratingImdb.setText("-");
                    } else {
                        ratingImdb.setText(getImdbRating);
                    }

                    TextView filmDescription = (TextView) findViewById(R.id.filmDescription);
                    String descriptionFilm = getInfo.getString(getInfo.getColumnIndex("description"));
                    filmDescription.setText(descriptionFilm);

                    // The isSeason flag decides in fillSeriesOrPay whether a watchable film shows
                    // an episode list or hides the list area.
                    int isSeries = getInfo.getInt(getInfo.getColumnIndex("isSeason"));
                    fillSeriesOrPay(isSeries, dbHelper);

                    final int isParentControl = getInfo.getInt(getInfo.getColumnIndex("isParentControl"));
                    final int videoBeginTime = getInfo.getInt(getInfo.getColumnIndex("position"));

                    FrameLayout playerShadow = (FrameLayout) findViewById(R.id.playerShadow);

                    // This must run after fillSeriesOrPay. getDetailsVideofilmInfo hides the
                    // not-purchased notice, and this call sets the final state from whether a
                    // get_video_url row exists.
                    notPurchasedContent();

                    final int finalTime = time;
                    playerShadow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The stream URL and its length are looked up in the action rows at
                            // tap time, inside playVideoContent, rather than captured here.
                            playVideoContent(isParentControl, videoBeginTime, finalTime * 60);
                        }
                    });
                }
                getInfo.close();
            }
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Scans the film's action rows for get_video_url. If one is found, the not-purchased notice is
     * hidden and the scan stops. If none is found, including when there are no rows at all, the
     * notice is shown.
     */
    private void notPurchasedContent(){
        TextView notPurchasedText = (TextView) findViewById(R.id.notPurchasedText);

        DBHelper dbHelper = DBHelper.getInstance();
        boolean isPlay = false;
        if (dbHelper != null) {

            Cursor getActionDetails = dbHelper.getActionsDetails(filmId);

            if (getActionDetails != null) {
                getActionDetails.moveToFirst();

                if (!getActionDetails.isAfterLast()) {
                    do {
                        String action = getActionDetails.getString(getActionDetails.getColumnIndex("actionName"));
                        if (action.equals("get_video_url")) {
                            isPlay = true;
                            notPurchasedText.setVisibility(View.GONE);
                            break;
                        }
                    }
                    while (getActionDetails.moveToNext());
                }
            }

            if (!isPlay){
                notPurchasedText.setVisibility(View.VISIBLE);
            }

            getActionDetails.close();
        }
        dbHelper.close();
    }

    /**
     * Plays the first get_video_url row. Its duration column, in minutes, is converted to
     * milliseconds and passed as the end time; for example, 90 becomes 90 × 60 × 1000 = 5,400,000.
     * The videoBeginTime argument comes from the film's stored position. If no such row exists,
     * nothing starts.
     */
    private void playVideoContent(int isParentControl, int videoBeginTime, int videoEndTime){
            DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            Cursor getActionDetails = dbHelper.getActionsDetails(filmId);

            if (getActionDetails != null) {
                getActionDetails.moveToFirst();

                if (!getActionDetails.isAfterLast()) {
                    do {
                        String action = getActionDetails.getString(getActionDetails.getColumnIndex("actionName"));
                        String url = getActionDetails.getString(getActionDetails.getColumnIndex("url"));
                        int durationMinutes = getActionDetails.getInt(getActionDetails.getColumnIndex("duration"));

                        if (action.equals("get_video_url")) {
                            checkParentControlAndPlay(isParentControl, filmId, url, videoBeginTime, durationMinutes * 60 * 1000);
                            break;
                        }
                    }
                    while (getActionDetails.moveToNext());
                }
            }

            getActionDetails.close();
        }
        dbHelper.close();
    }

    /**
     * Walks the rows of getActionVideofilm and lays out the list area. For get_video_url, a
     * non-series film hides the list and a series loads its episodes. For get_trailer_url, the
     * trailer button is shown and wired. Any other action relabels the header as purchase options
     * and loads the list. Each load clears the list first, so repeated rows reload it without
     * duplicating items.
     */
    private void fillSeriesOrPay(int isSeries, DBHelper dbHelper){

        LinearLayout seriesLinearLayout = (LinearLayout) findViewById(R.id.seriesLayout);
        LinearLayout trailerLinearLayout = (LinearLayout) findViewById(R.id.trailerButton);
        TextView textViewSeriesName = (TextView)findViewById(R.id.seriesTextView);

        Cursor getAction = dbHelper.getActionVideofilm(filmId);

        if (getAction != null) {
            getAction.moveToFirst();

            if (!getAction.isAfterLast()) {
                // Makes sure a series with several get_video_url rows loads its episode list only
                // once per pass.
                boolean isSerialUploaded = false;
                do {
                    String action = getAction.getString(getAction.getColumnIndex("actionName"));
                    switch (action){
                        case "get_video_url":
                            if (isSeries == 0) {
                                seriesLinearLayout.setVisibility(View.GONE);
                            } else {
                                if (!isSerialUploaded) {
                                    getDetailsVideofilmInfo();
                                    isSerialUploaded = true;
                                }
                            }
                        break;

                        case "get_trailer_url":
                            trailerLinearLayout.setVisibility(View.VISIBLE);
                            LinearLayout trailerButton = (LinearLayout)findViewById(R.id.trailerButton);
                            trailerButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    playTrailer();
                                }
                            });
                            break;

                        default:
                            textViewSeriesName.setText(R.string.purchaseOptions);
                            getDetailsVideofilmInfo();
                        break;
                    }

                }
                while (getAction.moveToNext());
            }
        }

        getAction.close();
    }

    /**
     * Plays the trailer with no parental check and from the start. The trailer's duration column,
     * in minutes, is passed in milliseconds as the end time, as for the film.
     */
    private void playTrailer(){
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {

            Cursor getTrailer = dbHelper.getActionsDetails(filmId);

            if (getTrailer != null) {
                getTrailer.moveToFirst();
                // The film's other actions are rows of the same table; only the trailer's plays.
                while (!getTrailer.isAfterLast() && !"get_trailer_url".equals(getTrailer.getString(getTrailer.getColumnIndex("actionName")))) {
                    getTrailer.moveToNext();
                }

                if (!getTrailer.isAfterLast()) {
                    String url = getTrailer.getString(getTrailer.getColumnIndex("url"));
                    int videoEndTime = getTrailer.getInt(getTrailer.getColumnIndex("duration")) * 60 * 1000;
                    checkParentControlAndPlay(0,filmId, url, 0, videoEndTime);
                }
                getTrailer.close();
            }
            if (dbHelper != null){
                dbHelper.close();
            }
        }
    }


    /**
     * Rebuilds arrayList from every action row of the film except the trailer, one
     * SeriesRecyclerItem per row. It also hides the not-purchased notice. The returned value is
     * the same shared list; the callers here ignore it.
     */
    private ArrayList<ListItem> getDetailsVideofilmInfo(){
        arrayList.clear();
        TextView notPurchasedText = (TextView) findViewById(R.id.notPurchasedText);
        notPurchasedText.setVisibility(View.GONE);

        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {

            Cursor getActionDetails = dbHelper.getActionsDetails(filmId);

            if (getActionDetails != null) {
                getActionDetails.moveToFirst();
                if (getActionDetails.getCount() > 0) {
                    if (!getActionDetails.isAfterLast()) {
                        do {
                            String fileId = getActionDetails.getString(getActionDetails.getColumnIndex("fileId"));
                            String videoId = getActionDetails.getString(getActionDetails.getColumnIndex("videoId"));
                            String caption = getActionDetails.getString(getActionDetails.getColumnIndex("caption"));
                            String price = getActionDetails.getString(getActionDetails.getColumnIndex("price"));
                            String action = getActionDetails.getString(getActionDetails.getColumnIndex("actionName"));
                            String url = getActionDetails.getString(getActionDetails.getColumnIndex("url"));
                            int duration = getActionDetails.getInt(getActionDetails.getColumnIndex("duration"));

                            // The trailer is left out of the list because it has its own button,
                            // wired in fillSeriesOrPay.
                            if (!action.equals("get_trailer_url")) {
                                arrayList.add(new SeriesRecyclerItem(fileId, videoId, action, caption, price, url, duration));
                            }
                        }
                        while (getActionDetails.moveToNext());
                    }
                }
                getActionDetails.close();
            }

        }

        // The adapter is notified even when the cursor was null or empty, so that a cleared list
        // disappears from the screen.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        adapter.notifyDataSetChanged();

        if (dbHelper != null){
            dbHelper.close();
        }

        return arrayList;
    }


    private void downloadWithPicasso(final ImageView imageView, String imageUrl){
        Context context = getBaseContext();
        // The MULTIPLY filter with grey 150 scales each colour channel by about 150/255 ≈ 0.59,
        // darkening the preview under the play area.
        imageView.setColorFilter(Color.rgb(150, 150, 150), PorterDuff.Mode.MULTIPLY);

        if(context != null && imageView != null) {
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    Log.v("Picasso","Could not fetch image for video film");
                    imageView.setImageResource(R.drawable.vod_placeholder_wrong);
                }
            };

            // With an empty or null URL, nothing is loaded and the view keeps the image from its
            // layout. A failed load switches to the error placeholder through the callback.
            if(!TextUtils.isEmpty(imageUrl))
                Picasso.with(context)
                        .load(imageUrl)
                        .into(imageView, callback);
        }
    }

    @Override
    public void onStart() {
        BusProvider.register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        BusProvider.unregister(this);
        super.onStop();
    }



    /**
     * The PIN is asked for only when the content is flagged with 1 and the last PIN entry has
     * expired; in every other case playback starts at once. The trailer always passes 0, so it
     * never prompts.
     */
    public void checkParentControlAndPlay(int isParentControl, int videoId, String streamUrl, int videoBeginTime, int videoEndTime) {
        if (   (isParentControl == 1) && isParentPasswordValidationTimeExpired()   ) {
            requestParentPassword(videoId, streamUrl, videoBeginTime, videoEndTime);
        } else {
            playVideoFilm(videoId, streamUrl, videoBeginTime, videoEndTime);
        }
    }

    /**
     * Passes the stream and its begin and end times to PlayVideoActivity under the keys it reads.
     * FLAG_ACTIVITY_NEW_TASK is added to the intent.
     */
    private void playVideoFilm(int videoId, String streamUrl, int videoBeginTime, int videoEndTime) {

        Intent intent = new Intent(this, PlayVideoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("streamUrl", streamUrl);
        bundle.putInt("filmId", videoId);
        bundle.putInt("videoBeginTime", videoBeginTime);
        bundle.putInt("videoEndTime", videoEndTime);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns true when no PIN time is stored (the default -1), or when the stored time is more
     * than one hour (3,600,000 ms) away from now. Math.abs means a stored time in the future also
     * expires once it is over an hour off. For example, an entry made 30 minutes ago is still
     * valid and skips the prompt.
     */
    private boolean isParentPasswordValidationTimeExpired() {

        SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(this);
        long lastPasswordSavedTime = sharedPreferences.getLong(
                "parentPasswordEnteredTimeMillis",
                -1L);

        return    (-1L == lastPasswordSavedTime)
                ||
                (  Math.abs( System.currentTimeMillis() - lastPasswordSavedTime )   >   TimeUnit.HOURS.toMillis(1L)  );
    }

    /**
     * Shows the PIN prompt. A match with AppVariables.getParentCode() starts playback with the
     * arguments captured here; a mismatch only shows a toast. The dialog closes either way, so a
     * second attempt needs a new tap on the play area.
     */
    private void requestParentPassword(final int videoId, final String streamUrl, final int videoBeginTime, final int videoEndTime) {
        dismissAlertDialog();
        LinearLayout parentPinDialogLayout = (LinearLayout) LayoutInflater.from(VideoFilmInfo.this).inflate(R.layout.dialog_parent_pin, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(VideoFilmInfo.this);
        final AlertDialog.Builder childAlert = alert.setView(parentPinDialogLayout);
        dialog = childAlert.create();
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // A transparent window background lets only the inflated layout's own background be drawn,
        // without the default dialog frame.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button buttonNo = (Button) dialog.findViewById(R.id.button_no);
        final Button buttonYes = (Button) dialog.findViewById(R.id.button_yes);
        final EditText pinTextField = (EditText) dialog.findViewById(R.id.editTextPin);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        final VideoFilmInfo info = this;
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputKey = pinTextField.getText().toString();
                String parentKey = AppVariables.getParentCode();
                if (inputKey.equals(parentKey)) {                                 //Пользователь ввел правильный пин
                    playVideoFilm(videoId, streamUrl, videoBeginTime, videoEndTime);
                } else {
                    Toast.makeText(info, info.getString(R.string.codeIncorrect), Toast.LENGTH_SHORT).show();
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        pinTextField.requestFocus();
    }

    /**
     * Opens PaymentDialog with the event's price string under the "price" argument, tagged
     * "payment_dialog" in the support fragment manager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestNavigateToPayment event) {
        DialogFragment dialog = new PaymentDialog();
        Bundle args = new Bundle();
        args.putString("price", event.getPrice());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "payment_dialog");
    }

    /**
     * Builds a confirmation dialog from the logout dialog layout, with text of the form
     * "<proofPayment text> <price> ?". Confirming parses the event's video id with
     * Integer.parseInt, which throws NumberFormatException if it is not a decimal integer. It then
     * starts VideoActionLoader with the application context; completion comes back as
     * OnLoadedVideoActionEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RequestConfirmationPay event) {
        dismissAlertDialog();
        LinearLayout confirmationPay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_account_logout, null);
        TextView mainTextDialog = (TextView) confirmationPay.findViewById(R.id.textView14);
        mainTextDialog.setText(String.format("%s %s %s", getString(R.string.proofPayment), event.getPrice(), "?"));
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final AlertDialog.Builder childAlert = alert.setView(confirmationPay);
        dialog = childAlert.create();
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button buttonNo = (Button) dialog.findViewById(R.id.button_logout_no);
        Button buttonYes = (Button) dialog.findViewById(R.id.button_logout_yes);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                // By this point the field is already null, so this second call does nothing.
                dismissAlertDialog();
            }
        });
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String url = AppVariables.getVideoActionUrl();
                VideoActionLoader videoActionLoader = new VideoActionLoader(getApplication(), Integer.parseInt(event.getVideoId())
                        , event.getAction(), event.getPrice());
                videoActionLoader.execute(url);
                dismissAlertDialog();
            }
        });
    }

    /**
     * Closes the current alert and clears the field. Any exception from dismiss is swallowed; in
     * that case the assignment to null is skipped, so the field still refers to the old dialog.
     */
    public void dismissAlertDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
            }
        }
    }
}
