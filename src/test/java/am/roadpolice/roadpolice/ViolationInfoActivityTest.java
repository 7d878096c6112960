/*
 * Robolectric tests of the fines list screen. setUp starts a local server and fetches its two
 * fines through TestSupport.lookUp, and each test opens ViolationInfoActivity on them. The tests
 * cover row content and the per-fine item list: items 0 and 2 open browser pages carrying the pin,
 * and item 1 loads the fine's text into a WebView dialog. They also cover the about and settings
 * menu items, back press with and without auto-login, and when the rating prompt appears. Dialogs
 * are read through TestSupport after idling the main looper.
 */
package am.roadpolice.roadpolice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.roadpolice.roadpolice.alarm.AlarmReceiver;
import am.roadpolice.roadpolice.dialogs.DialogSettings;
import am.roadpolice.roadpolice.utils.PreferenceUtils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViolationInfoActivityTest {

    private HttpServer mServer;

    /**
     * Filled in setUp with the server's two fines, unpaid first then paid; a test may change an
     * entry's pin.
     */
    private ArrayList<ViolationInfo> mFines;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.forgetAlarm();
        mFines = new ArrayList<>();
        TestSupport.lookUp(mFines);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEachFineInARow() {
        ListView rows = TestSupport.rows(TestSupport.open(mFines, false));
        View unpaid = rows.getChildAt(0);
        assertEquals("Toyota Camry", text(unpaid, R.id.textViewCarModel));
        // The plate 12AB345 is split into three views: "12", "AB" and "345".
        assertEquals("12", text(unpaid, R.id.textViewCarRegNumberStart));
        assertEquals("AB", text(unpaid, R.id.textViewCarRegNumberSerial));
        assertEquals("345", text(unpaid, R.id.textViewCarRegNumberEnd));
        assertEquals("2015-04-02", text(unpaid, R.id.textViewViolationDate));
        // The cost is shown with " AMD" appended, so "10000" becomes "10000 AMD".
        assertEquals("10000 AMD", text(unpaid, R.id.textViewViolationCost));
        assertEquals("Not paid", text(unpaid, R.id.textViewPayedStatus));
        // An unpaid fine gets the red background and a paid one the green.
        assertEquals(R.drawable.rounded_payed_status_red,
                shadowOf(unpaid.findViewById(R.id.textViewPayedStatus).getBackground()).getCreatedFromResId());
        View paid = rows.getChildAt(1);
        assertEquals("Paid", text(paid, R.id.textViewPayedStatus));
        assertEquals(R.drawable.rounded_payed_status_green,
                shadowOf(paid.findViewById(R.id.textViewPayedStatus).getBackground()).getCreatedFromResId());
    }

    private static AlertDialog tap(ViolationInfoActivity activity, int position) {
        // Idles first so the activity's posted work is done, then lays the list out so its rows
        // exist before clicking one.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = TestSupport.rows(activity);
        rows.performItemClick(rows.getChildAt(position), position, position);
        return TestSupport.latestDialog();
    }

    private static String browse(ViolationInfoActivity activity) {
        // Each item that opens a page starts an ACTION_VIEW intent; this returns its URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void watchesOrPaysOneFine() throws Exception {
        ViolationInfoActivity activity = TestSupport.open(mFines, false);
        // The paid fine's dialog has two items; the unpaid one has at least three, since item 2 is
        // used below.
        assertEquals(2, tap(activity, 1).getListView().getCount());
        TestSupport.click(AlertDialog.BUTTON_NEGATIVE);

        shadowOf(tap(activity, 0)).clickOnItem(0);
        // Item 0 opens a link ending in "?pin=" plus the fine's pin, and item 2 one ending in
        // "police_pin=" plus the pin.
        assertTrue(browse(activity).endsWith("?pin=100200301"));
        shadowOf(tap(activity, 0)).clickOnItem(2);
        assertTrue(browse(activity).endsWith("police_pin=100200301"));

        shadowOf(tap(activity, 0)).clickOnItem(1);
        WebView webView = (WebView) TestSupport.latestDialog().findViewById(R.id.webView);
        // Item 1 fetches the text in the background, so wait until the WebView has loaded it.
        TestSupport.waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Red light crossed"));
        String link = "http://127.0.0.1/index.php";
        // A link tapped in the WebView is handed to a browser activity rather than loaded in
        // place.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        TestSupport.click(AlertDialog.BUTTON_NEUTRAL);

        // With pin "999" the request ends in the server-issues toast and the dialog is dismissed.
        mFines.get(1).setPin("999");
        shadowOf(tap(TestSupport.open(mFines, false), 1)).clickOnItem(1);
        AlertDialog decision = TestSupport.latestDialog();
        TestSupport.waitFor(() -> activity.getString(R.string.txtServerIssues).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(decision.isShowing());

        // The server waits 1000 ms. Closing the dialog first and then waiting 1500 ms shows that
        // the late page is never loaded into the closed WebView.
        HttpServer slow = TestSupport.serve("<p>late</p>", 1000);
        shadowOf(tap(activity, 0)).clickOnItem(1);
        WebView closed = (WebView) TestSupport.latestDialog().findViewById(R.id.webView);
        TestSupport.click(AlertDialog.BUTTON_NEUTRAL);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(closed).getLastLoadDataWithBaseURL());
        slow.stop(0);
    }

    @Test
    public void showsTheAboutDialog() {
        ViolationInfoActivity activity = TestSupport.open(mFines, false);
        // The about item shows AboutUsDialogFragment, and its neutral close button dismisses it.
        shadowOf(activity).clickMenuItem(R.id.action_about_us);
        assertEquals(activity.getString(R.string.txtAboutUsMessage), shadowOf(TestSupport.latestDialog()).getMessage());
        TestSupport.click(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(TestSupport.latestDialog().isShowing());
    }

    private static boolean settingsEnabled(ViolationInfoActivity activity) {
        // Builds the options menu on a fresh RoboMenu and reads whether the settings item is
        // enabled.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_settings).isEnabled();
    }

    private static void chooseInterval(ViolationInfoActivity activity, int interval) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ((Spinner) TestSupport.latestDialog().findViewById(R.id.spinnerUpdateInterval)).setSelection(interval);
        TestSupport.click(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void setsTheUpdateIntervalWithAutoLogin() {
        // Settings is disabled for a list opened without auto-login and enabled for one opened
        // with it.
        assertFalse(settingsEnabled(TestSupport.open(mFines, false)));
        ViolationInfoActivity activity = TestSupport.open(mFines, true);
        assertTrue(settingsEnabled(activity));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // Choosing daily stores the interval and schedules a repeating alarm with the DAILY
        // period.
        chooseInterval(activity, DialogSettings.DAILY);
        assertEquals(DialogSettings.DAILY, DialogSettings.getUpdateInterval(activity));
        assertEquals(AlarmReceiver.AlarmType.DAILY.getValue(), alarms.peekNextScheduledAlarm().getIntervalMs());

        // Choosing none cancels the alarm and disables the receiver component.
        chooseInterval(activity, DialogSettings.NONE);
        assertEquals(DialogSettings.NONE, DialogSettings.getUpdateInterval(activity));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, AlarmReceiver.class)));
    }

    @Test
    public void backAsksToCloseOrChangeUserWithAutoLogin() throws Exception {
        ViolationInfoActivity plain = TestSupport.open(mFines, false);
        // Without auto-login, back finishes the list at once.
        plain.onBackPressed();
        assertTrue(plain.isFinishing());

        Context context = RuntimeEnvironment.getApplication();
        TestSupport.autoLogin();
        AlarmReceiver.createAlarm(context, AlarmReceiver.AlarmType.DAILY);
        DialogSettings.setUpdateInterval(context, DialogSettings.DAILY);
        // Auto-login with saved numbers makes MainActivity look up at start, store the two fines
        // and open the list for a result.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(2, TestSupport.storedFines());
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;

        ViolationInfoActivity list = Robolectric.buildActivity(ViolationInfoActivity.class, intent).setup().get();
        list.onBackPressed();
        // With auto-login, back asks first; the neutral answer keeps the list open.
        TestSupport.click(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(list.isFinishing());

        list.onBackPressed();
        // The positive answer finishes the list, and MainActivity finishes on receiving that
        // result.
        TestSupport.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(list).getResultCode(), null);
        assertTrue(main.isFinishing());

        list = Robolectric.buildActivity(ViolationInfoActivity.class, intent).setup().get();
        list.onBackPressed();
        // The negative answer changes user: auto-login off, stored fines deleted, alarm cancelled
        // and the interval reset to WEEKLY.
        TestSupport.click(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(main).receiveResult(intent, shadowOf(list).getResultCode(), null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MainActivity.AUTO_LOGIN, true));
        assertEquals(0, TestSupport.storedFines());
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(DialogSettings.WEEKLY, DialogSettings.getUpdateInterval(context));
    }

    private boolean rateAsked() {
        // Opens a new list and reports whether the fragment tagged "rate_us" was added.
        ViolationInfoActivity activity = TestSupport.open(mFines, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("rate_us") != null;
    }

    @Test
    public void asksForARatingFromTheThirdOpeningAfterThreeDays() {
        assertFalse(rateAsked());
        assertFalse(rateAsked());
        assertFalse(rateAsked());
        Context context = RuntimeEnvironment.getApplication();
        long firstLaunch = PreferenceUtils.getDataLong(context, "K_DOFL", 0L);
        // Three openings did not ask. Moving the stored value read into firstLaunch back by three
        // days makes the next opening ask.
        PreferenceUtils.storeDataLong(context, "K_DOFL", firstLaunch - TimeUnit.DAYS.toMillis(3));
        assertTrue(rateAsked());
        // The neutral answer only postpones: after another opening and a recreation, the next
        // opening still asks.
        TestSupport.click(AlertDialog.BUTTON_NEUTRAL);
        Robolectric.buildActivity(ViolationInfoActivity.class, TestSupport.open(mFines, false).getIntent()).setup()
                .recreate();
        assertTrue(rateAsked());
        // The negative answer stops the prompt for later openings.
        TestSupport.click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(rateAsked());

        // Setting K_DNSA back to false makes it ask again, so that flag is what keeps the prompt
        // away.
        PreferenceUtils.storeDataBool(context, "K_DNSA", false);
        assertTrue(rateAsked());
        // The positive answer opens the app's store page and also stops the prompt.
        TestSupport.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=am.roadpolice.roadpolice",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertFalse(rateAsked());

        PreferenceUtils.storeDataBool(context, "K_DNSA", false);
        assertTrue(rateAsked());
        // With activity checking on, the store intent resolves to no activity. The positive answer
        // still ends without an exception and stops the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TestSupport.click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(rateAsked());
    }
}
