/*
 * Glide-based image loading helpers behind a lazily created singleton. Each method builds a
 * request from shared RequestOptions and delivers the result to an ImageView, a caller's target, a
 * view-resizing target or a listener. Empty URLs never start a request, except in loadBitmap,
 * which passes its URL straight through.
 */
package com.ralvivo.pad.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * 图片加载器
 */
public class ImageLoader {
    private static ImageLoader instance;

    /**
     * 获取单例实例
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private com.bumptech.glide.request.RequestOptions baseOptions() {
        // DATA caches only the downloaded source bytes, so a new target size is decoded again from
        // disk rather than fetched again.
        return new com.bumptech.glide.request.RequestOptions()
                .priority(com.bumptech.glide.Priority.NORMAL)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA);
    }

    private com.bumptech.glide.request.RequestOptions optionsWithPlaceholder(int placeholderId) {
        return new com.bumptech.glide.request.RequestOptions()
                .priority(com.bumptech.glide.Priority.NORMAL)
                .placeholder(placeholderId)
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                .override(480, 270)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA);
    }

    /**
     * 加载带占位图的图片
     *
     * @param targetView 目标View
     * @param imageUrl   图片URL
     * @param defaultRes 默认图片资源ID
     */
    public void loadImageWithResource(ImageView targetView, String imageUrl, int defaultRes, Context context) {
        com.bumptech.glide.request.RequestOptions options = optionsWithPlaceholder(defaultRes);

        if (!TextUtils.isEmpty(imageUrl)) {
            targetView.setTag(null);
            com.bumptech.glide.Glide
                    .with(context)
                    .load(imageUrl)
                    .apply(options)
                    .into(targetView);
        } else {
            // An empty or null URL shows the default resource directly, with no Glide request.
            targetView.setImageResource(defaultRes);
        }
    }

    /**
     * 加载普通图片
     *
     * @param targetView 目标View
     * @param imageUrl   图片URL
     */
    public void loadImage(ImageView targetView, String imageUrl, Context context) {
        // An empty URL leaves the view untouched, so it keeps whatever it showed before.
        if (!TextUtils.isEmpty(imageUrl)) {
            com.bumptech.glide.request.RequestOptions options = baseOptions();

            com.bumptech.glide.Glide
                    .with(context)
                    .load(imageUrl)
                    .apply(options)
                    .into(targetView);
        }
    }

    /**
     * 加载图片带回调
     *
     * @param imageView       目标View
     * @param imageUrl        图片URL
     * @param targetCallback  回调接口
     * @param context  context
     */
    public void loadImageWithCallback(ImageView imageView, String imageUrl,
                                      com.bumptech.glide.request.target.SimpleTarget<Drawable> targetCallback, Context context) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        com.bumptech.glide.request.RequestOptions options = baseOptions();

        com.bumptech.glide.Glide
                .with(context)
                .load(new UrlWithoutToken(imageUrl))
                .apply(options)
                .into(targetCallback);
    }

    /**
     * 加载本地图片
     *
     * @param targetView 目标View
     * @param resourceId 资源ID
     */
    public void loadLocalImage(ImageView targetView, int resourceId, Context context) {

        // Resource ids load without RequestOptions, so no placeholder or disk cache strategy is
        // set.
        com.bumptech.glide.Glide
                .with(context)
                .load(resourceId)
                .into(targetView);
    }

    /**
     * 加载图片并按其原始尺寸设置View大小
     *
     * @param targetView 目标View
     * @param imageUrl   图片URL
     */
    public void loadScaledImage(ImageView targetView, String imageUrl, Context context) {
        if (!TextUtils.isEmpty(imageUrl)) {
            com.bumptech.glide.request.RequestOptions options = baseOptions();

            com.bumptech.glide.Glide
                    .with(context)
                    .load(new UrlWithoutToken(imageUrl))
                    .apply(options)
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                            int width = resource.getIntrinsicWidth();
                            int height = resource.getIntrinsicHeight();

                            // The view's layout params are set to the drawable's intrinsic width
                            // and height, and FIT_XY stretches the drawable to fill them. The view
                            // therefore takes the image's own size, whatever its layout asked for.
                            ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
                            layoutParams.height = height;
                            layoutParams.width = width;

                            targetView.setScaleType(ImageView.ScaleType.FIT_XY);
                            targetView.setImageDrawable(resource);
                        }
                    });
        }
    }

    /**
     * Loads an image as a drawable for code that places it itself, such as the pause ad.
     */
    public void loadBitmap(String url, Context context, final ImageLoadListener listener) {
        // The target is not tied to a view, so the request's lifetime follows the context passed
        // to Glide.with.
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // Wrapping the bitmap with the context's Resources gives the drawable the
                // display's density.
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

    /**
     * Callback for loadBitmap: onBitmapLoaded runs on success, and onBitmapFail runs when Glide
     * reports a failed load.
     */
    public interface ImageLoadListener {
        void onBitmapFail();

        void onBitmapLoaded(BitmapDrawable bitmapDrawable);
    }
}
