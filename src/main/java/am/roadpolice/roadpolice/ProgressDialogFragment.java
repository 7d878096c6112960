package am.roadpolice.roadpolice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows an indeterminate progress dialog while Submitter runs. MainActivity adds it under the tag
 * "dialog" and dismisses it when the submission completes.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.txtPleaseWait));
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the submission that outlives a recreated activity still finds it to dismiss.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // With no dismiss message, closing the dialog with the old activity's views keeps the
        // retained fragment, so the recreated activity shows it again.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
