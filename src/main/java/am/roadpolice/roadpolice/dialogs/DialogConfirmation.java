/*
 * Shows a confirmation dialog built from string resource ids passed in the fragment arguments: a
 * title, a message and up to three buttons. It reports which button was tapped to the host
 * activity through IDialogConfirmationListener, which is captured in onAttach. The fragment is
 * retained across configuration changes.
 */
package am.roadpolice.roadpolice.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DialogConfirmation extends DialogFragment {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_POSITIVE= "positive";
	public static final String EXTRA_NEGATIVE = "negative";
	public static final String EXTRA_NEUTRAL = "neutral";
	
	/**
	 * Codes passed to confirmationResult: the positive button gives 0, the negative 1 and the
	 * neutral 2.
	 */
	public static final int CONFIRMATION_YES = 0;
	public static final int CONFIRMATION_NO = 1;
	public static final int CONFIRMATION_CANCEL = 2;

	private IDialogConfirmationListener mListener;
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Arguments must be set before the dialog is shown, since a null bundle throws here. A
		// missing button key reads as 0, and a 0 id leaves that button out.
		final Bundle args = getArguments();
		final int titleResId = args.getInt(EXTRA_TITLE);
		final int message = args.getInt(EXTRA_MESSAGE);
		final int positive = args.getInt(EXTRA_POSITIVE);
		final int negative = args.getInt(EXTRA_NEGATIVE);
		final int neutral = args.getInt(EXTRA_NEUTRAL);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(titleResId)
			.setMessage(message);
		if (positive != 0) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.confirmationResult(CONFIRMATION_YES);
					}
				}
			});
		}
		if (negative != 0) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.confirmationResult(CONFIRMATION_NO);
					}
				}
			});
		}
		if (neutral != 0) {
			builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.confirmationResult(CONFIRMATION_CANCEL);
					}
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; otherwise the cast failure is
			// rethrown with a message naming the activity.
			mListener = (IDialogConfirmationListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IDialogConfirmationListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		// Dismissing a dialog that is still showing keeps it from outliving the destroyed
		// fragment.
		final Dialog dlg = getDialog();
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
		super.onDestroy();
	}

	public interface IDialogConfirmationListener {
		public void confirmationResult(final int confirmationResult);
	}
}
