/*
 * Shows a local chart page in a WebView and feeds it JavaScript commands that subclasses build.
 * setAggregation stores the turnover model in currentNode and asks the subclass to redraw. Each
 * redraw ends in callFunction, which queues commands while the page is still loading and posts
 * them to the web view once loading has finished. The page-finished callback sets the loaded flag
 * and replays the queue in order, so commands issued early are not lost.
 */
package de.bralevel.dashface.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.models.turnover.AggregationBase;
import de.bralevel.dashface.models.turnover.TurnoverModel;

import java.util.ArrayList;
import java.util.List;

public abstract class AggregationBaseWebView extends RelativeLayout {
    TurnoverModel currentNode;
    private boolean webviewLoaded = false;
    /**
     * Pending javascript: URLs in the order they were requested; emptied once they have been
     * replayed.
     */
    private final List<String> mCallStack = new ArrayList<>();
    private final WebView webview;

    @SuppressLint("SetJavaScriptEnabled")
    public AggregationBaseWebView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = LayoutInflater.from(DashfaceApplication.getInstance());

        View mLayout = mInflater.inflate(R.layout.aggregation_chart_webview, this, true);
        webview = mLayout.findViewById(R.id.webview);
        // If the layout has no web view, setup stops here. The loaded flag then never turns true,
        // so later commands only collect in the queue.
        if (webview == null) {
            return;
        }

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                // Only move events are consumed, so drags never reach the web view while taps and
                // other events still do.
                return (m.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("dashface", "Page finised: " + url);
                // Only a page URL counts as finished loading. Replay goes through callFunction,
                // which now posts each command, and the queue is cleared afterwards so nothing
                // runs twice.
                if (!url.contains("javascript")) {
                    webviewLoaded = true;
                    for (String s : mCallStack) {
                        callFunction(s);
                    }
                    mCallStack.clear();
                }
            }
        });

        webview.loadUrl("file:///android_asset/rgraphview.html");
        webview.setPadding(0, 0, 0, 0);
    }

    public void setAggregation(AggregationBase item) {
        currentNode = item.getTurnoverModel();
        refreshDataDisplay();
    }

    String getString(int resId) {
        return DashfaceApplication.getInstance().getString(resId);
    }

    protected abstract void refreshDataDisplay();

    // Calls made before the page has finished loading are queued and replayed afterwards.
    void callFunction(final String s) {
        if (!webviewLoaded) {
            mCallStack.add(s);
        } else {
            // Posting runs loadUrl on the web view's thread, whatever thread the caller is on.
            webview.post(() -> webview.loadUrl(s));
        }
    }
}
