/*
 * Shows the page's load progress in MainActivity's progress bar. It answers the page's prompt()
 * calls by calling a class in co.jalvenor.plugins by reflection, and any failure is logged and
 * cancels the prompt.
 */
package co.jalvenor.webkit;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bratazo.bratazo.MainActivity;

import org.json.JSONArray;

public class WebChromeClientImpl extends WebChromeClient {

    private static final String TAG = "WebChromeClientImpl";

    public WebChromeClientImpl(Activity activity) {
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = MainActivity.getProgressBar();
        progressBar.setProgress(newProgress);
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    // The page calls a plugin with prompt("<JSName>.<method>", JSON array of String params);
    // the plugin's String return value is the prompt's answer.
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        try {
            // The last dot splits the class from the method; a message without one gives -1, and
            // substring then throws.
            int dot = message.lastIndexOf('.');
            JSONArray jsonParams = new JSONArray(defaultValue);
            String[] params = new String[jsonParams.length()];
            for (int i = 0; i < params.length; i++)
                params[i] = jsonParams.getString(i);

            // Each call builds a new instance, so state kept between calls must be static.
            Class<?> plugin = Class.forName("co.jalvenor.plugins." + message.substring(0, dot));
            Object returnValue = plugin.getMethod(message.substring(dot + 1), String[].class)
                    .invoke(plugin.getConstructor().newInstance(), (Object) params);
            // A non-String answer throws ClassCastException, which cancels the prompt.
            result.confirm((String) returnValue);
        } catch (Exception e) {
            Log.e(TAG, message, e);
            result.cancel();
        }
        // True tells the WebView the prompt was handled, so it shows no dialog of its own, even
        // after a failure.
        return true;
    }
}
