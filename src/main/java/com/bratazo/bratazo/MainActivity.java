/*
 * Hosts the app as a single activity around a WebView that loads a bundled HTML page when the
 * device is online, and otherwise shows an offline text. Its start and stop callbacks keep a
 * static foreground/background flag that MessagingService reads. onStart passes the key of a
 * notification that launched the app to the JS side. Images returned from the picker are uploaded
 * as a multipart POST, and the resulting URL or a cancel is reported to the JS ImagePickerPlugin.
 * Static getters give other classes the WebView, progress bar, application context and this
 * activity.
 */
package com.bratazo.bratazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.jalvenor.connectivity.NetworkManager;
import co.jalvenor.jsbridge.JSBridge;
import co.jalvenor.plugins.ImagePickerPlugin;
import co.jalvenor.plugins.RemoteNotificationPlugin;
import co.jalvenor.storage.PersistantKeyStorage;
import co.jalvenor.webkit.WebChromeClientImpl;
import co.jalvenor.webkit.WebViewClientImpl;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mvc.imagepicker.ImagePicker;
import com.bratazo.rgsports.R;
import com.sketchproject.infogue.modules.AppHelper;
import com.sketchproject.infogue.modules.VolleyMultipartRequest;
import com.sketchproject.infogue.modules.VolleySingleton;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {

    /**
     * The "middletier.url" system property overrides the default base URL; it builds the upload
     * endpoint and prefixes the returned image path.
     */
    private static final String MIDDLETIER_URL = System.getProperty("middletier.url", "https://team-backend.example/apps");

    private static boolean isBackPressed = false;
    private boolean isReceiverRegistered;
    /**
     * Starts true, becomes false in onStart and is set true again in onStop only when the window
     * has no focus.
     */
    private static boolean appInBackground = true;

    /**
     * Updated by onWindowFocusChanged and read by appDidEnterBackground.
     */
    private static boolean isWindowFocused;

    private IntentFilter intentForBroadcast;
    private Intent mainActIntent;

    /**
     * Set at the end of onCreate; getCurrentActivity returns null before that.
     */
    private static Activity currentActivity = null;

    private static Context mContext;
    /**
     * Holds the application context saved in onCreate; RemoteNotificationPlugin's constructor
     * reads it, so plugins built earlier get null.
     */
    public static Context getmContext() {return mContext;}

    //########################################################################################
    // ALL GLOBALS TO BE ACCESSIBLE BY EVERY MEMBER SHOULD BE HERE
    //########################################################################################
    private static ProgressBar progressBar;
    public static ProgressBar getProgressBar() {return progressBar;}

    private static WebView webView;
    public static WebView getWebView() {
        return webView;
    }

    private static TextView textView;

    public static boolean isAppInBackground() {return appInBackground;}
    //##########################################################################################


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved first, so it is available as soon as the page's plugins start being created.
        mContext = getApplicationContext();

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        WebChromeClient webChromeClient = new WebChromeClientImpl(this);
        webView.setWebChromeClient(webChromeClient);

        WebViewClient webViewClient = new WebViewClientImpl(this);
        webView.setWebViewClient(webViewClient);

        intentForBroadcast = new IntentFilter();
        intentForBroadcast.addAction("registrationComplete");
        intentForBroadcast.addAction("pushMessageReceived");

        NetworkManager nwMan = new NetworkManager();

        // Kept so appWillEnterForeground, which runs from onStart after onCreate, can read the
        // notification extras.
        mainActIntent = getIntent();

        if ( nwMan.isOnline(getApplicationContext()))
            webView.loadUrl("file:///android_asset/www/mobile/main.android.html");
        else {
            // The text view is only looked up and shown on the offline path.
            textView = findViewById(R.id.textView);
            textView.setVisibility(View.VISIBLE);
        }

        Log.d("FormspiderMobile_Log", "Main || Ends");

        currentActivity = this;
        ImagePicker.setMinQuality(600,600);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause clears isReceiverRegistered, so each resume runs this step again.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        isReceiverRegistered = false;
        super.onPause();
    }


    private void registerReceiver(){
        if(!isReceiverRegistered) {

            isReceiverRegistered = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PersistantKeyStorage persistantKeyStorage = new PersistantKeyStorage();
        // When the stored flag is true, the back key skips WebView history and goes to the default
        // Activity handling.
        boolean androidGoBack = persistantKeyStorage.getBooleanValue("activateAndroidGoBack");

        // A back press is consumed here only while the WebView has history to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack()) && (androidGoBack == false) ) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        // The foreground state is updated before super.onStart.
        this.appWillEnterForeground();
        super.onStart();
    }

    private void appWillEnterForeground() {
        Log.d("FormspiderMobile_Log", "MainActivity.appWillEnterForeground");
        appInBackground = false;

        // The extra is set by MessagingService.sendNotification and is cleared at once, because
        // mainActIntent is read only once in onCreate and a later onStart would otherwise send the
        // same key again.
        if ( mainActIntent != null && mainActIntent.getBooleanExtra("pushNotificationReceived", false) == true) {
            mainActIntent.putExtra("pushNotificationReceived", false);

            // Read as a final local so the delayed Runnable can use it; it is null if the extra is
            // missing.
            final String pushedKey = mainActIntent.getStringExtra("pushedKey");

            //Pass the key of the notification that opened the app to the JS side
            final Handler handler = new Handler( Looper.getMainLooper());
            // The key is sent to JS 2000 ms later on the main looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new JSBridge().callFunction(RemoteNotificationPlugin.JSName, RemoteNotificationPlugin.keyReceiverFuncName, new String[]{pushedKey});
                }
            }, 2000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop, so it sees the focus state last recorded by
        // onWindowFocusChanged.
        this.appDidEnterBackground();
    }

    public void appDidEnterBackground() {
        Log.d("FormspiderMobile_Log", "MainActivity.appDidEnterBackground");
        // If the window still has focus when the activity stops, the flag stays false; for
        // example, unfocused on stop sets it true.
        if ( isWindowFocused == false)
            appInBackground = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Recorded before calling super, for appDidEnterBackground to check later.
        isWindowFocused = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * POSTs the bitmap to <base>/bdfservlet with the current time as a query parameter, so every
     * request URL differs. Success reports the image URL to JS; any failure reports pickCancel
     * with the old URL.
     */
    private void uploadImage(Bitmap bitmap) {
        // Creating a volley request for the image upload.
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                MIDDLETIER_URL + "/bdfservlet" + "?timestamp=" + System.currentTimeMillis(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String pickedURL = null;
                        try {
                            // Parse the xml response to get the url of the uploaded image.
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            XmlPullParser pullParser = factory.newPullParser();
                            pullParser.setInput(new StringReader(response));

                            // The parser walks the events until it finds the first text node
                            // starting with "/ImageServlet".
                            int eventType = pullParser.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.TEXT) {
                                        String text = pullParser.getText();
                                        if (text != null && text.startsWith("/ImageServlet")) {
                                            // For example, the text "/ImageServlet?id=5" yields
                                            // the base URL followed by that path.
                                            pickedURL = MIDDLETIER_URL + text;
                                            new JSBridge().callFunction("ImagePickerPlugin", "pickSuccessful", new String[]{ImagePickerPlugin.getDomId(), pickedURL});
                                            // The break stops at the first match, so
                                            // pickSuccessful is called at most once.
                                            break;
                                        }
                                }
                                eventType = pullParser.next();
                            }
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // pickedURL stays null when no text matched or parsing threw, and the old
                        // URL is then handed back to JS.
                        if ( pickedURL == null) {
                            new JSBridge().callFunction("ImagePickerPlugin", "pickCancel", new String[]{ImagePickerPlugin.getDomId(), ImagePickerPlugin.getOldURL()});
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP error is reported to JS the same way as an unmatched
                        // response.
                        new JSBridge().callFunction("ImagePickerPlugin", "pickCancel", new String[]{ImagePickerPlugin.getDomId(), ImagePickerPlugin.getOldURL()});
                    }
                }) {

            /*
             * Here we are passing the image as a jpeg file part
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // AppHelper converts the bitmap to bytes, which are sent as the file part
                // "uploaded_file" named image.jpg.
                params.put("uploaded_file", new DataPart("image.jpg", AppHelper.getFileDataFromDrawable(bitmap), "image/jpeg"));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The request info is a ';'-separated list of name=value pairs, for example
                // "a=1;b=x=y".
                String uploadRequestParams = ImagePickerPlugin.getRequestInfo();
                String[] uploadRequestParamsArr = uploadRequestParams.split(";");
                for (String param: uploadRequestParamsArr) {
                    // The limit of 2 splits only at the first '=', so in the example b maps to
                    // "x=y".
                    String[] paramArr = param.split("=", 2);
                    // For in_delta_xml the value is everything after the "in_delta_xml=" prefix of
                    // that entry.
                    if ( "in_delta_xml".equals(paramArr[0]))
                        params.put(paramArr[0], param.substring("in_delta_xml=".length()));
                    else
                        params.put(paramArr[0], paramArr[1]);
                }
                return params;
            }
        };

        // Adding the request to the volley request queue.
        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(multipartRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result, meaning no image came back, tells JS to restore the old URL.
        Bitmap bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);

        if (bitmap != null) {
            Log.d("ImagePicker", "Bitmap");
            uploadImage(bitmap);
        }
        else {
            new JSBridge().callFunction("ImagePickerPlugin", "pickCancel", new String[]{ImagePickerPlugin.getDomId(), ImagePickerPlugin.getOldURL()});
        }

        // super runs after the result has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

}
