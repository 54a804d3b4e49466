/*
 * Shows details of one programme from intent extras: the channel name is looked up in the database
 * by channelId, the text fields and programme row id go to a ProgramInfoViewFragment, and the
 * preview image is loaded with Picasso. The return button runs the normal back handling and the
 * close view finishes the activity.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Activity;
import android.app.FragmentManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

public class ProgramInfoActivity extends Activity {

    ImageView previewImage;
    TextView channelNameTextViewCh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_program_info_activity);

        Bundle bundle = getIntent().getExtras();
        // A missing channelId gives -1, which skips the database lookup; a missing programRowId
        // likewise becomes -1.
        int channelId = bundle.getInt("channelId", -1);
        String desc = bundle.getString("desc");
        String name = bundle.getString("name");
        String previewUrl = bundle.getString("previewUrl");
        String programTime = bundle.getString("programTime");
        long programRowId = bundle.getLong("programRowId", -1);
        String programMeta = bundle.getString("programMeta");
        // Stays empty when the lookup is skipped or finds no rows, and an empty name leaves the
        // name view untouched.
        String channelName = "";

        FrameLayout closeButton = (FrameLayout) findViewById(R.id.closeView);
        TextView backButton = (TextView) findViewById(R.id.returnButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DBHelper dbHelper = DBHelper.getInstance();
        // Queried only when a DBHelper instance exists and a real channel id was passed.
        if (dbHelper != null && -1 != channelId) {
            Cursor cursor = dbHelper.getChannelRowCursorByChannelId(channelId);
            // Only the first matching row is read, taking its channelName column.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                channelName = cursor.getString(cursor.getColumnIndex("channelName"));
            }
            // Closed whether or not any row was found.
            cursor.close();
        }

        FragmentManager fragmentManager = this.getFragmentManager();
        ProgramInfoViewFragment programInfoFragment = (ProgramInfoViewFragment)
                fragmentManager.findFragmentById(R.id.fragmentChannelInfo);

        // If the fragment is not in the layout, the programme text and row id are not shown.
        if (programInfoFragment != null) {
            programInfoFragment.setChannelInfo(desc, name, programTime, programMeta);
            programInfoFragment.setProgramRowId(programRowId);

        }

        channelNameTextViewCh = (TextView) findViewById(R.id.channelNameTextViewCh);
        this.previewImage = (ImageView) findViewById(R.id.previewImage);
        setChannelName(channelName);
        downloadWithPicasso(this.previewImage, previewUrl);

    }

    private void setChannelName(String channelName) {
        // Sets the text and makes the view visible only for a non-empty name; otherwise its
        // visibility stays as the layout defines it.
        if (!TextUtils.isEmpty(channelName)) {
            channelNameTextViewCh.setText(channelName);
            channelNameTextViewCh.setVisibility(View.VISIBLE);
        }
    }

    private void downloadWithPicasso(final ImageView imgView, String previewUrl) {
        if (this != null && imgView != null) {
            // Success needs no action; a failed load only writes a verbose log entry.
            com.squareup.picasso.Callback imageCallback = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    Log.v("Picasso", "Could not fetch image");
                }
            };

            // A null or empty URL starts no load, leaving the preview image as the layout defines
            // it.
            if (!TextUtils.isEmpty(previewUrl)) {
                Picasso.with(this)
                        .load(previewUrl)
                        .into(imgView, imageCallback);
            }
        }
    }
}
