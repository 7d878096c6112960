/*
 * Robolectric tests of the look-up screen. They cover the input checks, the question whether to
 * save the numbers, and the request to a local HTTP server. They also cover how each answer ends:
 * a list opened in ViolationInfoActivity, a toast, or an empty list. Finally they cover auto-login
 * at the next start, including a rotation during the request. The helpers type the numbers, press
 * Done and answer the dialog, then poll the main looper until the background submission has posted
 * its result.
 */
package am.roadpolice.roadpolice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.roadpolice.roadpolice.downloaders.Submitter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.FinesServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set to null when a test stops it early, so tearDown checks before stopping it.
     */
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.forgetAlarm();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @Test
    public void checksTheNumbersBeforeAskingTheServer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText cert = (EditText) activity.findViewById(R.id.editTextRegistrationCertificate);
        EditText plate = (EditText) activity.findViewById(R.id.editTextVehicleRegNumber);
        // The submit button is the third child of the layout that holds the certificate field.
        Button submit = (Button) ((LinearLayout) cert.getParent()).getChildAt(2);

        // Each missing input gives its own toast, checked in order: certificate, then plate, then
        // network.
        submit.performClick();
        assertEquals(activity.getString(R.string.txtRegistrationCertificateIsEmpty), ShadowToast.getTextOfLatestToast());

        cert.setText(TestSupport.CERT);
        submit.performClick();
        assertEquals(activity.getString(R.string.txtVehicleRegNumberIsEmpty), ShadowToast.getTextOfLatestToast());

        plate.setText(TestSupport.PLATE);
        // A null active network makes the app ask for a network instead of sending.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit.performClick();
        assertEquals(activity.getString(R.string.txtActivateNetwork), ShadowToast.getTextOfLatestToast());
        // No alert dialog appears, so every check happens before the save question.
        assertNull(TestSupport.latestDialog());
    }

    /** Types the numbers, presses Done on the plate field and answers the save question. */
    private static MainActivity submit(String cert, String plate, int answer) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.editTextRegistrationCertificate)).setText(cert);
        EditText plateField = (EditText) activity.findViewById(R.id.editTextVehicleRegNumber);
        plateField.setText(plate);
        // Done on the plate field starts the same submission as the button, and it first asks
        // whether to save the numbers.
        plateField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.txtSaveCredentialsMessage),
                shadowOf(TestSupport.latestDialog()).getMessage().toString());
        // BUTTON_POSITIVE saves the numbers with auto-login; BUTTON_NEGATIVE looks up without
        // saving.
        TestSupport.click(answer);
        return activity;
    }

    private static Intent started(MainActivity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // The list opens only after the background request ends, so poll. By then the progress
        // fragment tagged "dialog" must be gone.
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        return shadow.getNextStartedActivity();
    }

    private static void waitForToast(String text) throws InterruptedException {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listsTheFinesThatTheServerReturns() throws Exception {
        // A lower-case certificate still finds the fines, and the returned fines carry the
        // upper-case number, as the check on getCerNum shows.
        Intent intent = started(submit(TestSupport.CERT.toLowerCase(), TestSupport.PLATE, AlertDialog.BUTTON_NEGATIVE));

        assertEquals(ViolationInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Answering No leaves auto-login off, both in the extra and in preferences.
        assertFalse(intent.getBooleanExtra(ViolationInfoActivity.EXTRA_AUTO_LOGIN, true));
        ArrayList<ViolationInfo> list = intent.getParcelableArrayListExtra(ViolationInfoActivity.EXTRA_VIOLATION_INFO_LIST);
        assertEquals(2, list.size());
        // The unpaid fine comes first with payed 0 and toPay "10000", and the paid one second.
        ViolationInfo unpaid = list.get(0);
        assertEquals("Aram Hakobyan", unpaid.getOwnerName());
        assertEquals("Yerevan, Abovyan 10", unpaid.getOwnerAddress());
        assertEquals("10000", unpaid.getToPay());
        assertEquals(0, unpaid.getPayed());
        assertEquals("Toyota Camry", unpaid.getCarModel());
        assertEquals("2015-04-02", unpaid.getDate());
        assertEquals("100200301", unpaid.getPin());
        assertFalse(unpaid.isPayed());
        assertEquals(TestSupport.CERT, unpaid.getCerNum());
        assertTrue(list.get(1).isPayed());
        assertEquals("100200300", list.get(1).getPin());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(sp.getBoolean(MainActivity.AUTO_LOGIN, true));
        // The list screen lays out one row per fine, two here.
        assertEquals(2, TestSupport.rows(Robolectric.buildActivity(ViolationInfoActivity.class, intent).setup().get())
                .getChildCount());

        // A plate typed with spaces keeps them in the returned fines.
        ArrayList<ViolationInfo> spaced = started(submit("CC111222", "56 EF 789", AlertDialog.BUTTON_NEGATIVE))
                .getParcelableArrayListExtra(ViolationInfoActivity.EXTRA_VIOLATION_INFO_LIST);
        assertEquals("56 EF 789", spaced.get(0).getRegNum());
    }

    @Test
    public void showsWhatTheServerAnswersInsteadOfAList() throws Exception {
        // For these numbers the server answers with a message instead of a table. The message is
        // shown as a toast and no list opens.
        MainActivity activity = submit("XX000000", "99ZZ999", AlertDialog.BUTTON_NEGATIVE);
        waitForToast(FinesServer.NOT_FOUND);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An answer with no fines still opens the list, which then shows its empty view.
        Intent intent = started(submit("BB654321", "34CD567", AlertDialog.BUTTON_NEGATIVE));
        ViolationInfoActivity list = Robolectric.buildActivity(ViolationInfoActivity.class, intent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listViewViolationInfo);
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(rows.getEmptyView().isShown());

        // With no server listening the request fails and is reported as a server issue.
        mServer.stop(0);
        mServer = null;
        submit(TestSupport.CERT, TestSupport.PLATE, AlertDialog.BUTTON_NEGATIVE);
        waitForToast(activity.getString(R.string.txtServerIssues));

        // Calling the completion callback directly with the parsing error code gives the
        // technical-issues toast.
        activity.submissionCompleted(new ArrayList<ViolationInfo>(), Submitter.ERROR_WHILE_PARSING_DATA);
        assertEquals(activity.getString(R.string.txtTechnicalIssues), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remembersTheNumbersAndLogsInAtTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Answering Yes saves the numbers, turns auto-login on, stores the fines and schedules the
        // alarm. The list is opened for a result with auto-login in the extra.
        MainActivity first = submit(TestSupport.CERT, TestSupport.PLATE, AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> shadowOf(first).peekNextStartedActivityForResult() != null);
        assertTrue(shadowOf(first).getNextStartedActivityForResult().intent
                .getBooleanExtra(ViolationInfoActivity.EXTRA_AUTO_LOGIN, false));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(sp.getBoolean(MainActivity.AUTO_LOGIN, false));
        assertEquals(TestSupport.CERT, sp.getString(MainActivity.CER_NUMBER, ""));
        assertEquals(TestSupport.PLATE, sp.getString(MainActivity.REG_NUMBER, ""));
        assertEquals(2, TestSupport.storedFines());
        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // The screen turns while the next start's look-up runs: one look-up, its progress up until it ends.
        HttpServer slow = TestSupport.serve("<div class=\"red\">" + FinesServer.NO_VIOLATIONS + "</div>", 2000);
        // With auto-login on, the next start looks up at once without the question tagged
        // "confirmation". The server waits 2000 ms, so recreate happens while the look-up is still
        // running.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(next.get().getSupportFragmentManager().findFragmentByTag("confirmation"));
        next.recreate();
        // The retained progress fragment is found again in the recreated activity.
        assertNotNull(next.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        TestSupport.waitFor(() -> next.get().getSupportFragmentManager().findFragmentByTag("dialog") == null);
        // When the single look-up ends, the progress is dismissed and the list opens for a result.
        assertNotNull(shadowOf(next.get()).getNextStartedActivityForResult());
        // Waiting and idling again opens nothing more, so the recreation did not start a second
        // look-up.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(next.get()).getNextStartedActivityForResult());
        slow.stop(0);
    }
}
