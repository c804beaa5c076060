/*
 * Checks that ImageLoader.loadImageWithResource keeps its placeholder when the poster URL cannot
 * be fetched. The URL points at port 9 on the loopback address, where nothing is expected to
 * answer. The main looper is idled so the posted load work runs and fails before the image view is
 * checked.
 */
package com.ralvivo.pad.android.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S6, V9: posters go through ImageLoader, which shows the placeholder until Glide has the image. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void placeholderStaysWhenThePosterCannotBeFetched() {
        Context context = RuntimeEnvironment.getApplication();
        ImageView poster = new ImageView(context);

        ImageLoader.getInstance().loadImageWithResource(poster, "http://127.0.0.1:9/poster.jpg",
                R.mipmap.ic_launcher, context);
        // Runs the work that the load posted to the main looper, so the fetch has failed before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(poster.getDrawable());
        // Two drawables loaded from the same resource are different objects but share a constant
        // state, so this compares the resource and not the instance.
        assertSame(context.getDrawable(R.mipmap.ic_launcher).getConstantState(),
                poster.getDrawable().getConstantState());
    }
}
