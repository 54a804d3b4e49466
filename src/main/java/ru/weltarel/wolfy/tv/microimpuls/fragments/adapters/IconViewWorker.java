package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads an icon (a logo, a channel icon) from its URL into an ImageView through Picasso, whose
 * memory cache is the cache; the default image shows while loading and when the load fails.
 */
public class IconViewWorker {

    private final Context context;
    private final boolean useCache;
    @DrawableRes
    private int defaultImage;

    public IconViewWorker(Context context, boolean useCache) {
        this.context = context;
        this.useCache = useCache;
    }

    public IconViewWorker setDefaultImage(@DrawableRes int drawableId) {
        this.defaultImage = drawableId;
        return this;
    }

    public void setIconFromCacheOrReload(ImageView imageView, String url) {
        RequestCreator request = Picasso.with(context).load(url);
        if (!useCache) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        }
        // Picasso refuses a resource id of 0, which stands for "no default image".
        if (defaultImage != 0) {
            request.placeholder(defaultImage).error(defaultImage);
        }
        request.into(imageView);
    }
}
