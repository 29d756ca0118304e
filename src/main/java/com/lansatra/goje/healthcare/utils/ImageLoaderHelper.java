/*
 * Hands out the image loader singleton, initialising it with the library's default configuration
 * on first use, and builds the display options for image views.
 */
package com.lansatra.goje.healthcare.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.lansatra.goje.healthcare.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's universal-image-loader: initialised once, and the options its image views use.
 */
public class ImageLoaderHelper {

    public static ImageLoader getImageLoder(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        // The check lets any caller be first. The application context is passed so the loader
        // never holds on to an activity.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return loader;
    }

    public static DisplayImageOptions getOptions() {
        // A new options object is built on each call. Loading and failure show the same
        // placeholder, and RGB_565 uses half the memory of ARGB_8888 per pixel.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_load_default)
                .showImageOnFail(R.drawable.image_load_default)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
