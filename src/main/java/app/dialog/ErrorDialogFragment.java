/*
 * Hosts a caller-supplied Dialog inside a DialogFragment so the fragment manager controls when it
 * is shown, and forwards cancellation to an optional listener. The dialog is attached only through
 * newInstance. Without it, onCreateDialog falls back to an empty placeholder.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends androidx.fragment.app.DialogFragment
{
	public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener)
	{
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Dialog safeDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
		// Removes listeners already set on the dialog, so cancellation reaches the caller only
		// through onCancel below.
		safeDialog.setOnCancelListener(null);
		safeDialog.setOnDismissListener(null);
		fragment.dialog = safeDialog;
		if (cancelListener != null)
		{
			fragment.cancelListener = cancelListener;
		}
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (dialog == null)
		{
			// Reached when the fragment was built without newInstance, for example when the system
			// re-creates it with the no-argument constructor. The placeholder is built once and
			// cached, and it is not shown.
			setShowsDialog(false);
			if (defaultDialog == null)
			{
				defaultDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getContext())).create();
			}
			return defaultDialog;
		}
		return dialog;
	}

    @Override
    public void show(FragmentManager manager, String tag)
    {
    	super.show(manager, tag);
    }
	
	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		if (cancelListener != null)
		{
			cancelListener.onCancel(dialogInterface);
		}
	}
	
	private Dialog dialog;
	private DialogInterface.OnCancelListener cancelListener;
	private Dialog defaultDialog;
}
