package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.widget.ImageView;

// SKELETON: to be written by the sign-in job.
public class IconViewWorker {
    public IconViewWorker(Context context, boolean useCache) {
    }

    public IconViewWorker setDefaultImage(int drawableId) {
        return this;
    }

    public void setIconFromCacheOrReload(ImageView imageView, String url) {
    }
}
