/*
 * Fetches the decision page for one pin and shows it as HTML inside a dialog. Building the dialog
 * inflates a layout holding a WebView and a progress bar and starts a DecisionDownloader with the
 * pin from the arguments. The downloader posts the pin as a form field on a background thread and
 * returns the body as one string. Back on the main thread the result either replaces the progress
 * bar with the page or, when nothing came back, shows a toast and dismisses the dialog. The Close
 * button cancels the download, which then reports the cancellation with a toast instead of
 * delivering a result.
 */
package am.roadpolice.roadpolice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DecisionDialogFragment extends DialogFragment {

    private static final String TAG = DecisionDialogFragment.class.getSimpleName();

    /**
     * Set in onCreateDialog and read by the downloader's onPostExecute on the main thread; null
     * until the dialog is built.
     */
    private WebView mWebView = null;

    private ProgressBar mProgressBar = null;

    public DecisionDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater dialogInflater = getActivity().getLayoutInflater();

        final View decisionView =
                dialogInflater.inflate(R.layout.dialog_watcher, null);

        mWebView = (WebView) decisionView.findViewById(R.id.webView);

        mProgressBar = (ProgressBar) decisionView.findViewById(R.id.progressBar);

        Bundle args = getArguments();

        // A missing pin becomes an empty string, so the request is still sent with an empty pin
        // field. Each call of this method starts a new download.
        final DecisionDownloader downloader =
                new DecisionDownloader(args.getString(ActionDialogFragment.EXTRA_PIN, ""));

        downloader.execute();

        return new AlertDialog.Builder(getActivity())
                .setNeutralButton(R.string.txtClose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing true interrupts the background thread; after a cancel, AsyncTask
                        // calls onCancelled instead of onPostExecute.
                        downloader.cancel(true);
                    }
                })
                .setView(decisionView)
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment object across activity recreation; the dialog itself is rebuilt
        // through onCreateDialog, which starts another download.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        super.onDestroy();
    }

    private class DecisionDownloader extends AsyncTask<Void,Void,String> {

        private final String mPin;

        private DecisionDownloader(String pin) {
            this.mPin = pin;
        }

        @Override
        protected String doInBackground(Void... params) {

            String responseString = null;

            HttpClient httpclient = new DefaultHttpClient();
            // The address can be replaced through the system property of that name; otherwise the
            // default is used.
            HttpPost httppost =
                    new HttpPost(System.getProperty("roadpolice.decision.url", "https://offense.roadpolice.am/act.php"));
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<>(1);

                // The pin is the only form field, sent URL-encoded as the POST body.
                nameValuePairs.add(new BasicNameValuePair("pin", mPin));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                // Read the whole response body at once
                Scanner scanner = new Scanner(response.getEntity().getContent()).useDelimiter("\\A");

                // An empty body yields no token, which leaves responseString null.
                if(scanner.hasNext()) {
                    responseString = scanner.next();

                }


            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } finally {
                // Runs after success and failure alike and releases the client's connections; an
                // exception caught above leaves responseString null, which onPostExecute treats as
                // a server failure.
                httpclient.getConnectionManager().shutdown();
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String data) {

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            // A null or empty result, or a dialog view that was never built, takes this branch.
            if (mWebView == null || TextUtils.isEmpty(data)) {

                final Activity activity = getActivity();

                // The toast needs a context and string resources, so it is skipped once the
                // fragment is detached; the dialog is dismissed either way.
                if (activity != null && DecisionDialogFragment.this.isAdded()) {

                    Toast.makeText(
                            activity,
                            DecisionDialogFragment.this.getString(R.string.txtServerIssues),
                            Toast.LENGTH_LONG
                    ).show();
                }

                DecisionDialogFragment.this.dismissAllowingStateLoss();
            } else {
                // The downloaded text is loaded directly as the page, with no second network
                // request.
                mWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Web links are opened in an external browser instead of the WebView.
                        boolean override;

                        // Returning true tells the WebView the load was handled here; other
                        // schemes return false and load inside the WebView itself.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                            override = true;
                        } else {
                            override = false;
                        }

                        return override;
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {

            final Activity activity = getActivity();

            // Same attachment check as in onPostExecute, since the cancellation can arrive after
            // the fragment is detached.
            if (activity != null && DecisionDialogFragment.this.isAdded()) {

                Toast.makeText(
                        activity,
                        DecisionDialogFragment.this.getString(R.string.txtActionCanceled),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

}
