/*
 * Robolectric tests of the background update. An alarm set through AlarmReceiver fires, and the
 * look-up goes to a local HTTP server that each test starts. The tests then check notifications,
 * stored fines, the missed-update flag in default preferences, and the alarm being set again after
 * boot. setUp starts the server and clears the alarm statics before anything else, so alarms from
 * earlier tests do not carry over. The main looper is idled after each broadcast or fired alarm so
 * the work the receiver posts there runs before the assertions.
 */
package am.roadpolice.roadpolice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.roadpolice.roadpolice.alarm.AlarmReceiver;
import am.roadpolice.roadpolice.database.SQLiteHelper;
import am.roadpolice.roadpolice.dialogs.DialogSettings;
import am.roadpolice.roadpolice.utils.PreferenceUtils;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * Replaced inside updatesInTheBackgroundAndNotifies when it stops and restarts the server, so
     * tearDown stops whichever server is current.
     */
    private HttpServer mServer;

    private Application mContext;

    private SharedPreferences mPreferences;

    private ShadowAlarmManager mAlarms;

    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        // The server must start first because it sets the URL properties the app's look-up reads.
        mServer = TestSupport.startServer();
        TestSupport.forgetAlarm();
        mContext = RuntimeEnvironment.getApplication();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        mNotifications = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Reads the flag the app sets when an alarm fires but the update cannot run; false when the
     * key was never written.
     */
    private boolean missedUpdate() {
        return mPreferences.getBoolean(MainActivity.MISS_UPDATE_DUE_TO_NETWORK_ISSUE, false);
    }

    private void setOnline(NetworkInfo network) {
        // Passing null makes the shadow report no active network, which is how the tests go
        // offline.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** The alarm that the app set goes off, as the system fires it. */
    private void fireAlarm() {
        // Takes the next alarm the shadow holds, so a test must have scheduled one before calling
        // this.
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the notification and checks its title, text and icon. */
    private Notification notification(int title, int text, int icon) throws Exception {
        // The look-up runs off the main thread, so poll until exactly one notification exists.
        TestSupport.waitFor(() -> mNotifications.size() == 1);
        Notification notification = mNotifications.getNotification(0);
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The notifications were cancelled above, so the next call waits for a fresh one. A
        // finished update must also have cleared the missed-update flag.
        assertFalse(missedUpdate());
        assertEquals(mContext.getString(title), shadowOf(notification).getContentTitle());
        assertEquals(mContext.getString(text), shadowOf(notification).getContentText());
        assertEquals(icon, notification.getSmallIcon().getResId());
        return notification;
    }

    @Test
    public void updatesInTheBackgroundAndNotifies() throws Exception {
        // Saved numbers with auto-login on are what the background look-up needs.
        TestSupport.autoLogin();
        DialogSettings.setUpdateInterval(mContext, DialogSettings.DAILY);
        AlarmReceiver.createAlarm(mContext, AlarmReceiver.AlarmType.DAILY);

        // Kept so the real network can be restored after the offline step.
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setOnline(null);
        // Firing with no network flags the update as missed and shows nothing.
        fireAlarm();
        assertTrue(missedUpdate());
        assertEquals(0, mNotifications.size());

        setOnline(network);
        // The connectivity broadcast after the network returns makes the app run the update it
        // missed.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notification(R.string.txtDailyNotification,
                R.string.txtYesViolationNotification, R.drawable.ic_attention);
        // Both fines the server returns are stored as rows.
        assertEquals(2, TestSupport.storedFines());
        // Sending the notification's PendingIntent opens MainActivity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(mContext).getNextStartedActivity().getComponent().getClassName());

        // Only the stored interval changes; the next fire uses the monthly title, and with the
        // same fines already stored the text says no violation.
        DialogSettings.setUpdateInterval(mContext, DialogSettings.MONTHLY);
        fireAlarm();
        notification(R.string.txtMonthlyNotification, R.string.txtNoViolationNotification, R.drawable.ic_checked);

        // With the server down the update fails, so it is flagged as missed and nothing is shown.
        // A new server, on a new port with the properties re-pointed, serves the rest of the test
        // and tearDown.
        mServer.stop(0);
        fireAlarm();
        TestSupport.waitFor(this::missedUpdate);
        assertEquals(0, mNotifications.size());
        mServer = TestSupport.startServer();

        // With auto-login off, a fired alarm cancels itself and disables the receiver component.
        mPreferences.edit().putBoolean(MainActivity.AUTO_LOGIN, false).apply();
        fireAlarm();
        assertNull(mAlarms.peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mContext.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mContext, AlarmReceiver.class)));
    }

    @Test
    public void setsTheAlarmAgainAfterBoot() {
        // With nothing stored, boot sets no alarm.
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mAlarms.peekNextScheduledAlarm());

        // The value stored under K_ATIM is one hour ahead (3600000 ms). After boot the alarm is
        // rebuilt at exactly that time with the monthly interval.
        long next = System.currentTimeMillis() + 3600000L;
        PreferenceUtils.storeDataLong(mContext, "K_ATIM", next);
        DialogSettings.setUpdateInterval(mContext, DialogSettings.MONTHLY);
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(next, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.AlarmType.MONTHLY.getValue(), alarm.getIntervalMs());
    }

    @Test
    public void storesOnlyFinesWithAPin() {
        // A fine without a pin is rejected: nothing is reported as new and no row is stored.
        ViolationInfo noPin = new ViolationInfo(TestSupport.PLATE);
        ArrayList<ViolationInfo> list = new ArrayList<>();
        list.add(noPin);
        assertTrue(new SQLiteHelper(mContext).insertViolationInfoListAndCheckNew(list).isEmpty());
        assertEquals(0, TestSupport.storedFines());
    }
}
