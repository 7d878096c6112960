/*
 * Shows a list of actions for one violation, identified by the pin in its arguments, and carries
 * out the chosen one. Viewing in the browser and viewing the decision inside the app are always
 * offered; paying is added only when the arguments mark the violation unpaid. The in-app view
 * hands the pin to a DecisionDialogFragment, while the browser options put the pin into a web
 * address and start a view intent.
 */
package am.roadpolice.roadpolice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

public class ActionDialogFragment extends DialogFragment {

    public static final String EXTRA_PIN = "EXTRA_PIN";
    public static final String EXTRA_IS_PAYED = "EXTRA_IS_PAYED";

    private String mPin;

    /**
     * The pin replaces the %s placeholder; only option 2 uses it, and that option exists only in
     * the unpaid list.
     */
    private static final String PAY_URL =
        "https://www.e-payments.am/hy/fines/step3/service=1111/?police_pin=%s";

    private static final String WATCH_URL =
        "https://offense.roadpolice.am/?pin=%s";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();

        boolean isPayed = args.getBoolean(EXTRA_IS_PAYED);

        // Positions matter: the click listener maps index 0 to the online view, 1 to the in-app
        // decision and 2 to payment, so a paid violation's two-item list never produces index 2.
        String[] options = null;

        if (isPayed) {
            options = new String[] {
                    getString(R.string.txtWatchOnline),
                    getString(R.string.txtWatch)
            };
        } else {
            options = new String[] {
                    getString(R.string.txtWatchOnline),
                    getString(R.string.txtWatch),
                    getString(R.string.txtPayOnline)
            };
        }

        // Kept in a field because the click listener and showWatcherDialogFragment read it after
        // this method returns.
        mPin = args.getString(EXTRA_PIN);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the dialog title
        builder.setTitle(R.string.txtChooseAnOption);

        // Set the list of options
        builder.setItems(options, actionListener);

        // Set the action buttons
        builder.setNegativeButton(R.string.txtCancel, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mPin when the activity is recreated, so a click after
        // rotation still has the pin.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        Dialog dialog = getDialog();
        // Closes a dialog still on screen when the fragment is destroyed.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        super.onDestroy();
    }

    DialogInterface.OnClickListener actionListener =
        new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            Intent browserIntent = null;

            switch(which) {
                case 0: // Watch Online
                    browserIntent =
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            String.format(WATCH_URL, mPin)
                                    )
                            );

                    startActivity(browserIntent);
                break;

                case 1: // Watch
                    showWatcherDialogFragment();
                    break;

                case 2: // Pay Online

                    browserIntent =
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            String.format(PAY_URL, mPin)
                                    )
                            );

                    startActivity(browserIntent);
            }
        }
    };

    private void showWatcherDialogFragment() {

        // The tag lets a fragment already registered under it be found and reused instead of a
        // second one being created.
        final String TAG = "watcher_dialog";

        DecisionDialogFragment decisionDialog = (DecisionDialogFragment)
                getFragmentManager().findFragmentByTag(TAG);

        if (decisionDialog == null) {
            decisionDialog = new DecisionDialogFragment();
            // Not cancelable, so it closes only through its Close button or its own dismissal.
            decisionDialog.setCancelable(false);
        }

        Bundle args = new Bundle();

        args.putString(EXTRA_PIN, mPin);

        decisionDialog.setArguments(args);

        // Show Fragment
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.add(decisionDialog, TAG);
        // Allows the commit after the activity has saved its state; the transaction can then be
        // lost on restore instead of throwing.
        ft.commitAllowingStateLoss();
    }

}
