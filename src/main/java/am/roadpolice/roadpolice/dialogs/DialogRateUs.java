/*
 * Each call to showRateUs counts as a launch. It stores the launch count and the time of the first
 * call in preferences, and shows a non-cancelable rating prompt once both thresholds are met.
 * Choosing rate or no sets a flag that stops all further counting and prompting. Choosing later
 * stores nothing, so the prompt returns on the next call.
 */
package am.roadpolice.roadpolice.dialogs;

import am.roadpolice.roadpolice.R;
import am.roadpolice.roadpolice.utils.PreferenceUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class DialogRateUs extends DialogFragment {
    private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches
    private static final String APP_PNAME = "am.roadpolice.roadpolice";

	public static void showRateUs(Context context, FragmentManager fm){
        // Once this flag is set, nothing is counted or shown.
        boolean dontShowAgain = PreferenceUtils.getDataBool(context, "K_DNSA", false);
        if (!dontShowAgain) {

            long launch_count = PreferenceUtils.getDataLong(context, "K_LC", 0L);
            launch_count = launch_count + 1;
            PreferenceUtils.storeDataLong(context, "K_LC", launch_count);
            Long date_firstLaunch = PreferenceUtils.getDataLong(context, "K_DOFL", 0L);
            // A stored 0 means no first call has been recorded, so the current time starts the
            // waiting period.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                PreferenceUtils.storeDataLong(context, "K_DOFL", date_firstLaunch);
            }
            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                // Three days is 3*24*60*60*1000 = 259,200,000 ms, which fits in an int. For
                // example, a third call four days after the first shows the prompt, but a third
                // call on the first day does not.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
	                showDialog(fm);
                }
            }
        }
	}
	
	private static void showDialog(FragmentManager fm) {
		if (fm != null) {
			// An existing fragment under the tag is reused and is added only if not yet added, so
			// repeated calls show a single dialog.
			DialogRateUs currentDialog = (DialogRateUs) fm.findFragmentByTag("rate_us");
			if (currentDialog == null) {
				currentDialog = new DialogRateUs();
			}
			currentDialog.setCancelable(false);
			FragmentTransaction ft = fm.beginTransaction();
			if (!currentDialog.isAdded()) {
				ft.add(currentDialog, "rate_us");
			}
			// commitAllowingStateLoss avoids an exception when the activity has already saved its
			// state.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.txtRateUsTitle))
			.setMessage(getString(R.string.txtRateUsMessage))
			.setPositiveButton(R.string.txtRate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		            // The flag is stored before the store is opened, so the prompt stays off even
		            // if no app can handle the link.
		            PreferenceUtils.storeDataBool(getActivity(), "K_DNSA", true);
		            try {
		                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
		            } catch (ActivityNotFoundException e) {
		                // No app store is installed to open the page.
		            }
				}
			})
			.setNegativeButton(R.string.txtRateNo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferenceUtils.storeDataBool(getActivity(), "K_DNSA", true);
				}
			})
			.setNeutralButton(R.string.txtRateLater, null)
			.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroy() {
		final Dialog dlg = getDialog();
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
		super.onDestroy();
	}

}
