/*
 * Shows a dialog with a reset button: a click closes the dialog, runs ResetHelper.reset on the
 * host activity, and finishes that activity unless it is a HomeActivity.
 */
package app.account.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;

import reset.ResetHelper;
import dialog.BaseDialog;

public class ResetView extends BaseDialog {

	private TextView resetButton;

	public ResetView(Activity activity, boolean dim, int layoutID) {
		super(activity, dim, layoutID);
		initViews();
	}

	/**
	 * Nothing to undo here, as this dialog never registers with DialogManager.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void initViews() {
		resetButton = (TextView)dialog.findViewById(R.id.reset_btn);
		resetButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.reset_btn:
			dismiss();
			ResetHelper.reset(activity);
			if(!(activity instanceof HomeActivity)){
				activity.finish();
			}
			break;
		}

		super.onClick(v);
	}
}
