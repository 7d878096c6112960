/*
 * Lets the user pick the update interval (none, daily, weekly or monthly). The choice is stored as
 * an int in private preferences, and the AlarmReceiver alarm is rescheduled when it changes.
 * Spinner positions are used directly as interval values, so the order of array_update_interval
 * must match the constants 0 to 3. The static getter and setters let other code read or reset the
 * interval without showing the dialog.
 */
package am.roadpolice.roadpolice.dialogs;

import am.roadpolice.roadpolice.R;
import am.roadpolice.roadpolice.alarm.AlarmReceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class DialogSettings extends DialogFragment {
	public final static String TAG = DialogSettings.class.getSimpleName();
	private final static String KEY_UPDATE_INTERVAL = "KEY_UPDATE_INTERVAL";
	
	public static final int NONE = 0;
	public static final int DAILY = 1;
	public static final int WEEKLY = 2;
	public static final int MONTHLY = 3;
	
	/**
	 * Tracks the spinner position. It is compared with the stored value only when save is tapped.
	 */
	private int mSelectedStateOfUpdateInterval;//0-none, 1-daily, 2-weekly, 3-monthly
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
	    View settings_view = getActivity().getLayoutInflater().inflate(R.layout.dialog_settings, null);
		initUpdateIntervals(settings_view);
		
		final Activity activity = getActivity(); 
		// Read once when the dialog is built, so save compares against the value stored when the
		// dialog opened.
		final int currentStateOfUpdateInterval = getUpdateInterval(activity); 
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.txtSettings)
				.setNegativeButton(R.string.txtCancel, null)//Will call dismiss() at auto on tap
				.setPositiveButton(R.string.txtSaveAndClose, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Nothing is stored or rescheduled when the selection is unchanged.
						if (currentStateOfUpdateInterval != mSelectedStateOfUpdateInterval) {
							setUpdateInterval(activity, mSelectedStateOfUpdateInterval);
							AlarmReceiver.AlarmType alarmType = AlarmReceiver.AlarmType.NONE; 
							// Any other value, including NONE, keeps AlarmType.NONE.
							switch (mSelectedStateOfUpdateInterval) {
								case DAILY: {
									alarmType = AlarmReceiver.AlarmType.DAILY;
									break;
								}
								case WEEKLY: {
									alarmType = AlarmReceiver.AlarmType.WEEKLY;
									break;
								}
								case MONTHLY: {
									alarmType = AlarmReceiver.AlarmType.MONTHLY;
									break;
								}	
							}
							AlarmReceiver.createAlarm(activity, alarmType);
						}
					}
				})
			.setView(settings_view)
		.create();
	}
	
	private void initUpdateIntervals(View view) {
		Spinner spinnerUpdateIntervals = (Spinner) view.findViewById(R.id.spinnerUpdateInterval); 
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(),
				R.array.array_update_interval, android.R.layout.simple_spinner_item
		);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUpdateIntervals.setAdapter(adapter);
		// Preselects the stored interval, e.g. position 2 for WEEKLY when nothing has been saved
		// yet.
		spinnerUpdateIntervals.setSelection(getUpdateInterval(getActivity()));
		spinnerUpdateIntervals.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectedStateOfUpdateInterval = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	public static int getUpdateInterval(Context context) {
		// WEEKLY is returned when the context is null or no interval has been saved.
		int result = WEEKLY;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			result = sp.getInt(KEY_UPDATE_INTERVAL, result);
		}
		return result;
	}
	
	public static void setDefaultUpdateInterval(Context context) {
		setUpdateInterval(context, WEEKLY);
	}
	
	public static void setUpdateInterval(Context context, int currentState) {//0-none, 1-daily, 2-weekly, 3-monthly
		if (context != null) {
			// The preferences file is named after this class's simple name, the same file
			// getUpdateInterval reads.
			SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			final SharedPreferences.Editor ed = sp.edit();
			ed.putInt(KEY_UPDATE_INTERVAL, currentState);
			// apply writes to disk in the background, but the next getInt already sees the new
			// value.
			ed.apply();
		}
	}
}
