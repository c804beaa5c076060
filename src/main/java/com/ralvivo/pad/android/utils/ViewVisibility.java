/*
 * Null-tolerant helpers for reading and setting a View's visibility. hide uses GONE, which frees
 * the view's layout space, while makeInvisible uses INVISIBLE, which keeps it.
 */
package com.ralvivo.pad.android.utils;

import android.view.View;

/**
 * 控制View的显示与隐藏
 *
 */
public class ViewVisibility {

	/**
	 * This reads only the view's own flag, so it can be true while an ancestor is hidden. A null
	 * view gives false.
	 */
	public static boolean isVisible(View view) {
		if (view == null){
			return false;
		}
		return view.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * 隐藏View
	 */
	public static void hide(View view) {
		if (view == null) {
			return;
		}
		view.setVisibility(View.GONE);
	}
	
	public static void makeInvisible(View view) {
		if (view == null) {
			return;
		}
		view.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 显示View
	 */
	public static void show(View view) {
		if (view == null) {
			return;
		}
		view.setVisibility(View.VISIBLE);
	}

}
