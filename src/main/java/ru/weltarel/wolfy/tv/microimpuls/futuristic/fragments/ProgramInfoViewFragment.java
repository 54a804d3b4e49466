/*
 * Keeps the four text views of the program info layout once they are inflated. It fills them later
 * through setChannelInfo, and any empty value hides its line.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.micro.dimm.R;

/**
 * The text part of the program info screen: name, time, meta line and description of the
 * program it is given.
 */
public class ProgramInfoViewFragment extends Fragment {

    private TextView nameTextView;
    private TextView timeTextView;
    private TextView metaTextView;
    private TextView descriptionTextView;
    private long programRowId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here, because the fragment's container adds the returned view
        // itself.
        View inflatedView = inflater.inflate(R.layout.fragment_program_info, container, false);
        nameTextView = (TextView) inflatedView.findViewById(R.id.programInfoName);
        timeTextView = (TextView) inflatedView.findViewById(R.id.programInfoTime);
        metaTextView = (TextView) inflatedView.findViewById(R.id.programInfoMeta);
        descriptionTextView = (TextView) inflatedView.findViewById(R.id.programInfoDescription);
        return inflatedView;
    }

    /**
     * Call this only after onCreateView. The text views are null before then, and setText would
     * throw. The parameters come in the order description, name, time, meta, which differs from
     * the order on screen, so a swapped argument lands in the wrong line.
     */
    public void setChannelInfo(String desc, String name, String programTime, String programMeta) {
        setText(descriptionTextView, desc);
        setText(nameTextView, name);
        setText(timeTextView, programTime);
        setText(metaTextView, programMeta);
    }

    /**
     * The program's row in the program table, -1 when none.
     */
    public void setProgramRowId(long programRowId) {
        this.programRowId = programRowId;
    }

    /**
     * An empty value hides its line.
     */
    private static void setText(TextView textView, String text) {
        textView.setText(text);
        // TextUtils.isEmpty counts null as empty too. So a null or "" value clears the text and
        // removes the line from the layout, and a later non-empty value shows it again.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
