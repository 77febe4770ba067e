package androidx.webkit;

import android.webkit.WebViewClient;

/**
 * Stand-in for androidx.webkit's WebViewClientCompat: the platform's WebViewClient under its name.
 */
public class WebViewClientCompat extends WebViewClient {
}
