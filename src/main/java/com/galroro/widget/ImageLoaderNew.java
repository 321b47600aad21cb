/*
 * Shows an image from a URL in an ImageView, taking it from a disk cache when present and
 * otherwise downloading it with Picasso and adding it to that cache once loading succeeds.
 */
package com.galroro.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galroro.imagecache.ImageCache;

public class ImageLoaderNew {
    public static void loadImage(final String url, final ImageView avatar, final ImageCache cache) {
        Bitmap bitmap = cache.getBitmapFromDiskCache(url);

        if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
        } else {
            Picasso.with(avatar.getContext())
                    .load(url)
                    .into(avatar, new Callback() {
                        @Override
                        public void onSuccess() {
                            //save to cache
                            BitmapDrawable drawable = (BitmapDrawable) avatar.getDrawable();
                            cache.addBitmapToCache(url, drawable);
                        }

                        // Failures leave the cache untouched.
                        @Override
                        public void onError() {

                        }


                    });
        }
    }
}
