/*
 * setScreenshots shows or hides the container and gives the pager a new adapter over the list; its
 * pages are ImageViews created as they come into view. Tapping a page calls selectScreenshot. On
 * first use that adds one black, full-screen ImageView over the activity's content and reuses it
 * afterwards. It then moves the strip to that index and loads the image into the preview. Tapping
 * the preview or calling closePreview hides it again, and isPreviewShowing reports whether it is
 * up.
 */
package app.vod.detail;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementContentInfo.ScreenShotInfo;

import java.util.ArrayList;

/**
 * The screenshots of a content on the details page: a strip of pages (vod_screenshots_viewpager)
 * in the container, which stays hidden until there are screenshots. A selected screenshot shows
 * full screen over the page until it is tapped or closePreview is called.
 */
public class ScreenshotsPanel {

    private final View container;
    private final Activity activity;
    private final ViewPager pager;
    /**
     * Replaced by setScreenshots; the adapter reads through this field, so it sees the latest
     * list.
     */
    private ArrayList<ScreenShotInfo> screenshots = new ArrayList<>();
    /**
     * Null until the first selectScreenshot.
     */
    private ImageView preview;

    public ScreenshotsPanel(View container, Activity activity) {
        this.container = container;
        this.activity = activity;
        pager = container.findViewById(R.id.vod_screenshots_viewpager);
    }

    public void setScreenshots(ArrayList<ScreenShotInfo> list) {
        screenshots = list;
        // A null list throws here.
        if (list.isEmpty()) {
            ViewVisibility.hide(container);
        } else {
            ViewVisibility.show(container);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return screenshots.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself.
                return view == object;
            }

            @Override
            public float getPageWidth(int position) {
                // Each page takes a third of the pager width, so three screenshots show side by
                // side.
                return 1 / 3f;
            }

            @Override
            public Object instantiateItem(ViewGroup parent, final int position) {
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Padding is in pixels: four on each side, eight between neighbours.
                image.setPadding(4, 0, 4, 0);
                ImageLoader.getInstance().loadImageWithResource(image, screenshots.get(position).url, R.drawable.default_hor_poster, activity);
                // position is fixed when the page is created.
                image.setOnClickListener(v -> selectScreenshot(position));
                parent.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup parent, int position, Object object) {
                parent.removeView((View) object);
            }
        });
    }

    /** Shows screenshot index full screen and moves the strip to it. */
    public void selectScreenshot(int index) {
        if (preview == null) {
            preview = new ImageView(activity);
            preview.setBackgroundColor(Color.BLACK);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setOnClickListener(v -> closePreview());
            // addContentView puts the preview over the existing layout, filling the content area.
            activity.addContentView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // index must be within the list; the get calls below throw otherwise.
        pager.setCurrentItem(index);
        preview.setContentDescription(screenshots.get(index).url);
        ImageLoader.getInstance().loadImageWithResource(preview, screenshots.get(index).url, R.drawable.default_hor_poster, activity);
        ViewVisibility.show(preview);
    }

    public boolean isPreviewShowing() {
        // False before any screenshot has been selected.
        return preview != null && ViewVisibility.isVisible(preview);
    }

    public void closePreview() {
        ViewVisibility.hide(preview);
    }
}
