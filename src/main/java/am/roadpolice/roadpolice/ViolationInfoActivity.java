/*
 * Shows the list of violations handed in through the launching intent and routes user actions to
 * dialogs. onCreate reads the auto-login flag and the parcelable list, then binds the list to a
 * ViolationInfoAdapter with an empty-text fallback. Tapping a row opens an action dialog carrying
 * that violation's paid flag and PIN. The menu opens an about dialog or, only in auto-login mode,
 * a settings dialog. In auto-login mode Back asks for confirmation instead of leaving, and
 * confirmationResult turns the chosen button into an activity result before finishing.
 */
package am.roadpolice.roadpolice;

import am.roadpolice.roadpolice.dialogs.DialogConfirmation;
import am.roadpolice.roadpolice.dialogs.DialogRateUs;
import am.roadpolice.roadpolice.dialogs.DialogSettings;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViolationInfoActivity extends ActionBarActivity implements AdapterView.OnItemClickListener,
        DialogConfirmation.IDialogConfirmationListener {

    public static final String EXTRA_VIOLATION_INFO_LIST = "EXTRA_VIOLATION_INFO_LIST";
    public static final String EXTRA_AUTO_LOGIN = "EXTRA_AUTO_LOGIN";
    /**
     * Set once in onCreate from EXTRA_AUTO_LOGIN, false when absent; the menu and Back handling
     * both read it, and the activity lifecycle runs onCreate before either.
     */
    private boolean mAutoLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_violation_info);

        DialogRateUs.showRateUs(getApplicationContext(), getSupportFragmentManager());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(0xFF1A237E));
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(Html.fromHtml("<small>" + getString(R.string.title_activity_info) + "</small>"));

        Intent intent = getIntent();
        mAutoLogin = intent.getBooleanExtra(EXTRA_AUTO_LOGIN, false);
        // The caller must put the list under EXTRA_VIOLATION_INFO_LIST, because the adapter reads
        // its size directly to count rows.
        ArrayList<ViolationInfo> violationList = intent.getParcelableArrayListExtra(EXTRA_VIOLATION_INFO_LIST);

        ViolationInfoAdapter adapter = new ViolationInfoAdapter(getApplicationContext(), violationList);
        ListView listView = (ListView) findViewById(R.id.listViewViolationInfo);
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        // With an adapter count of zero the ListView hides itself and shows this text instead.
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        MenuItem itemSettings = menu.findItem(R.id.action_settings);
        // Settings stays in the menu but is disabled unless the activity was opened with
        // auto-login on.
        itemSettings.setEnabled(mAutoLogin);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the two items handled here report the event as consumed; any other item
        // defers to the base class.
        boolean res = true;
        int id = item.getItemId();

        if (id == R.id.action_about_us) {
            // Each dialog in this activity is looked up by its tag first, created only when
            // absent, then added under that same tag; commitAllowingStateLoss lets the transaction
            // go through even after the activity state has been saved.
            AboutUsDialogFragment dialog = (AboutUsDialogFragment) getSupportFragmentManager().findFragmentByTag(
                    "about_us_dialog");
            if (dialog == null) {
                dialog = new AboutUsDialogFragment();
            }
            dialog.setCancelable(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, "about_us_dialog");
            transaction.commitAllowingStateLoss();
        } else if (id == R.id.action_settings) {
            DialogSettings dialog = (DialogSettings) getSupportFragmentManager().findFragmentByTag("settings_dialog");
            if (dialog == null) {
                dialog = new DialogSettings();
            }
            dialog.setCancelable(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, "settings_dialog");
            transaction.commitAllowingStateLoss();
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so position maps straight onto the list passed in
        // onCreate.
        ViolationInfo violationInfo = (ViolationInfo) parent.getItemAtPosition(position);

        Bundle bundle = new Bundle();
        // The dialog gets only the paid flag and the PIN, not the whole ViolationInfo.
        bundle.putBoolean(ActionDialogFragment.EXTRA_IS_PAYED, violationInfo.isPayed());
        bundle.putString(ActionDialogFragment.EXTRA_PIN, violationInfo.getPin());

        ActionDialogFragment dialog = (ActionDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "action_dialog");
        if (dialog == null) {
            dialog = new ActionDialogFragment();
        }
        dialog.setCancelable(false);
        dialog.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, "action_dialog");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Without auto-login Back simply returns to the previous screen.
        if (!mAutoLogin) {
            super.onBackPressed();
        } else {
            // The confirmation offers three choices as string resource ids: close the app as
            // positive, change user as negative and cancel as neutral.
            Bundle bundle = new Bundle();
            bundle.putInt(DialogConfirmation.EXTRA_TITLE, R.string.txtCloseAppTitle);
            bundle.putInt(DialogConfirmation.EXTRA_MESSAGE, R.string.txtCloseAppMessage);
            bundle.putInt(DialogConfirmation.EXTRA_NEGATIVE, R.string.txtChangeUser);
            bundle.putInt(DialogConfirmation.EXTRA_POSITIVE, R.string.txtCloseApp);
            bundle.putInt(DialogConfirmation.EXTRA_NEUTRAL, R.string.txtCancel);
            DialogConfirmation dialog = (DialogConfirmation) getSupportFragmentManager().findFragmentByTag(
                    "confirmation");
            if (dialog == null) {
                dialog = new DialogConfirmation();
            }
            dialog.setCancelable(false);
            dialog.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, "confirmation");
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void confirmationResult(int result) {
        // CONFIRMATION_YES reports RESULT_CLOSE_APP and CONFIRMATION_NO reports
        // RESULT_CHANGE_INFO, both finishing so the caller receives the code; any other result
        // leaves the screen open.
        switch (result) {
            case DialogConfirmation.CONFIRMATION_YES:
                setResult(MainActivity.RESULT_CLOSE_APP);
                finish();
                break;
            case DialogConfirmation.CONFIRMATION_NO:
                setResult(MainActivity.RESULT_CHANGE_INFO);
                finish();
                break;
            default:
                break;
        }
    }
}
