/*
 * Adds nothing to WebViewClient, and the constructor ignores its activity argument.
 */
package co.jalvenor.webkit;

import android.app.Activity;
import android.webkit.WebViewClient;

// Being the WebView's client keeps the links that the page follows in the app's WebView.
public class WebViewClientImpl extends WebViewClient {

    public WebViewClientImpl(Activity activity) {
    }
}
