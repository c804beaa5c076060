/*
 * Fills one image banner with an advertisement instead of recommendation items. bindRecommend asks
 * ContentPreloader to load with adListener. When the result arrives, the listener either hides the
 * container or shows the first material's image, reports an exposure and makes the container
 * clickable. material is the state shared between that callback and onClick, which opens the
 * material's link in WebActivity.
 */
package app.vod.detail;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.ralvivo.pad.android.activity.WebActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementADInfo;
import com.tellato.xmedia.elements.ElementMaterialsInfo;
import com.tellato.xmedia.elements.ReturnADElement;

import preload.ContentPreloader;
import callback.ResultCallback;

public class VodAdBanner extends VodRecommendBase {

    /**
     * Null until a usable ad result arrives, and set only by adListener.
     */
    private ElementMaterialsInfo material;

    public VodAdBanner(Context context, View view, Handler handler, VodRecommendInfo info) {
        super(context, view, handler, info);
    }

    private ResultCallback adListener = new ResultCallback() {
        @Override
        public void onComplete(Object data) {
            ReturnADElement returnADElement = (ReturnADElement)data;
            // A failed or empty result hides the banner so no stale image stays visible. That
            // covers null data, a non-zero resultCode, a missing adDetail, and a null or empty
            // materials list.
            if (data == null || ((ReturnADElement) data).resultCode != 0
                    || ((ReturnADElement) data).adDetail == null
                    || returnADElement.adDetail.materials == null
                    || returnADElement.adDetail.materials.isEmpty()) {
                ViewVisibility.hide(containerView);
                return;
            }

            ElementADInfo adDetail = returnADElement.adDetail;
            // Only the first material is shown, even when several are returned.
            material = returnADElement.adDetail.materials.get(0);
            containerView.setOnClickListener(VodAdBanner.this);
            // containerView must be an ImageView for this cast to succeed.
            ImageLoader.getInstance().loadImage(((ImageView)containerView), material.url, context);
            ViewVisibility.show(containerView);
            ContentPreloader.getInstance().reportAdExposure(adDetail.adId, material.materialId, adDetail.scheduleId, "", "ok", "", "", "","");
        }
    };

    @Override
    public void bindRecommend(String preTitle) {
        ContentPreloader.getInstance().load(adListener,preTitle);
    }

    @Override
    public void onClick(View v) {
        // A click that lands before a successful ad load does nothing.
        if (material == null) {
            return;
        }

        ActivityLauncher.startWithUrl(context, WebActivity.class, material.linkUrl,"",true);
    }
}
