/*
 * Turns incoming push messages into system notifications and forwards their key to the JS side.
 * Only a data payload triggers handling; its "message", "sound" and "key" entries are read once.
 * One second later, on the main thread, a notification is posted whose tap opens MainActivity with
 * the key as an intent extra. If the app is in the foreground, the key is also sent to JS at once.
 * A notification-only payload is just logged.
 */
package co.jalvenor.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.jalvenor.jsbridge.JSBridge;
import co.jalvenor.plugins.RemoteNotificationPlugin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bratazo.bratazo.MainActivity;
import com.bratazo.rgsports.R;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        //Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
            // Any non-empty data map is handled, so a message with both payload kinds produces a
            // notification from its data part.
            handleNotification(message.getData());

        }

        //Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }

    }

    private void handleNotification(Map<String, String> payload) {
        Log.d(TAG, "Short lived task is done.");
        // Any missing entry comes back as null and is passed on unchanged; a null sound selects
        // the default notification sound.
        final String pushedMessage = payload.get("message");
        final String pushedSound = payload.get("sound");
        final String pushedKey = payload.get("key");

        // The Runnable captures the final locals and runs 1000 ms later on the main looper,
        // regardless of the service's own thread.
        final Handler handler = new Handler( Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MessagingService.this.sendNotification(pushedMessage, pushedSound, pushedKey);
                //if the app is in foreground, pass the key to the JS side now
                if ( MainActivity.isAppInBackground() == false) {
                    Log.d(TAG, "App in foreground and notification is received.");
                    new JSBridge().callFunction(RemoteNotificationPlugin.JSName, RemoteNotificationPlugin.keyReceiverFuncName, new String[]{pushedKey});
                }
            }
        }, 1000);
    }

    private void sendNotification(String messageBody, String sound, String key) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Both extras are read back by MainActivity.appWillEnterForeground.
        intent.putExtra("pushNotificationReceived", true);
        intent.putExtra("pushedKey", key);
        // The cast keeps only the low 32 bits of the current millisecond count, so the request
        // code can be negative, but it differs between notifications posted in different
        // milliseconds.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis() /* request code */, intent, 0);

        Uri notfSoundUri;
        // Only a non-blank sound name is looked up, as a raw resource of this package.
        if ( sound != null && sound.trim().length() != 0) {
            try {
                int soundId = getResources().getIdentifier(sound, "raw", getPackageName());
                // getIdentifier returns 0 for an unknown name, so an exception is thrown to reach
                // the same default-sound fallback as a failed lookup.
                if (soundId == 0)
                    throw new Resources.NotFoundException(sound);
                notfSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + soundId);
            }
            catch( Exception e) {
                notfSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        else {
            notfSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }


        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.tennisball)
                .setContentTitle("TEAMAPP")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(notfSoundUri)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The fixed ID 0 makes each new notification replace the one shown before.
        notificationManager.notify(0 /* ID of notification */, notification);
    }



}
