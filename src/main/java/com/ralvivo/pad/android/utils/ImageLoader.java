package com.ralvivo.pad.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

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

    private m2.e_2 baseOptions() {
        return new m2.e_2()
                .Y(q1.g_2.NORMAL)
                .h(w1.i_2.b);
    }

    private m2.e_2 optionsWithPlaceholder(int placeholderId) {
        return new m2.e_2()
                .Y(q1.g_2.NORMAL)
                .W(placeholderId)
                .l(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                .V(480, 270)
                .h(w1.i_2.b);
    }

    /**
     * 加载带占位图的图片
     *
     * @param targetView 目标View
     * @param imageUrl   图片URL
     * @param defaultRes 默认图片资源ID
     */
    public void loadImageWithResource(ImageView targetView, String imageUrl, int defaultRes, Context context) {
        m2.e_2 options = optionsWithPlaceholder(defaultRes);

        if (!TextUtils.isEmpty(imageUrl)) {
            targetView.setTag(null);
            q1.c_2
                    .t(context)
                    .r(imageUrl)
                    .b(options)
                    .n(targetView);
        } else {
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
        if (!TextUtils.isEmpty(imageUrl)) {
            m2.e_2 options = baseOptions();

            q1.c_2
                    .t(context)
                    .r(imageUrl)
                    .b(options)
                    .n(targetView);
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
                                      n2.f_2<Drawable> targetCallback, Context context) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        m2.e_2 options = baseOptions();

        q1.c_2
                .t(context)
                .q(new UrlWithoutToken(imageUrl))
                .b(options)
                .k(targetCallback);
    }

    /**
     * 加载本地图片
     *
     * @param targetView 目标View
     * @param resourceId 资源ID
     */
    public void loadLocalImage(ImageView targetView, int resourceId, Context context) {

        q1.c_2
                .t(context)
                .p(resourceId)
                .n(targetView);
    }

    /**
     * 加载图片并按其原始尺寸设置View大小
     *
     * @param targetView 目标View
     * @param imageUrl   图片URL
     */
    public void loadScaledImage(ImageView targetView, String imageUrl, Context context) {
        if (!TextUtils.isEmpty(imageUrl)) {
            m2.e_2 options = baseOptions();

            q1.c_2
                    .t(context)
                    .q(new UrlWithoutToken(imageUrl))
                    .b(options)
                    .k(new n2.f_2<Drawable>() {
                        @Override
                        public void b(Drawable resource, o2.b_2<? super Drawable> transition) {
                            int width = resource.getIntrinsicWidth();
                            int height = resource.getIntrinsicHeight();

                            ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
                            layoutParams.height = height;
                            layoutParams.width = width;

                            targetView.setScaleType(ImageView.ScaleType.FIT_XY);
                            targetView.setImageDrawable(resource);
                        }
                    });
        }
    }
}
