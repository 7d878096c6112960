package am.roadpolice.roadpolice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.roadpolice.roadpolice.alarm.AlarmReceiver;
import am.roadpolice.roadpolice.database.SQLiteHelper;
import am.roadpolice.roadpolice.downloaders.Submitter;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.FinesServer;

/** Shared by the tests: the stand-in fines server behind the app's URL settings, and waiting. */
final class TestSupport {

    static final String CERT = "AA123456";
    static final String PLATE = "12AB345";

    static HttpServer startServer() throws Exception {
        return pointAt(FinesServer.start(0));
    }

    /** Points the app's look-up and decision URL settings at server. */
    private static HttpServer pointAt(HttpServer server) {
        System.setProperty("roadpolice.submit.url", url(server, "/index.php?cert_num=%s&car_num=%s"));
        System.setProperty("roadpolice.decision.url", url(server, "/act.php"));
        return server;
    }

    /** A server that answers every request with body, after a delay; the app is pointed at it. */
    static HttpServer serve(String body, long delayMillis) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return pointAt(server);
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the background work has posted what makes done true. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Looks up the two-fine vehicle as the app does, adds what comes back to fines, returns the result. */
    static String lookUp(List<ViolationInfo> fines) throws InterruptedException {
        String[] result = new String[1];
        new Submitter(CERT, PLATE, (list, answer) -> {
            fines.addAll(list);
            result[0] = answer;
        }, RuntimeEnvironment.getApplication()).executeOnExecutor(Executors.newSingleThreadExecutor());
        waitFor(() -> result[0] != null);
        return result[0];
    }

    static ViolationInfoActivity open(ArrayList<ViolationInfo> fines, boolean autoLogin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViolationInfoActivity.class)
                .putParcelableArrayListExtra(ViolationInfoActivity.EXTRA_VIOLATION_INFO_LIST, fines)
                .putExtra(ViolationInfoActivity.EXTRA_AUTO_LOGIN, autoLogin);
        return Robolectric.buildActivity(ViolationInfoActivity.class, intent).setup().get();
    }

    /** The numbers are saved with auto-login on, as a Yes to the save question leaves them. */
    static void autoLogin() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MainActivity.AUTO_LOGIN, true).putString(MainActivity.CER_NUMBER, CERT)
                .putString(MainActivity.REG_NUMBER, PLATE).apply();
    }

    /** The list of fines, laid out so that its rows exist. */
    static ListView rows(ViolationInfoActivity activity) {
        ListView rows = (ListView) activity.findViewById(R.id.listViewViolationInfo);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    static int storedFines() {
        try (SQLiteHelper helper = new SQLiteHelper(RuntimeEnvironment.getApplication());
             Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT _id FROM ViolationInfo", null)) {
            return cursor.getCount();
        }
    }

    static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each test has a new application, so the alarm that AlarmReceiver keeps in statics is dropped. */
    static void forgetAlarm() throws Exception {
        for (String name : new String[] {"mAlarmManager", "mAlarmIntent"}) {
            Field field = AlarmReceiver.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private TestSupport() {
    }
}
