/*
 * Robolectric tests that launch MainActivity from its launcher intent and then act as the page,
 * through the WebView's chrome client. They also act as the system, by starting the services that
 * resolve for Firebase's intents and by returning activity results. Work posted to the main looper
 * runs only when a test idles it, so the helpers idle the looper before reading the last script
 * the WebView evaluated. The image test needs the middletier.url system property.
 */
package com.bratazo.bratazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.*;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.webkit.JsPromptResult;
import android.widget.TextView;

import co.jalvenor.jsbridge.JSBridge;
import co.jalvenor.storage.PersistantKeyStorage;
import com.bratazo.rgsports.R;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.*;
import java.net.URI;
import java.time.Duration;

import middletier.MiddleTier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static final String PAGE = "file:///android_asset/www/mobile/main.android.html";
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, resume and visible, so the WebView exists before the helpers
     * below touch it.
     */
    ActivityController<MainActivity> launch(Bundle extras) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher.putExtras(extras)).setup();
    }

    static ShadowWebView page() {
        return shadowOf(MainActivity.getWebView());
    }

    // As the page does: prompt("<plugin>.<method>", JSON params)
    static String callFromPage(String pluginMethod, String jsonParams) {
        // The array lets the receiver store the confirmed text; it stays null when the prompt is
        // cancelled or confirmed with null.
        String[] answer = new String[1];
        page().getWebChromeClient().onJsPrompt(MainActivity.getWebView(), PAGE, pluginMethod, jsonParams,
                new JsPromptResult(result -> answer[0] = ((JsPromptResult) result).getStringResult()));
        return answer[0];
    }

    void deliver(String action, Bundle extras) throws Exception {
        // Runs the service the package resolves for the action, once, with this intent, so the
        // extras arrive as a delivered message; with no matching service, serviceInfo is read from
        // null and throws.
        Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtras(extras);
        String service = context.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    /**
     * Runs main-looper work due within millis of fake time, such as JSBridge's posts, and returns
     * the last evaluated script, which is null if none has run yet.
     */
    static String idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return page().getLastEvaluatedJavascript();
    }

    /**
     * Polls up to 100 times, 100 ms of real time apart, for a script starting with prefix, for
     * answers that arrive from other threads. String.valueOf turns a missing script into "null".
     * The last script is returned even when time runs out, so the caller's assertion shows what
     * arrived.
     */
    static String awaitPageCall(String prefix) throws InterruptedException {
        for (int i = 0; i < 100 && !String.valueOf(idleFor(0)).startsWith(prefix); i++)
            Thread.sleep(100);
        return idleFor(0);
    }

    @Test
    public void startOnlineLoadsThePageAndShowsItsProgress() throws Exception {
        MainActivity activity = launch(new Bundle()).get();
        assertEquals(activity.getComponentName(), activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent());
        assertEquals(PAGE, page().getLastLoadedUrl());
        assertTrue(MainActivity.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(new String(activity.getAssets().open("www/mobile/main.android.html").readAllBytes()).contains("askForPermission"));

        // Progress below 100 shows the bar, and 100 hides it.
        page().getWebChromeClient().onProgressChanged(MainActivity.getWebView(), 40);
        assertEquals(40, MainActivity.getProgressBar().getProgress());
        assertEquals(View.VISIBLE, MainActivity.getProgressBar().getVisibility());
        page().getWebChromeClient().onProgressChanged(MainActivity.getWebView(), 100);
        assertEquals(View.GONE, MainActivity.getProgressBar().getVisibility());
    }

    @Test
    public void startOfflineShowsTheMessageAndLoadsNoPage() {
        // A null active network makes NetworkManager.isOnline false, so the offline text shows and
        // no page is loaded.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TextView textView = launch(new Bundle()).get().findViewById(R.id.textView);
        assertNull(page().getLastLoadedUrl());
        assertEquals(View.VISIBLE, textView.getVisibility());
        assertEquals(context.getString(R.string.offline), textView.getText().toString());
    }

    @Test
    public void backKeyWalksTheWebViewHistoryUnlessAndroidGoBackIsStored() {
        MainActivity activity = launch(new Bundle()).get();
        // Two history entries give goBack somewhere to go, and with activateAndroidGoBack unset,
        // back calls it once.
        page().pushEntryToHistory(PAGE);
        page().pushEntryToHistory(PAGE + "#next");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, page().getGoBackInvocations());

        // Written to the file PersistantKeyStorage reads; with the flag true, back finishes the
        // activity and goBack stays at one.
        context.getSharedPreferences("PersistantKeyStorage", 0).edit().putBoolean("activateAndroidGoBack", true).commit();
        // Sent as a down and then an up event, so handling on either is covered.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        assertEquals(1, page().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageAndJavaCallEachOther() {
        launch(new Bundle());
        // The params are decoded from JSON, so the escaped quotes come back as plain quotes in the
        // echo.
        assertEquals("a|b \"c\"", callFromPage("EchoPlugin.echo", "[\"a\", \"b \\\"c\\\"\"]"));

        // JSONArray escapes the double quotes, the backslash and the newline, leaves the
        // apostrophe as is, and writes null unquoted.
        new JSBridge().callFunction("Plugin", "function", new String[]{"it's \"quoted\" \\ and\nbroken", null});
        assertEquals("Plugin.function(\"it's \\\"quoted\\\" \\\\ and\\nbroken\",null)", idleFor(0));
    }

    @Test
    public void tokenRefreshIsStoredAndPassedToThePageOnAskForPermission() throws Exception {
        launch(new Bundle());
        // An empty token-refresh intent must store the stub's token under DEVICE_TOKEN.
        deliver("com.google.firebase.INSTANCE_ID_EVENT", new Bundle());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, new PersistantKeyStorage().getStringValue("DEVICE_TOKEN"));

        // askForPermission answers the prompt with null and replies to the page later: nothing by
        // 1900 ms, then notifyDeviceRegistered with the token and "FIREBASE" by 2000 ms.
        assertNull(callFromPage("RemoteNotificationPlugin.askForPermission", "[]"));
        assertNull(idleFor(1900));
        assertEquals("RemoteNotificationPlugin.notifyDeviceRegistered(\"" + token + "\",\"FIREBASE\")", idleFor(100));
    }

    @Test
    public void pushMessagePostsANotificationAndReachesThePageOnlyInTheForeground() throws Exception {
        ActivityController<MainActivity> controller = launch(new Bundle());
        Bundle message = new Bundle();
        message.putString("message", "Training at 6");
        message.putString("key", "k1");
        // "message" and "key" are data keys of the stub's RemoteMessage; in the foreground, the
        // key reaches the page within 1000 ms.
        deliver("com.google.firebase.MESSAGING_EVENT", message);
        String k1 = "RemoteNotificationPlugin.notifyReceivedRemoteNotification(\"k1\")";
        assertEquals(k1, idleFor(1000));

        ShadowNotificationManager manager = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = manager.getAllNotifications().get(0);
        assertEquals("TEAMAPP", shadowOf(notification).getContentTitle());
        assertEquals("Training at 6", shadowOf(notification).getContentText());
        assertEquals(R.drawable.tennisball, notification.getSmallIcon().getResId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("pushNotificationReceived", false));
        assertEquals("k1", tap.getStringExtra("pushedKey"));

        // With focus lost, paused and stopped, the page's last script stays k1, while the
        // notification's tap intent now carries k2.
        controller.windowFocusChanged(false).pause().stop();
        message.putString("key", "k2");
        deliver("com.google.firebase.MESSAGING_EVENT", message);
        assertEquals(k1, idleFor(1000));
        notification = manager.getAllNotifications().get(0);
        assertEquals("k2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushedKey"));
    }

    @Test
    public void openedFromANotificationPassesItsKeyOnce() {
        Bundle extras = new Bundle();
        extras.putBoolean("pushNotificationReceived", true);
        extras.putString("pushedKey", "k7");
        ActivityController<MainActivity> controller = launch(extras);
        assertEquals("RemoteNotificationPlugin.notifyReceivedRemoteNotification(\"k7\")", idleFor(2000));

        // The marker must still be the last script after the activity is stopped and resumed, so
        // the key is not sent again on resume.
        MainActivity.getWebView().evaluateJavascript("marker", null);
        controller.pause().stop().start().resume();
        assertEquals("marker", idleFor(2000));
    }

    @Test
    public void pickedImageIsUploadedAndNoImageOrAFailedUploadCancels() throws Exception {
        ShadowActivity activity = shadowOf(launch(new Bundle()).get());
        // These are the params pickImage takes: the DOM id, the old URL, and the upload fields,
        // whose XML holds quotes.
        callFromPage("ImagePickerPlugin.pickImage", "[\"photo\", \"old.png\", \"app=teamapp;user=7;note=;in_delta_xml=<d a=\\\"1\\\"/>\"]");
        ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File picked = new File(context.getCacheDir(), "picked.jpg");
        // A 1300x700 JPEG in the cache dir is the file that the result's Uri points at.
        Bitmap.createBitmap(1300, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picked));
        Intent result = new Intent().setData(Uri.fromFile(picked));
        // MiddleTier listens on loopback on the port of middletier.url, and the answer URL must
        // start with that same base.
        String middleTierUrl = System.getProperty("middletier.url");
        MiddleTier middleTier = new MiddleTier(URI.create(middleTierUrl).getPort());
        try {
            activity.receiveResult(chooser.intent, Activity.RESULT_OK, result);
            // Android's JSONArray writes / as \/, so the slashes are restored before comparing.
            String call = awaitPageCall("ImagePickerPlugin.pickSuccessful").replace("\\/", "/");
            assertTrue(call, call.startsWith("ImagePickerPlugin.pickSuccessful(\"photo\",\"" + middleTierUrl + "/ImageServlet/"));
            // The URL runs from the base up to the closing quote and parenthesis; the fetched file
            // must start with 0xFFD8, as JPEG data does.
            InputStream image = URI.create(call.substring(call.indexOf(middleTierUrl), call.length() - 2)).toURL().openStream();
            assertEquals(0xFFD8, image.read() << 8 | image.read());
        } finally {
            middleTier.stop();
        }
        // With the server stopped, the same result fails to upload, and the page gets pickCancel
        // with the DOM id and the old URL.
        String cancel = "ImagePickerPlugin.pickCancel(\"photo\",\"old.png\")";
        activity.receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertEquals(cancel, awaitPageCall("ImagePickerPlugin.pickCancel"));

        // The marker ensures the pickCancel awaited below is a new call, made for the cancelled
        // chooser, not the earlier one.
        MainActivity.getWebView().evaluateJavascript("marker", null);
        activity.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(cancel, awaitPageCall("ImagePickerPlugin.pickCancel"));
    }
}
