/*
 * Looks up traffic violations for one certificate and registration number pair on a remote page
 * and turns the HTML table it returns into ViolationInfo records. The constructor builds the
 * request URL once. The background step runs processUrl, which fetches and parses the page and
 * fills mViolationInfoList. onPostExecute then hands that same list and a status string to the
 * listener on the main thread. The status is OK, one of the ERROR codes, or the text of the page's
 * "red" element.
 */
package am.roadpolice.roadpolice.downloaders;

import am.roadpolice.roadpolice.R;
import am.roadpolice.roadpolice.ViolationInfo;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torvavel.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Submitter extends AsyncTask<Void, Void, String> {
    /**
     * Template with two %s placeholders, filled in order with the encoded certificate and
     * registration numbers. The system property "roadpolice.submit.url" can replace it, and a
     * replacement must keep both placeholders in the same order.
     */
    private static final String SUBMIT_URL = "http://request.roadpolice.am/index.php?cert_num=%s&car_num=%s";
    /**
     * CSS class names of result rows; rows of both classes are parsed the same way.
     */
    private static final String DAHK_YES = "dahk_yes";
    private static final String DAHK_NO = "dahk_no";
    private static final String TD = "td";
    private static final String TAG = Submitter.class.getSimpleName();
    /**
     * Status values passed to the callback; a server message found in a "red" element can also be
     * passed instead of any of these.
     */
    public static final String OK = "OK";
    public static final String ERROR_ON_SERVER_SIDE = "ERROR1";
    public static final String ERROR_WHILE_PARSING_DATA = "ERROR2";
    public static final String ERROR_WHILE_CREATING_JSOUP = "ERROR3";
    /**
     * Filled only inside processUrl; an early return in the row loop leaves in it any rows already
     * added.
     */
    private final ArrayList<ViolationInfo> mViolationInfoList = new ArrayList<>();
    private final Context mContext;
    private final String mCerNum;
    private final String mRegNum;
    private final String mReqUrl;
    private final ISubmitter mCallback;

    public interface ISubmitter {
        void submissionCompleted(ArrayList<ViolationInfo> violationInfoList, String result);
    }

    public Submitter(String cerNum, String regNum, ISubmitter listener, Context context) {
        // Both values are URL-encoded before formatting so that spaces or ampersands cannot split
        // the query, e.g. "AB 12" is sent as "AB+12".
        this.mReqUrl = String.format(System.getProperty("roadpolice.submit.url", SUBMIT_URL), encodeQueryValue(cerNum), encodeQueryValue(regNum));
        this.mCerNum = cerNum;
        this.mRegNum = regNum;
        this.mContext = context;
        this.mCallback = listener;
    }

    /**
     * UTF-8 support is required of every Java platform, so the checked exception is wrapped as
     * unchecked instead of being declared.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // The network read and the parsing both happen here, off the UI thread.
        return processUrl(this.mReqUrl);
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener is optional; when it is null the result is dropped.
        if (this.mCallback != null) {
            this.mCallback.submissionCompleted(this.mViolationInfoList, result);
        }
    }

    private String processUrl(String stringUrl) {
        Logger.debugLine();
        Logger.debug(TAG, "Processing URL: " + stringUrl);
        try {
            URLConnection connection = new URL(stringUrl).openConnection();
            if (connection == null) {
                Logger.debug(TAG, "Connection is null.");
                return ERROR_ON_SERVER_SIDE;
            } else if (connection.getInputStream() == null) {
                Logger.debug(TAG, "InputStream is null.");
                return ERROR_ON_SERVER_SIDE;
            } else {
                String resultStr;
                try (InputStream in = connection.getInputStream()) {
                    resultStr = IOUtils.toString(in, "UTF-8");
                }
                if (TextUtils.isEmpty(resultStr)) {
                    Logger.debug(TAG, "Empty html context.");
                    return ERROR_ON_SERVER_SIDE;
                }
                Document doc = Jsoup.parse(resultStr);
                // A "red" element means the page holds a message instead of a data table; only its
                // absence leads to row parsing.
                Elements divRedElements = doc.getElementsByClass("red");
                if (divRedElements == null || divRedElements.first() == null) {
                    Elements dahkYesElements = doc.getElementsByClass(DAHK_YES);
                    Elements dahkNoElements = doc.getElementsByClass(DAHK_NO);
                    Elements dataElementsList = null;
                    // The merged list has dahk_yes rows first, then dahk_no rows; addAll appends
                    // to the dahk_yes list itself.
                    if (dahkYesElements != null) {
                        dataElementsList = dahkYesElements;
                        dataElementsList.addAll(dahkNoElements);
                    } else {
                        dataElementsList = dahkNoElements;
                    }
                    if (dataElementsList == null || dataElementsList.size() == 0) {
                        Logger.debug(TAG, "Can't grab data from the server");
                        return ERROR_ON_SERVER_SIDE;
                    }
                    // Each row is scanned cell by cell: the cell equal to the registration number
                    // (case-insensitive) starts the record, and each later cell fills a field
                    // chosen by its position.
                    for (Element rowElement : dataElementsList) {
                        ViolationInfo violationInfo = null;
                        // Counts only the cells after the registration cell. For [reg, name,
                        // address, toPay, payed, model, date, skipped, pin], i runs 1 to 8; a
                        // ninth such cell reaches default and returns ERROR2.
                        int i = 1;
                        for (Element cell : rowElement.getElementsByTag(TD)) {
                            String text = cell.text().trim();
                            if (text.equalsIgnoreCase(this.mRegNum)) {
                                Logger.debug(TAG, "Creating new Violation Info Class for " + text);
                                violationInfo = new ViolationInfo(this.mRegNum);
                                violationInfo.setCertificateNumber(this.mCerNum);
                                continue;
                            } else if (violationInfo == null) {
                                return ERROR_ON_SERVER_SIDE;
                            } else {
                                switch (i) {
                                    case 1:
                                        violationInfo.setOwnerFullName(text);
                                        break;
                                    case 2:
                                        violationInfo.setOwnerAddress(text);
                                        break;
                                    case 3:
                                        violationInfo.setToPay(text);
                                        break;
                                    case 4:
                                        violationInfo.setPayed(text);
                                        break;
                                    case 5:
                                        violationInfo.setCarModel(text);
                                        break;
                                    case 6:
                                        violationInfo.setDate(text);
                                        break;
                                    case 7:
                                        // This column is skipped.
                                        break;
                                    case 8:
                                        violationInfo.setPin(text);
                                        break;
                                    default:
                                        Logger.debug(TAG, "Error while parsing data.");
                                        return ERROR_WHILE_PARSING_DATA;
                                }
                            }
                            i++;
                        }
                        this.mViolationInfoList.add(violationInfo);
                    }
                    Logger.debug(TAG, "----> Data Processing was successfully completed!");
                    Logger.debug(TAG, "----> Violation List Contains " + this.mViolationInfoList.size() + " Items.");
                    return OK;
                }
                String text = divRedElements.first().text();
                // Compared case-insensitively with a localized resource string; a match counts as
                // success with an empty list.
                if (text.equalsIgnoreCase(this.mContext.getString(R.string.txtNoViolationFromServer))) {
                    Logger.debug(TAG, "Special Case!");
                    return OK;
                }
                Logger.debug(TAG, "Found Error Element (RED): " + text);
                // Any other red text is returned unchanged, so callers must treat unknown values
                // as a server message to show.
                return text;
            }
        } catch (IOException e) {
            Logger.error(TAG, "----> Exception occurs while trying to get JSOUP document.");
            Logger.error(TAG, "----> Message: " + e.getMessage());
            return ERROR_WHILE_CREATING_JSOUP;
        }
    }
}
