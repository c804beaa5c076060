/*
 * Helpers for views: turning system window insets into padding, finding a root content view and
 * its overlay, reading layout direction, converting dp, mapping tint modes and focusing a view
 * with the soft keyboard. Inset handling runs as a chain. applyInsetsPadding reads from styled
 * attributes which sides to pad and hands a padding-adding listener to setOnApplyInsetsListener.
 * That method snapshots the view's padding, installs a window insets listener, then calls
 * callWhenAttached so insets are requested once the view has a window. On each dispatch the
 * listener gets a fresh copy of the snapshot, adds the enabled insets, applies it and passes it to
 * an optional caller listener.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class ViewInsetsHelper {

    /**
     * Callback that receives the dispatched insets together with a mutable copy of the view's
     * starting relative padding; its return value becomes the result of the window insets dispatch
     * for the view.
     */
    public interface InsetsListener {
        WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets, RelativePadding relativePadding);
    }

    /**
     * A data class representing padding that can be applied to a relative side: start or end.
     * This class stores internal padding values that are either in terms of the view's start/end
     * (left/right for LTR layouts, right/left for RTL layouts).
     */
    public static class RelativePadding {
        public int left;
        public int top;
        public int right;
        public int bottom;

        /**
         * Takes start and end values and stores them in left and right, so for a right-to-left
         * view the left field holds the right edge.
         */
        public RelativePadding(int start, int top, int end, int bottom) {
            this.left = start;
            this.top = top;
            this.right = end;
            this.bottom = bottom;
        }

        /**
         * Copy constructor; setOnApplyInsetsListener uses it so that every dispatch starts from
         * the untouched snapshot rather than from a previously modified object.
         */
        public RelativePadding(RelativePadding other) {
            this.left = other.left;
            this.top = other.top;
            this.right = other.right;
            this.bottom = other.bottom;
        }

        /**
         * Writes the four values as start, top, end and bottom padding, which is why the insets
         * listener swaps sides for right-to-left views before calling this.
         */
        public void applyTo(View v) {
            ViewCompat.setPaddingRelative(v, left, top, right, bottom);
        }
    }

    /**
     * Adds the system window insets to the view's padding on the sides enabled by the
     * {@code Insets} attributes, then passes the padding on to the given listener.
     */
    public static void applyInsetsPadding(View view, AttributeSet attrs, int defStyleRes,
                                          int themeParentRes, final InsetsListener insetsListener) {
        // Attribute values are resolved from the XML set first, then from the default style
        // resource, then from the theme fallback given by themeParentRes.
        TypedArray a = view
                .getContext()
                .obtainStyledAttributes(attrs, res.Styleable.Insets, defStyleRes, themeParentRes);

        // Each side defaults to off, so a view without these attributes gets no inset padding;
        // there is no top flag, so the top inset is never added here.
        final boolean paddingBottomSystemWindowInsets =
                a.getBoolean(
                        res.Styleable.Insets_paddingBottomSystemWindowInsets,
                        false
                );
        final boolean paddingLeftSystemWindowInsets =
                a.getBoolean(
                        res.Styleable.Insets_paddingLeftSystemWindowInsets,
                        false
                );
        final boolean paddingRightSystemWindowInsets =
                a.getBoolean(
                        res.Styleable.Insets_paddingRightSystemWindowInsets,
                        false
                );
        // The flags are copied into final locals before recycling because a TypedArray must not be
        // read after recycle, and the listener below runs much later.
        a.recycle();

        setOnApplyInsetsListener(
                view,
                new InsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyInsets(
                            View view, WindowInsetsCompat insets, RelativePadding relativePadding) {
                        if (paddingBottomSystemWindowInsets) {
                            relativePadding.bottom += insets.getSystemWindowInsetBottom();
                        }
                        // Insets are reported as absolute left and right while RelativePadding
                        // holds start and end, so direction picks the field: with a left inset of
                        // 24 px, a left-to-right view gets start plus 24, a right-to-left view
                        // gets end plus 24.
                        boolean isRtl = isLayoutRtl(view);
                        if (paddingLeftSystemWindowInsets) {
                            if (isRtl) {
                                relativePadding.right += insets.getSystemWindowInsetLeft();
                            } else {
                                relativePadding.left += insets.getSystemWindowInsetLeft();
                            }
                        }
                        if (paddingRightSystemWindowInsets) {
                            if (isRtl) {
                                relativePadding.left += insets.getSystemWindowInsetRight();
                            } else {
                                relativePadding.right += insets.getSystemWindowInsetRight();
                            }
                        }
                        // Padding is set before the caller listener runs, so that listener sees
                        // the final values and may change them further.
                        relativePadding.applyTo(view);

                        // With no caller listener the insets are returned unchanged; otherwise the
                        // caller's return value is what the dispatch reports.
                        return (insetsListener != null
                                ? insetsListener.onApplyInsets(view, insets, relativePadding)
                                : insets);
                    }
                });
    }

    /**
     * Sets a window insets listener that hands a copy of the view's original relative padding
     * to the given listener, and requests insets once the view is attached.
     */
    public static void setOnApplyInsetsListener(
            final View view, final InsetsListener insetsListener) {
        // The snapshot is taken once, at install time, and each dispatch works on a copy, so
        // repeated dispatches don't accumulate: bottom padding 16 with a bottom inset of 48 gives
        // 64 every time, not 112 on the second pass.
        final RelativePadding padding =
                new RelativePadding(
                        ViewCompat.getPaddingStart(
                                view),
                        view.getPaddingTop(),
                        ViewCompat.getPaddingEnd(
                                view),
                        view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(
                view,
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(
                            View view, WindowInsetsCompat insets) {
                        return insetsListener.onApplyInsets(
                                view, insets, new RelativePadding(padding));
                    }
                });
        // Insets are requested so the new listener runs at least once, even if insets were
        // dispatched before it was installed.
        callWhenAttached(view);
    }


    /**
     * Converts a given dp value to px
     **/
    public static float dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Scales by the display density: 8 dp on a density of 2.0 gives 16 px, and the float
        // result is not rounded.
        float px =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        r.getDisplayMetrics());
        return px;
    }

    /**
     * Returns null for a null view, and also when the hierarchy has neither a content frame nor a
     * usable root group.
     */
    public static ViewGroup findContentRoot(View view) {
        if (view == null) {
            return null;
        }
        View rootView = view.getRootView();
        ViewGroup contentRoot = rootView.findViewById(android.R.id.content);
        if (contentRoot != null) {
            return contentRoot;
        }

        // If the content root is not in the view hierarchy, just use the rootView if it can be used
        // as a fallback.
        if (rootView != view && rootView instanceof ViewGroup) {
            return (ViewGroup) rootView;
        }

        return null;
    }

    public static ViewOverlayImpl getRootOverlay(View view) {
        return getOverlay(findContentRoot(view));
    }

    public static ViewOverlayImpl getOverlay(View view) {
        if (view == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new ViewOverlayApi18(view);
        } else {
            return ViewOverlayApi14.createFrom(view);
        }
    }

    public static float sumParentTranslationY(View view) {
        float translationY = 0f;
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            translationY += ViewCompat.getElevation((View) parent);
            parent = parent.getParent();
        }
        return translationY;
    }

    public static boolean isLayoutRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Maps an int tint mode value to a {@link PorterDuff.Mode}, or returns the provided default
     * value for any other int.
     */
    public static PorterDuff.Mode toPorterDuffMode(int mode, PorterDuff.Mode defaultMode) {
        // Only these six values map to a mode; any other int, including 0 or a negative value,
        // returns defaultMode unchanged, which may itself be null.
        switch (mode) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }

    public static void callWhenAttached(final View view) {
        // An attached view can request insets at once; otherwise the request waits until the view
        // gets a window.
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                            // Removing itself first makes this a one-shot listener, so later
                            // detach and reattach cycles do not request insets again.
                            view.removeOnAttachStateChangeListener(this);
                            ViewCompat.requestApplyInsets(view);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                        }
                    });
        }
    }

    public static void requestFocusAndShowKeyboard(final View view) {
        view.requestFocus();
        // Showing the keyboard is posted to the view's message queue so that it runs after the
        // focus change from requestFocus has been processed.
        view.post(
                new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager =
                                (InputMethodManager)
                                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
    }
}
