package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.support.v4.app.DialogFragment;

// SKELETON: to be written by the film job.
public class PaymentDialog extends DialogFragment {
}
