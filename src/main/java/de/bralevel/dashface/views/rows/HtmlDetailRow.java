/*
 * Shows an HTML fragment in a WebView row and lets the user edit it in place. init reads the
 * markup and display flags from a parameter map and loads the page. setEditing reloads the same
 * source, either wrapped in a contentEditable div or unwrapped. readHtmlContent gets the edited
 * markup back by running script that calls saveHtml through the JavaScript bridge; the two share a
 * one-shot latch so the reader waits up to one second. Link clicks are handed to other apps, and
 * downloads are passed to a helper.
 */
package de.bralevel.dashface.views.rows;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.views.ScrollableWebView;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HtmlDetailRow extends DetailRow {
    private final ScrollableWebView mWebView;
    /**
     * Current markup: replaced by init, by setHtmlSource and by saveHtml when edits are read back.
     */
    private String mHtmlSource;
    private boolean mEditable;
    /**
     * Created anew by each readHtmlContent call and counted down by saveHtml; null until the first
     * read.
     */
    private CountDownLatch latch = null;
    private boolean mEnableScrolling;
    private boolean isReadonly;

    public HtmlDetailRow() {
        super();

        LayoutInflater inflater = LayoutInflater.from(DashfaceApplication.getInstance());
        View view = inflater.inflate(R.layout.html_detail_row, this, true);

        mWebView = (ScrollableWebView) view.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Every navigation inside the page is cancelled by returning true, and the URL is offered
        // to other apps through a chooser started from the root activity.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                DashfaceApplication.getInstance().getRootActivity().startActivity(Intent.createChooser(intent, ""));
                return true;
            }
        });
        // Exposes this object's @JavascriptInterface methods to page script as window.HTMLOUT,
        // which the script in readHtmlContent calls.
        mWebView.addJavascriptInterface(this, "HTMLOUT");
        mWebView.setWebChromeClient(new WebChromeClient());

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String fileName = null;
                String nameWithoutExt = null;

                // Example: a guessed name "report.pdf" splits on dots into ["report", "pdf"], so
                // nameWithoutExt becomes "report". A name with no dot leaves it null. An invalid
                // URL leaves both names null, but the URL is still passed to the helper.
                if (URLUtil.isValidUrl(url)) {
                    fileName = URLUtil.guessFileName(url, null, null);

                    if (fileName != null && !fileName.isEmpty()) {
                        String[] split = fileName.split("\\.");
                        if (split != null & split.length > 1)
                            nameWithoutExt = split[0];
                    }
                }

                Util.downloadFile(getContext(), url, nameWithoutExt, fileName, true);
            }
        });
    }

    @Override
    public void init(Map<String, ?> params) {
        if (params == null)
            return;

        Object htmlSource = params.get("htmlSource");
        if (htmlSource != null) {
            mHtmlSource = (String) htmlSource;
            // Markup is loaded as UTF-8 text/html with a fixed base URL; setEditing and
            // setHtmlSource repeat the same call.
            mWebView.loadDataWithBaseURL("fake://fake.de", mHtmlSource, "text/html", "utf-8", null);
            mWebView.setPadding(0, 0, 0, 0);
        }


        Object hasRowBackground = params.get("hasRowBackground");
        // Only a present value other than 1 makes the background transparent; a missing key keeps
        // the default.
        if (hasRowBackground != null && ((Number)hasRowBackground).intValue() != 1)
            mWebView.setBackgroundColor(Color.TRANSPARENT);

        Object enableScrolling = params.get("enableScrolling");
        if (enableScrolling != null) {
            mEnableScrolling = ((Number)enableScrolling).intValue() == 1;
        }

        Object rowId = params.get("rowId");
        if (rowId != null)
            setRowId((String) rowId);

        Object editable = params.get("editable");
        if (editable != null)
            mEditable = ((Number)editable).intValue() == 1;

        // swallow move events unless scrolling is enabled
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // mEnableScrolling is read on every touch, so later setEnableScrolling calls take
                // effect without reinstalling the listener. Returning true consumes only
                // ACTION_MOVE, and all other actions still reach the WebView.
                return !mEnableScrolling && event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    @Override
    public void setEditing(boolean editing) {
        if (!mEditable)
            return;

        if (editing && !isReadonly) {
            // enable contentEditable flag for mWebView
            String html = String.format("<div id=\"df_contentEditable_editDiv\" contentEditable=\"true\">%s</div>", mHtmlSource);
            mWebView.loadDataWithBaseURL("fake://fake.de", html, "text/html", "utf-8", null);
        } else {
            // restore the plain html source
            mWebView.loadDataWithBaseURL("fake://fake.de", mHtmlSource, "text/html", "utf-8", null);
        }
    }

    @Override
    public boolean isVisibleDuringEditing(boolean editing) {
        return true;
    }

    /**
     * The script runs asynchronously and reports through saveHtml. await returns after at most one
     * second, and the method then returns whatever mHtmlSource holds, so a late or failed report
     * gives back the previous source. If the editing div is absent, the script fails before
     * calling saveHtml.
     */
    public String readHtmlContent() {
        // init CountDownLatch and read HTML Code from mWebView
        latch = new CountDownLatch(1);
        mWebView.loadUrl("javascript:window.HTMLOUT.saveHtml(document.getElementById('df_contentEditable_editDiv').innerHTML);");
        try {
            latch.await(1, TimeUnit.SECONDS);
            return mHtmlSource;
        } catch (InterruptedException e) {
            return mHtmlSource;
        }
    }

    @JavascriptInterface
    public void saveHtml(String html){
        this.mHtmlSource = html;
        try {
            latch.countDown();
        }catch(Exception e){

        }
    }

    public boolean getEnableScrolling() {
        return mEnableScrolling;
    }

    public void setEnableScrolling(boolean enableScrolling) {
        mEnableScrolling = enableScrolling;
    }

    public String getHtmlSource() {
        return mHtmlSource;
    }

    public void setHtmlSource(String source) {
        // Reloading here drops any contentEditable wrapper added by setEditing.
        mHtmlSource = source;
        mWebView.loadDataWithBaseURL("fake://fake.de", mHtmlSource, "text/html", "utf-8", null);
    }

    public void setReadonly(boolean isReadonly) {
        this.isReadonly = isReadonly;
    }
}
