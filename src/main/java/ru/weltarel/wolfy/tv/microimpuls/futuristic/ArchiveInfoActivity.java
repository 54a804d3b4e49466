package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.PlayerFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

/**
 * Plays one recorded program of the archive, titled with the infoProgram extra. The player runs
 * in archive mode: its seek bar spans the program, and a seek asks the middleware for a URL
 * that starts at the chosen time.
 */
public class ArchiveInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        Bundle extras = getIntent().getExtras();
        setTitle(extras.getString("infoProgram"));
        int programId = extras.getInt("programId");

        long beginTime = 0;
        long endTime = 0;
        DBHelper dbHelper = DBHelper.getInstance();
        Cursor program = dbHelper == null ? null : dbHelper.getProgramChannelInfoForArchive(programId);
        if (program != null) {
            if (program.moveToFirst()) {
                beginTime = program.getLong(program.getColumnIndex("programBeginTime"));
                endTime = program.getLong(program.getColumnIndex("programEndTime"));
            }
            program.close();
        }
        // Archive rows keep the middleware's times, while the player counts in device time and
        // takes the offset off again when it asks for a seek URL.
        int deviceTimeOffset = AppVariables.getAppSharedPreferences(getApplication()).getInt("deviceTimeOffset", 0);

        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentPlayer2);
        playerFragment.setArchiveModeEnabled(true);
        playerFragment.setVodTime(beginTime + deviceTimeOffset, endTime + deviceTimeOffset, AppVariables.getAuthKey(), programId, deviceTimeOffset);
        playerFragment.setStreamData(extras.getString("streamUrl"), extras.getInt("channelId"), true);
    }
}
