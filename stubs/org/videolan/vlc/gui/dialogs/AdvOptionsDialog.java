// Stand-in for the video player library, which cannot render video here; this renders nothing.
package org.videolan.vlc.gui.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * An empty dialog that tells its dismiss listener when it closes.
 */
public class AdvOptionsDialog extends DialogFragment {

    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
