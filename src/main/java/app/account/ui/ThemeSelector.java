/*
 * Lets the user pick one of three backgrounds, stored in AppSettings as 1 for the pink option, 2
 * for blue and 3 for dark. initViews marks the saved choice by swapping the check images. A click
 * on another option moves the mark, saves its code and, if the host is a HomeActivity, calls
 * applyBackground so the change shows at once; clicking the option already saved returns early.
 * The dialog is listed in DialogManager while resumed.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;

import dialog.BaseDialog;

public class ThemeSelector extends BaseDialog {

	private ImageView pinkCheck;
	private ImageView blueCheck;
	private ImageView darkCheck;
	private View darkBg;
	private View blueBg;
	private View pinkBg;

	public ThemeSelector(Activity activity, boolean dim, int layoutID) {
		super(activity, dim, layoutID);
		initViews();
	}

	/**
	 * Shows the selected or the unselected image as the view's background.
	 */
	private void setCheck(ImageView view, boolean isChecked){
		view.setBackgroundResource(isChecked ? R.mipmap.me_select : R.mipmap.me_unseleted);
	}

	@Override
	public void onPause() {
		DialogManager.getInstance().removeDialog(ThemeSelector.class.getName());
	}

	@Override
	public void onResume() {
		super.onResume();
		DialogManager.getInstance().addDialog(ThemeSelector.class.getName(), dialog);
	}

	public void initViews() {
		pinkBg = dialog.findViewById(R.id.bg_pink);
		blueBg = dialog.findViewById(R.id.bg_blue);
		darkBg = dialog.findViewById(R.id.bg_dark);
		pinkCheck = (ImageView) dialog.findViewById(R.id.bg_pink_check_btn);
		blueCheck = (ImageView) dialog.findViewById(R.id.bg_blue_check_btn);
		darkCheck = (ImageView) dialog.findViewById(R.id.bg_dark_check_btn);
		pinkBg.setOnClickListener(this);
		blueBg.setOnClickListener(this);
		darkBg.setOnClickListener(this);

		// A stored value other than 1, 2 or 3 matches no case and leaves the check images as the
		// layout set them.
		int selectedTheme = AppSettings.getInstance().getBackgroundColor();
		switch (selectedTheme) {
		case 1:
			setCheck(pinkCheck, true);
			setCheck(blueCheck, false);
			setCheck(darkCheck, false);
			break;
		case 2:
			setCheck(blueCheck, true);
			setCheck(pinkCheck, false);
			setCheck(darkCheck, false);
			break;
		case 3:
			setCheck(darkCheck, true);
			setCheck(blueCheck, false);
			setCheck(pinkCheck, false);
			break;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bg_pink:
			// Returning here skips the repaint and super.onClick when the current theme is picked
			// again.
			if(AppSettings.getInstance().getBackgroundColor() == 1){
				return;
			}
			setCheck(pinkCheck, true);
			setCheck(blueCheck, false);
			setCheck(darkCheck, false);
			AppSettings.getInstance().setBackgroundColor(1);
			break;
		case R.id.bg_blue:
			if(AppSettings.getInstance().getBackgroundColor() == 2){
				return;
			}
			setCheck(blueCheck, true);
			setCheck(pinkCheck, false);
			setCheck(darkCheck, false);
			AppSettings.getInstance().setBackgroundColor(2);
			break;
		case R.id.bg_dark:
			if(AppSettings.getInstance().getBackgroundColor() == 3){
				return;
			}
			setCheck(darkCheck, true);
			setCheck(blueCheck, false);
			setCheck(pinkCheck, false);
			AppSettings.getInstance().setBackgroundColor(3);
			break;
		}
		if (activity != null && activity instanceof HomeActivity) {
			HomeActivity bh = (HomeActivity) activity;
			bh.applyBackground();
		}
		super.onClick(v);
	}
}
