/*
 * Screen and window helpers: reading the display size and the navigation-bar height, and switching
 * an activity between immersive full-screen mode and normal mode. enterFullScreen hides the
 * support action bar, sets the window's full-screen flag and then the immersive system UI flags.
 * exitFullScreen undoes these steps in reverse order. Both unwrap the context to find the
 * activity, so the context must lead to an Activity.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.view.ContextThemeWrapper;

public class ViewUtils {

	/**
	 * Unwraps only ContextThemeWrapper layers. Any other wrapper, or null, yields null.
	 */
	public static AppCompatActivity getAppCompatActivity(Context context) {
		if (context == null) {
			return null;
		}

		if (context instanceof AppCompatActivity) {
			return (AppCompatActivity) context;
		}

		if (context instanceof ContextThemeWrapper) {
			return getAppCompatActivity(((ContextThemeWrapper) context).getBaseContext());
		}

		return null;
	}

	public static int getNavigationBarHeight(Context context) {
		if (!hasNavigationBar(context)) {
			return 0;
		}
		Resources resources = context.getResources();
		// Reads the platform's own dimension resource by name from the android package.
		int resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen",
				"android");
		return resources.getDimensionPixelSize(resourceId);
	}

	public static int getScreenHeight(Context context,
			boolean containsNavigationBar) {
		if (containsNavigationBar) {
			// Example: 2214 px of usable height plus a 126 px bar gives 2340.
			return context.getResources().getDisplayMetrics().heightPixels
					+ getNavigationBarHeight(context);
		}
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public static boolean hasNavigationBar(Context context) {
		// API 17 and later compare the real display size with the usable size. Older versions
		// infer an on-screen bar from missing hardware keys.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display d = ViewUtils.getWindowManager(context).getDefaultDisplay();
			Point realSize = new Point();
			Point size = new Point();
			d.getSize(size);
			d.getRealSize(realSize);
			// The real size includes system decorations and getSize does not, so a difference on
			// either axis counts as a bar. For example, real 1080x2340 against usable 1080x2214
			// returns true.
			return realSize.x != size.x || realSize.y != size.y;
		} else {
			// without hardware menu and back keys the device uses an on-screen bar
			boolean hasMenuKey =
					ViewConfiguration.get(context).hasPermanentMenuKey();
			boolean hasBackKey =
					KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			return !(hasMenuKey || hasBackKey);
		}
	}

	private static void applyImmersiveFlags(Context context) {
		View view = getActivity(context).getWindow().getDecorView();
		// Replaces every existing visibility flag with these three, unlike clearImmersiveFlags,
		// which keeps the others.
		int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		view.setSystemUiVisibility(flags);
	}

	@SuppressLint("RestrictedApi")
	public static void enterFullScreen(Context context) {
		AppCompatActivity activity = getAppCompatActivity(context);
		if (activity != null) {
			ActionBar bar = activity.getSupportActionBar();
			if (bar != null) {
				bar.setShowHideAnimationEnabled(false);
				bar.hide();
			}
		}

		// The result is used without a null check, so the context must resolve to an Activity.
		Activity a = getActivity(context);
		Window window = a.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		applyImmersiveFlags(context);
	}

	public static Activity getActivity(Context context) {
		Activity activity = null;
		if (context != null) {
			if (context instanceof Activity) {
				activity = (Activity) context;
			} else
			if (context instanceof ContextWrapper) {
				ContextWrapper wrapper = (ContextWrapper) context;
				Context baseContext = wrapper.getBaseContext();
				activity = getActivity(baseContext);
			}
		}
		return activity;
	}

	private static void clearImmersiveFlags(Context context) {
		View view = getActivity(context).getWindow().getDecorView();
		int flags = view.getSystemUiVisibility();
		// Clears only the three immersive bits and leaves every other visibility flag as it was.
		flags &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		view.setSystemUiVisibility(flags);
	}

	@SuppressLint("RestrictedApi")
	public static void exitFullScreen(Context context) {
		Activity activity = getActivity(context);
		Window window = activity.getWindow();

		window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// enterFullScreen sets the immersive flags with or without a navigation bar.
		clearImmersiveFlags(context);

		AppCompatActivity appCompatActivity = getAppCompatActivity(context);
		if (appCompatActivity != null) {
			ActionBar bar = appCompatActivity.getSupportActionBar();
			if (bar != null) {
				// With the show animation off, the bar appears at once.
				bar.setShowHideAnimationEnabled(false);
				bar.show();
			}
		}
	}
}
