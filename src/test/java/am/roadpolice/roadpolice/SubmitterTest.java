/*
 * Checks how Submitter classifies a results row of the wrong shape, each against a one-off server
 * answering only that row.
 */
package am.roadpolice.roadpolice;

import static org.junit.Assert.assertEquals;

import am.roadpolice.roadpolice.downloaders.Submitter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubmitterTest {

    private static String answerTo(String cells) throws Exception {
        HttpServer server = TestSupport.serve("<table><tr class=\"dahk_no\">" + cells + "</tr></table>", 0);
        try {
            return TestSupport.lookUp(new ArrayList<>());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rejectsRowsThatDoNotFitTheTable() throws Exception {
        // A two-cell row counts as a server-side error, while a row with the plate and nine
        // numeric cells counts as a parsing error.
        assertEquals(Submitter.ERROR_ON_SERVER_SIDE, answerTo("<td>34CD567</td><td>Someone</td>"));
        assertEquals(Submitter.ERROR_WHILE_PARSING_DATA, answerTo("<td>" + TestSupport.PLATE + "</td>" + "<td>1</td>".repeat(9)));
    }
}
