/*
 * Keeps the device's Firebase push token and passes it to the JS side. onTokenRefresh stores each
 * new token in key storage under DEVICE_TOKEN_KEY. getDeviceToken prefers that stored value and
 * only otherwise asks Firebase. registerDeviceToken hands a token to the JS
 * RemoteNotificationPlugin after a delay on the main thread.
 */
package co.jalvenor.notification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.jalvenor.jsbridge.JSBridge;
import co.jalvenor.plugins.RemoteNotificationPlugin;
import co.jalvenor.storage.PersistantKeyStorage;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DeviceTokenService extends FirebaseInstanceIdService  {
    private static final String DEVICE_TOKEN_KEY = "DEVICE_TOKEN";
    private static final String TAG = "DeviceTokenService";

    @Override
    public void onTokenRefresh() {
        //Save the newly retrieved Token to storage
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // The stored copy lets getDeviceToken answer later without asking Firebase again.
        new PersistantKeyStorage().setStringValue(DEVICE_TOKEN_KEY, refreshedToken);
    }

    private static void sendDeviceToken(String deviceToken) {
        // A null token is dropped without a call, so the JS callback never receives a null token.
        if ( deviceToken != null)
            new JSBridge().callFunction(RemoteNotificationPlugin.JSName, RemoteNotificationPlugin.deviceIdReceiverFuncName, new String[]{deviceToken, "FIREBASE"});
    }

    public static void registerDeviceToken(final String deviceToken) {
        // The Handler is bound to the main looper, so this can be called from any thread; the send
        // always runs on the main thread 2000 ms later.
        final Handler handler = new Handler( Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceTokenService.sendDeviceToken(deviceToken);
            }
        }, 2000);
    }

    public static String getDeviceToken() {
        PersistantKeyStorage persistantKeyStorage = new PersistantKeyStorage();
        String deviceToken = persistantKeyStorage.getStringValue(DEVICE_TOKEN_KEY);
        if ( deviceToken != null ) {
            return deviceToken;
        }

        // This fallback runs only when nothing has been stored yet.
        return FirebaseInstanceId.getInstance().getToken(); // may be null
    }
}
