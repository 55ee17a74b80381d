/*
 * Shows one help page in a WebView with JavaScript enabled, loading the URL that newInstance
 * placed in the fragment arguments once the view is created. A WebViewClient shows a progress bar
 * when each page starts and hides it when the page finishes, while canGoBack and goBack let the
 * hosting activity walk the page history. Pages can call click on the object registered as
 * FunctionClick, which opens the given URL in a dialog holding a second WebView with its own
 * progress bar. canGoBack and goBack use the WebView created in onCreateView, so that call has to
 * have run first.
 */
package ru.bellania.trainnote.activityandfragment.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import ru.bellania.trainnote.R;

public class HelpMainFragment extends Fragment {
    String url ;
    final Activity activity = getActivity();
    private WebView webview;
    private ProgressBar progressBar;

    /**
     * The URL is kept in the arguments Bundle under the key "url", which onCreateView reads back,
     * so it survives when the fragment is recreated.
     */
    public static HelpMainFragment newInstance(String url) {
        HelpMainFragment that = new HelpMainFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        that.setArguments(b);
        return that;
    }

    public void onCreate() {
        if(activity!=null) {
            activity.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            // Without arguments, url keeps its previous value, which is null for a new instance.
            url = getArguments().getString("url");
        }

        View v = inflater.inflate(R.layout.fragment_help_main, container, false);
        progressBar = v.findViewById(R.id.progressBar);
        final WebappInterface wi = new WebappInterface(this.getActivity());

        // The bar stays hidden until the first onPageStarted shows it.
        progressBar.setVisibility(View.GONE);

        webview = v.findViewById(R.id.web);
        webview.getSettings().setJavaScriptEnabled(true);
        HelpWebViewClient hwvc = new HelpWebViewClient();
        // Progress callbacks are ignored, so the bar only jumps between 0 and 100 in
        // HelpWebViewClient.
        WebChromeClient wcc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        };

        webview.setWebChromeClient(wcc);
        webview.setWebViewClient(hwvc);
        // exposed to the help pages as "FunctionClick"
        webview.addJavascriptInterface(wi, "FunctionClick");
        // Both clients and the JavaScript object are attached before loading, so the first page
        // already triggers the bar and can reach FunctionClick.
        webview.loadUrl(url);

        return v;
    }

    private class HelpWebViewClient extends WebViewClient {

        /**
         * Load errors get no handling here, and the progress bar is left as it was.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            progressBar.setVisibility(View.GONE);

            // The bar is hidden first and then filled, so the final value is never visible.
            progressBar.setProgress(100);
            super.onPageFinished(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap preBitmap) {
            progressBar.setVisibility(View.VISIBLE);

            progressBar.setProgress(0);
            super.onPageStarted(view, url, preBitmap);

        }
    }

    /**
     * Called from HelpActivity.onBackPressed to decide between going back inside the page and
     * closing the fragment.
     */
    public boolean canGoBack() {
        return this.webview.canGoBack();
    }

    public void goBack() {
        this.webview.goBack();
    }

    /**
     * The JavaScript bridge; its context field is stored, but click looks the activity up again
     * through getActivity.
     */
    private class WebappInterface {
        Context context;
        /** Instantiate the interface and set the context */
        WebappInterface(Context c) {
            this.context = c;
        }

        // Opens the given link in a popup dialog.
        @JavascriptInterface
        public void click(final String url) {
            // JavascriptInterface methods run on a WebView background thread, so building the
            // dialog is posted to the UI thread; if the fragment is detached, getActivity is null
            // and the click does nothing.
            final Activity activity = getActivity();
            if(activity!=null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HelpMainFragment.this.getActivity());
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View customView = inflater.inflate(R.layout.fragment_popup_image, null);

                        final ProgressBar progressDialog = customView.findViewById(R.id.progressDialog);

                        // Progress ===> 0-100%
                        progressDialog.setMax(100);

                        WebView wv = customView.findViewById(R.id.webImage);
                        wv.setVerticalScrollBarEnabled(false);
                        // Returning true after loading keeps every link clicked in the popup
                        // inside the same WebView.
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                //Always load with own engine.
                                view.loadUrl(url);
                                return true;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                progressDialog.setVisibility(View.GONE);
                                //Progress === 0-100 ===>100 ==>Full;
                                progressDialog.setProgress(100);

                                super.onPageFinished(view, url);
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                progressDialog.setVisibility(View.VISIBLE);

                                //Progress === 0-100%. ==>0 Empty
                                progressDialog.setProgress(0);

                                super.onPageStarted(view, url, favicon);
                            }
                        });

                        // The client is attached before loading, so the popup's bar appears on the
                        // first page start.
                        wv.loadUrl(url);

                        // Clicks on the image are ignored.
                        wv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        // The dialog has no buttons, so it is closed by Back or by a touch outside
                        // it.
                        builder.setView(customView);
                        builder.show();
                    }
                });
            }




        }
    }
}
