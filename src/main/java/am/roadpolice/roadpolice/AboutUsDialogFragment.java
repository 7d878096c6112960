package am.roadpolice.roadpolice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells what the app does. It is shown not cancelable, so its close button dismisses it.
 */
public class AboutUsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txtAboutUs)
                .setMessage(R.string.txtAboutUsMessage)
                .setNeutralButton(R.string.txtClose, null)
                .create();
    }
}
