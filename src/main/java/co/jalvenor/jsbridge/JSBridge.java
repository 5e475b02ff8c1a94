/*
 * Runs a function of the page's JavaScript from any thread. The params become a JSON array whose
 * brackets are cut off to leave the argument list. The script is posted to the main thread, where
 * WebView calls must run.
 */
package co.jalvenor.jsbridge;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.bratazo.bratazo.MainActivity;

import org.json.JSONArray;

import java.util.Arrays;

public class JSBridge {

    // Runs plugin.function("param", ...) in the page; each param is quoted as a JSON string (null stays null).
    public void callFunction(String plugin, String function, String[] params) {
        String quotedParams = new JSONArray(Arrays.asList(params)).toString();
        // Example: {"a", null} gives ["a",null], so the script is Plugin.f("a",null).
        final String script = plugin + "." + function + "(" + quotedParams.substring(1, quotedParams.length() - 1) + ")";

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView webView = MainActivity.getWebView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript(script, null);
                else
                    webView.loadUrl("javascript:" + script);
            }
        });
    }
}
