package com.ralvivo.pad.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Loads an image as a drawable for code that places it itself, such as the pause ad.
 */
public class ImageLoader2 {

    public void loadBitmap(String url, Context context, final ImageLoadListener listener) {
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                listener.onBitmapLoaded(new BitmapDrawable(context.getResources(), resource));
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                listener.onBitmapFail();
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    public interface ImageLoadListener {
        void onBitmapFail();

        void onBitmapLoaded(BitmapDrawable bitmapDrawable);
    }
}
