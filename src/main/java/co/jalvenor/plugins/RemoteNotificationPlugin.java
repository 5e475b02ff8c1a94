/*
 * Exposes the entry point the JS side calls for remote notifications, and names the JS object and
 * callback functions the notification classes target. askForPermission looks up the device token
 * and, if one exists, schedules its delivery to JS.
 */
package co.jalvenor.plugins;

import android.content.Context;
import android.util.Log;

import co.jalvenor.notification.DeviceTokenService;

import com.bratazo.bratazo.MainActivity;

public class RemoteNotificationPlugin {

    public static final String JSName = "RemoteNotificationPlugin";
    public static final String deviceIdReceiverFuncName = "notifyDeviceRegistered";
    public static final String keyReceiverFuncName = "notifyReceivedRemoteNotification";
    private static final String TAG = "RemoteNotfPlugin";

    public Context mainActContext;

    public RemoteNotificationPlugin() {
        // The context comes from MainActivity's static field, which is null until
        // MainActivity.onCreate has run.
        mainActContext = MainActivity.getmContext();
    }

    public String askForPermission( String[] params) {

        // No permission prompt is shown here; the stored or current
        // device token is passed on to the JS side.

        String cachedDeviceToken = DeviceTokenService.getDeviceToken();
        Log.d(TAG, "askForPermission: device token: " + cachedDeviceToken);
        if ( cachedDeviceToken != null) {
            DeviceTokenService.registerDeviceToken(cachedDeviceToken);
        }
        // The result is always null; the token reaches JS asynchronously through
        // notifyDeviceRegistered, about two seconds later.
        return null;
    }
}
