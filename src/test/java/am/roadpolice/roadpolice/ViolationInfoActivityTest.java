package am.roadpolice.roadpolice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViolationInfoActivityTest {

    private HttpServer mServer;

    private ArrayList<ViolationInfo> mFines;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.forgetAlarm();
        mFines = TestSupport.fetchFines();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static ListView rows(ViolationInfoActivity activity) {
        ListView rows = (ListView) activity.findViewById(R.id.listViewViolationInfo);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEachFineInARow() {
        ListView rows = rows(TestSupport.open(mFines, false));
        View unpaid = rows.getChildAt(0);
        assertEquals("Toyota Camry", text(unpaid, R.id.textViewCarModel));
        assertEquals("12", text(unpaid, R.id.textViewCarRegNumberStart));
        assertEquals("AB", text(unpaid, R.id.textViewCarRegNumberSerial));
        assertEquals("345", text(unpaid, R.id.textViewCarRegNumberEnd));
        assertEquals("2015-04-02", text(unpaid, R.id.textViewViolationDate));
        assertEquals("10000 AMD", text(unpaid, R.id.textViewViolationCost));
        assertEquals("Not paid", text(unpaid, R.id.textViewPayedStatus));
        assertEquals(R.drawable.rounded_payed_status_red,
                shadowOf(unpaid.findViewById(R.id.textViewPayedStatus).getBackground()).getCreatedFromResId());
        View paid = rows.getChildAt(1);
        assertEquals("Paid", text(paid, R.id.textViewPayedStatus));
        assertEquals(R.drawable.rounded_payed_status_green,
                shadowOf(paid.findViewById(R.id.textViewPayedStatus).getBackground()).getCreatedFromResId());
    }
}
