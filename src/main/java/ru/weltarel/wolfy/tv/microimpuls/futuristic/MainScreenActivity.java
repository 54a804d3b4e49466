package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.support.v4.app.FragmentActivity;

// SKELETON: to be written by the main screen job.
public class MainScreenActivity extends FragmentActivity {
}
