/*
 * Runs the periodic background check for violations and keeps its schedule alive. createAlarm
 * cancels any pending alarm, registers an inexact repeating wake-up alarm for the chosen
 * AlarmType, stores its first trigger time under "K_ATIM" (-1 when none) and enables or disables
 * this receiver component to match. onReceive handles three broadcasts: a connectivity change
 * retries only a previously missed update, boot completion re-registers the alarm from the stored
 * time and stops, and any other intent records the next due time. It then flags a missed update
 * when offline or starts a Submitter whose callback, submissionCompleted, stores results, posts a
 * notification and sets or clears the missed-update flag.
 */
package am.roadpolice.roadpolice.alarm;

import am.roadpolice.roadpolice.MainActivity;
import am.roadpolice.roadpolice.R;
import am.roadpolice.roadpolice.ViolationInfo;
import am.roadpolice.roadpolice.database.SQLiteHelper;
import am.roadpolice.roadpolice.dialogs.DialogSettings;
import am.roadpolice.roadpolice.downloaders.Submitter;
import am.roadpolice.roadpolice.utils.PreferenceUtils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.torvavel.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmReceiver extends BroadcastReceiver implements Submitter.ISubmitter {

    private static final String _TAG_ = AlarmReceiver.class.getSimpleName();

    /**
     * Cached in static fields on first use by createAlarm or the boot branch, so later calls
     * cancel and reschedule through the same PendingIntent.
     */
    private static AlarmManager mAlarmManager = null;
    private static PendingIntent mAlarmIntent = null;
    /**
     * Set on each onReceive and used later by submissionCompleted, which has no context argument
     * of its own.
     */
    private Context mContext = null;

    public static void createAlarm(Context context, AlarmType type) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // The first trigger is computed from now: DAILY adds one day, WEEKLY seven days, MONTHLY
        // one calendar month; NONE leaves the calendar at now, and that value is then not used.
        switch (type) {
            case DAILY:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;

            case WEEKLY:
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                break;

            case MONTHLY:
                calendar.add(Calendar.MONTH, 1);
                break;

            default:
                break;
        }

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        if (mAlarmIntent == null) {
            // Request code 0 and flags 0 against an intent targeting this class; setting and
            // cancelling both go through this one PendingIntent.
            mAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        if (mAlarmManager != null) {
            // Cancelling first means at most one repeating alarm exists for this PendingIntent,
            // whether or not a new one is set below.
            mAlarmManager.cancel(mAlarmIntent);

            ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
            PackageManager pm = context.getPackageManager();
            // The component stays disabled unless a real interval is chosen; a disabled component
            // receives no broadcasts at all, boot and connectivity ones included.
            int componentEnabledState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

            if (!AlarmType.NONE.equals(type)) {
                // Used only for the log line below.
                String dateFormat = String.format("%1$tA %1$tb %1$td %1$tY at %1$tI:%1$tM %1$Tp", calendar);
                Logger.debug("AlarmReceiver", "----> Next Update Date: " + dateFormat);

                componentEnabledState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                long timeInMillis = calendar.getTimeInMillis();
                // Fires first at the computed time and then every type.getValue() milliseconds,
                // e.g. DAILY repeats every 86400000 ms (24 hours); being inexact, the system may
                // shift deliveries to batch them.
                mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, type.getValue(), mAlarmIntent);
                // Stored so the boot branch can re-register the alarm after a restart.
                PreferenceUtils.storeDataLong(context, "K_ATIM", timeInMillis);
            } else {
                // -1 marks that no alarm is scheduled; the boot branch checks for exactly this
                // value.
                PreferenceUtils.storeDataLong(context, "K_ATIM", -1L);
            }

            pm.setComponentEnabledSetting(receiver, componentEnabledState, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            mContext = context;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as connected here.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            String action = intent.getAction();
            // On a connectivity change nothing happens unless the device is now online and an
            // earlier update was missed; only then does execution continue to the update below.
            if (!TextUtils.isEmpty(action) && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!isConnected) {
                    return;
                } else {
                    boolean missUpdateDueToNetworkIssue = sp.getBoolean(MainActivity.MISS_UPDATE_DUE_TO_NETWORK_ISSUE, false);
                    if (!missUpdateDueToNetworkIssue) {
                        return;
                    }
                }

            } else if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // Re-registers the alarm after boot from the stored next time; with -1 nothing is
                // scheduled.
                long nextAlarmTime = PreferenceUtils.getDataLong(context, "K_ATIM", -1L);
                if (nextAlarmTime != -1L) {
                    if (mAlarmManager == null) {
                        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    }

                    Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                    if (mAlarmIntent == null) {
                        mAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                    }

                    ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
                    PackageManager pm = context.getPackageManager();
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

                    int interval = DialogSettings.getUpdateInterval(context);
                    // Any interval other than DAILY or WEEKLY is treated as MONTHLY.
                    AlarmType type = (interval == DialogSettings.DAILY) ? AlarmType.DAILY : (interval == DialogSettings.WEEKLY ? AlarmType.WEEKLY
                            : AlarmType.MONTHLY);
                    mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextAlarmTime, type.getValue(),
                            mAlarmIntent);
                }
                // Boot handling ends here without running an update.
                return;
            } else {
                // Reached by the alarm's own broadcast, whose intent is built without an action,
                // and by any other action.
                Logger.beep();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                int updateInterval = DialogSettings.getUpdateInterval(context);
                if (updateInterval == DialogSettings.DAILY) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } else if (updateInterval == DialogSettings.WEEKLY) {
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                } else if (updateInterval == DialogSettings.MONTHLY) {
                    calendar.add(Calendar.MONTH, 1);
                } else {
                    Logger.error("AlarmReceiver", "Unknown Update Interval.");
                }
                // Stored so a reboot resumes from the next due point instead of the first trigger;
                // with an unknown interval the current time is stored.
                long nextAlarmTimeInMillis = calendar.getTimeInMillis();
                PreferenceUtils.storeDataLong(context, "K_ATIM", nextAlarmTimeInMillis);
            }

            // The flag set here lets the next connectivity broadcast run the update once the
            // device is online.
            if (!isConnected) {
                // Handle Missing update
                Logger.debug("AlarmReceiver", "No Internet connection, while receiving Alarm message");
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean(MainActivity.MISS_UPDATE_DUE_TO_NETWORK_ISSUE, true);
                ed.apply();
                return;
            }

            String cerNum = sp.getString(MainActivity.CER_NUMBER, MainActivity.EMPTY_STRING);
            String regNum = sp.getString(MainActivity.REG_NUMBER, MainActivity.EMPTY_STRING);
            boolean autoLogin = sp.getBoolean(MainActivity.AUTO_LOGIN, false);
            // Without auto-login nothing is fetched, and createAlarm with NONE cancels the alarm
            // and disables this receiver.
            if (!autoLogin) {
                Logger.debug("AlarmReceiver", "Why we enter this case if no auto login users detected?");
                createAlarm(context, AlarmType.NONE);
            } else if (!TextUtils.isEmpty(cerNum) && !TextUtils.isEmpty(regNum)) {
                // This receiver is passed as the ISubmitter callback, so the result arrives in
                // submissionCompleted.
                Submitter submitter = new Submitter(cerNum, regNum, this, mContext);
                // Each run gets its own single-thread executor, shut down once the run ends. The
                // result comes back through submissionCompleted, which uses mContext.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                submitter.executeOnExecutor(executor);
                // shutdown lets the already submitted task run to completion and only refuses new
                // tasks.
                executor.shutdown();
            } else {
                Logger.debug("AlarmReceiver", "Why we enter this case if both data are null or empty?");
                createAlarm(context, AlarmType.NONE);
                // Turning auto-login off makes later runs take the branch above instead.
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean(MainActivity.AUTO_LOGIN, false);
                ed.apply();
            }

        } else {
            // Logs which of the two arguments was null.
            Logger.error(
                    "AlarmReceiver",
                    new StringBuilder()
                            .append("onReceive(Context ")
                            .append(context == null ? "null," : ",")
                            .append(" Intent ")
                            .append(intent == null ? "null)" : ")")
                            .toString()
            );
        }
    }

    @Override
    public void submissionCompleted(ArrayList<ViolationInfo> list, String result) {
        Logger.debug(_TAG_, "----> Data Processing Completed.");
        Logger.debug(_TAG_, "----> Data Processing Result: " + result);
        Logger.debug(_TAG_, "----> Data Processing List Size: " + list.size());

        if (!TextUtils.isEmpty(result) && result.equalsIgnoreCase(Submitter.OK)) {

            SQLiteHelper dbHelper = new SQLiteHelper(mContext);
            // The returned list drives the notification: one or more entries gives the attention
            // icon and text, null or empty gives the checked icon and the no-violation text.
            ArrayList<ViolationInfo> newViolationInfoList = dbHelper.insertViolationInfoListAndCheckNew(list);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
            int updateInterval = DialogSettings.getUpdateInterval(mContext);
            // The title follows the current update interval; an unknown interval leaves the
            // notification without a title.
            switch (updateInterval) {
                case DialogSettings.DAILY:
                    mBuilder.setContentTitle(mContext.getString(R.string.txtDailyNotification));
                    break;
                case DialogSettings.WEEKLY:
                    mBuilder.setContentTitle(mContext.getString(R.string.txtWeeklyNotification));
                    break;
                case DialogSettings.MONTHLY:
                    mBuilder.setContentTitle(mContext.getString(R.string.txtMonthlyNotification));
                    break;
                default:
                    break;
            }

            if (newViolationInfoList != null && newViolationInfoList.size() >= 1) {
                mBuilder.setContentText(mContext.getString(R.string.txtYesViolationNotification));
                mBuilder.setSmallIcon(R.drawable.ic_attention);
            } else {
                mBuilder.setContentText(mContext.getString(R.string.txtNoViolationNotification));
                mBuilder.setSmallIcon(R.drawable.ic_checked);
            }

            // Sound and vibration together
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            mBuilder.setAutoCancel(true);

            Intent notificationIntent = new Intent(mContext, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers
            // the intent to it rather than stacking a new instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
            mBuilder.setContentIntent(mainActivityPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 means each run replaces the previous notification instead of adding
            // another.
            mNotificationManager.notify(0, mBuilder.build());

            // CLEAR MISSING UPDATES
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor ed = sp.edit();
            // Success clears the flag, so later connectivity changes stop triggering updates.
            ed.putBoolean(MainActivity.MISS_UPDATE_DUE_TO_NETWORK_ISSUE, false);
            ed.apply();

        } else {
            Logger.debug(_TAG_, "----> Errors occurs while trying to update data.");

            // SET MISSING UPDATES
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor ed = sp.edit();
            // Failure sets the flag, so the next connectivity change to an online state retries
            // the update.
            ed.putBoolean(MainActivity.MISS_UPDATE_DUE_TO_NETWORK_ISSUE, true);
            ed.apply();
        }
    }

    /**
     * Repeat interval per schedule choice, in milliseconds: NONE is 0, DAILY 86400000 (24 hours),
     * WEEKLY 604800000 and MONTHLY 2592000000, a fixed 30 days, while the first trigger in
     * createAlarm adds a calendar month.
     */
    public static enum AlarmType {

        NONE(0L),

        DAILY(86400000L),

        WEEKLY(86400000L * 7L),

        MONTHLY(86400000L * 30L);

        private final long mValue;

        private AlarmType(long val) {
            mValue = val;
        }

        public long getValue() {
            return this.mValue;
        }
    }
}
