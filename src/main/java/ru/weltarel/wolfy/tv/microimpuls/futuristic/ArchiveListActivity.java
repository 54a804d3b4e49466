package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import im.micro.dimm.R;

/**
 * The archive of one channel: ArchiveListFragment reads the channelId extra itself; the
 * nameChannel extra is the title.
 */
public class ArchiveListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_list);
        setTitle(getIntent().getStringExtra("nameChannel"));
    }
}
