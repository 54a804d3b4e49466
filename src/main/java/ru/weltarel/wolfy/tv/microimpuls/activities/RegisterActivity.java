package ru.weltarel.wolfy.tv.microimpuls.activities;

import android.app.Activity;

// SKELETON: to be written by the register job.
public class RegisterActivity extends Activity {
}
