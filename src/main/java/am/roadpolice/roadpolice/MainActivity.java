/*
 * Collects a vehicle's registration certificate and registration number, submits them through a
 * Submitter and opens ViolationInfoActivity with the violations it returns. Both values and an
 * auto-login flag live in default shared preferences. A manual submit checks the network and both
 * fields, then skips the save-credentials confirmation only when auto-login is stored and both
 * stored values match the typed ones ignoring case. On success the values are saved, and in
 * auto-login mode the list also goes to the database and the next activity's result code can close
 * the app or reset the saved state.
 */
package am.roadpolice.roadpolice;

import am.roadpolice.roadpolice.alarm.AlarmReceiver;
import am.roadpolice.roadpolice.database.SQLiteHelper;
import am.roadpolice.roadpolice.dialogs.DialogConfirmation;
import am.roadpolice.roadpolice.dialogs.DialogSettings;
import am.roadpolice.roadpolice.downloaders.Submitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends ActionBarActivity
                          implements Submitter.ISubmitter,
                                     DialogConfirmation.IDialogConfirmationListener {

    public static final String EMPTY_STRING = "";

    /**
     * Preference key, reset to false here when the user asks to change the stored data.
     */
    public static final String MISS_UPDATE_DUE_TO_NETWORK_ISSUE =
            "MISS_UPDATE_DUE_TO_NETWORK_ISSUE";

    public static final String CER_NUMBER = "CER_NUMBER";

    public static final String REG_NUMBER = "REG_NUMBER";

    public static final String AUTO_LOGIN = "AUTO_LOGIN";

    /**
     * Result codes returned by the started activity and read in onActivityResult; any other code
     * is ignored there.
     */
    public static final int RESULT_CLOSE_APP = 7117;

    public static final int RESULT_CHANGE_INFO = 8118;

    private SQLiteHelper mDbHelper;

    /**
     * One thread, so queued submissions run one after another and never overlap.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private String mCerNum;

    private String mRegNum;

    /**
     * Decides whether a successful result is stored in the database and whether the next activity
     * is started for a result; read from preferences, then set by the confirmation answer.
     */
    private boolean mAutoLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mDbHelper = new SQLiteHelper(getApplicationContext());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mCerNum = sp.getString(CER_NUMBER, EMPTY_STRING);

        mRegNum = sp.getString(REG_NUMBER, EMPTY_STRING);

        mAutoLogin = sp.getBoolean(AUTO_LOGIN, false);

        EditText regCer = (EditText) findViewById(R.id.editTextRegistrationCertificate);

        regCer.setText(mCerNum);

        EditText regNum = (EditText) findViewById(R.id.editTextVehicleRegNumber);

        regNum.setText(mRegNum);

        regNum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard runs the same checks as the submit button;
                // returning false lets the keyboard also do its default action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    MainActivity.this.onClickSubmit(null);
                }
                return false;
            }
        });

        // Auto-login submits the stored values immediately, without the connectivity check or
        // empty-field validation in onClickSubmit. A recreated activity does not submit again.
        if (mAutoLogin && savedInstanceState == null) {
            startSubmission();
        }
    }

    @Override
    protected void onDestroy() {
        // A submission already started still runs to its end; the thread stops after it.
        mExecutor.shutdown();
        super.onDestroy();
    }

    public void onClickSubmit(View view) {

        final Context context = getApplicationContext();

        // With no active or connecting network only a toast is shown and neither field is read.
        if (!isConnected()) {
            Toast.makeText(context, getText(R.string.txtActivateNetwork),
                    Toast.LENGTH_LONG)
                    .show();
        } else {

            EditText regCerEditText =
                    (EditText) findViewById(R.id.editTextRegistrationCertificate);

            mCerNum = regCerEditText.getText().toString();

            // The trimmed values are the ones validated, compared, submitted and later saved, so
            // surrounding spaces never reach the Submitter.
            mCerNum = mCerNum.trim();

            if (TextUtils.isEmpty(mCerNum)) {
                Toast.makeText(
                        context,
                        getText(R.string.txtRegistrationCertificateIsEmpty),
                        Toast.LENGTH_SHORT
                ).show();

            } else {

                EditText regNumEditText =
                        (EditText) findViewById(R.id.editTextVehicleRegNumber);

                mRegNum = regNumEditText.getText().toString();

                mRegNum = mRegNum.trim();

                if (TextUtils.isEmpty(mRegNum)) {
                    Toast.makeText(
                            context,
                            getText(R.string.txtVehicleRegNumberIsEmpty),
                            Toast.LENGTH_SHORT
                    ).show();
                } else {

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    String spCerNum = sp.getString(CER_NUMBER, EMPTY_STRING);

                    String spRegNum = sp.getString(REG_NUMBER, EMPTY_STRING);

                    boolean spAutoLogin = sp.getBoolean(AUTO_LOGIN, false);

                    // Any failed condition opens the dialog; for example stored "12ab345" and
                    // typed "12AB345" count as equal, but auto-login off or a different number
                    // asks again.
                    if (spAutoLogin == false
                            || TextUtils.isEmpty(spCerNum)
                            || !spCerNum.equalsIgnoreCase(mCerNum)
                            || TextUtils.isEmpty(spRegNum)
                            || !spRegNum.equalsIgnoreCase(mRegNum)
                          ) {

                        showConfirmationDialog();

                    } else {

                        startSubmission();
                    }

                }
            }
        }
    }

    private void showConfirmationDialog() {

        final String TAG = "confirmation";

        Bundle args = new Bundle();

        args.putInt(DialogConfirmation.EXTRA_TITLE   , R.string.txtSaveCredentialsTitle);
        args.putInt(DialogConfirmation.EXTRA_MESSAGE , R.string.txtSaveCredentialsMessage);
        args.putInt(DialogConfirmation.EXTRA_NEGATIVE, R.string.txtNo);
        args.putInt(DialogConfirmation.EXTRA_POSITIVE, R.string.txtYes);
        args.putInt(DialogConfirmation.EXTRA_NEUTRAL, 0);

        DialogConfirmation confDialog = (DialogConfirmation)
                getSupportFragmentManager().findFragmentByTag(TAG);

        // Reuses a confirmation fragment still registered under the tag instead of creating a new
        // one.
        if (confDialog == null) {
            confDialog = new DialogConfirmation();
        }

        confDialog.setCancelable(false);

        confDialog.setArguments(args);

        // Show Fragment

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(confDialog, TAG);

        ft.commitAllowingStateLoss();
    }

    /**
     * Shows the non-cancelable progress dialog under the tag "dialog", which submissionCompleted
     * looks up to dismiss, then queues the Submitter with mCerNum and mRegNum as they are at this
     * moment.
     */
    private void startSubmission() {
        // Show submission progress

        final String TAG = "dialog";

        ProgressDialogFragment pd = (ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag(TAG);

        if (pd == null) {
            pd = new ProgressDialogFragment();
        }

        pd.setCancelable(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(pd, TAG);
        ft.commitAllowingStateLoss();

        // The activity is passed as the ISubmitter callback, so submissionCompleted runs on it
        // when the task finishes.
        Submitter submitter = new Submitter(mCerNum, mRegNum, MainActivity.this, getApplicationContext());

        submitter.executeOnExecutor(mExecutor);
    }

    private boolean isConnected(){
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        return false;
    }

    @Override
    public void submissionCompleted(ArrayList<ViolationInfo> violationInfoList, String result) {

        // Hide submission progress
        ProgressDialogFragment fragment = (ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment != null)
            fragment.dismissAllowingStateLoss();

        String message = null;

        // A null or empty result means no answer; each known Submitter code maps to a string
        // resource, and any other text is shown as it is.
        if (TextUtils.isEmpty(result))
            message = getString(R.string.txtServerIssues);
        else if (result.equalsIgnoreCase(Submitter.OK)) {
            // start next activity
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            SharedPreferences.Editor ed = sp.edit();

            ed.putString(REG_NUMBER, mRegNum);
            ed.putString(CER_NUMBER, mCerNum);
            // Persists the choice made in this session, so the next launch logs in automatically
            // only after a yes.
            ed.putBoolean(AUTO_LOGIN, mAutoLogin);
            ed.apply();

            Intent info = new Intent(this, ViolationInfoActivity.class);

            info.putParcelableArrayListExtra(
                    ViolationInfoActivity.EXTRA_VIOLATION_INFO_LIST, violationInfoList);

            info.putExtra(ViolationInfoActivity.EXTRA_AUTO_LOGIN, mAutoLogin);

            // Without auto-login the next activity is started plainly; with it the list is stored
            // first and the activity is started for a result, so its close or change-info code
            // reaches onActivityResult.
            if (!mAutoLogin) {
                this.startActivity(info);
            } else {

                mDbHelper.insertViolationInfoList(violationInfoList);

                this.startActivityForResult(info, 0);
            }
        }
        else if (result.equalsIgnoreCase(Submitter.ERROR_ON_SERVER_SIDE) ||
                result.equalsIgnoreCase(Submitter.ERROR_WHILE_PARSING_DATA))
            message = getString(R.string.txtTechnicalIssues);
        else if (result.equalsIgnoreCase(Submitter.ERROR_WHILE_CREATING_JSOUP))
            message = getString(R.string.txtServerIssues);
        else
            message = result;

        // The OK branch leaves message null, so a successful submission shows no toast.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(
                    getApplicationContext(), message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        SharedPreferences sp = null;
        SharedPreferences.Editor ed = null;
        Context context = null;

        switch (resultCode) {
            case RESULT_CLOSE_APP:
                // Ends this activity as well when the next one asks to close the app.
                this.finish();
                break;
            case RESULT_CHANGE_INFO:

                sp = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());

                ed = sp.edit();

                // Turning auto-login off and removing this vehicle's rows undoes what a confirmed
                // save set up; alarm type NONE and the default interval reset the periodic update.
                ed.putBoolean(AUTO_LOGIN, false);
                ed.putBoolean(MISS_UPDATE_DUE_TO_NETWORK_ISSUE, false);
                ed.apply();

                mDbHelper.removeFromDatabase(mRegNum, mCerNum);

                context = getApplicationContext();

                AlarmReceiver.createAlarm(context, AlarmReceiver.AlarmType.NONE);

                DialogSettings.setDefaultUpdateInterval(context);

                break;
        }
    }

    @Override
    public void confirmationResult(int result) {
        // Any result other than yes or no leaves mAutoLogin unchanged, and submission starts in
        // every case.
        switch(result) {
            case DialogConfirmation.CONFIRMATION_YES:

                Context context = getApplicationContext();

                // Only a yes schedules the weekly alarm; a no does not cancel an alarm already
                // set.
                AlarmReceiver.createAlarm(context, AlarmReceiver.AlarmType.WEEKLY);

                mAutoLogin = true;
                break;
            case DialogConfirmation.CONFIRMATION_NO:
                mAutoLogin = false;
                break;
        }

        startSubmission();
    }
}
