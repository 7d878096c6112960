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
}
