/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed registration token is stored in
 * PluginFirebase and given to AppsFlyer for uninstall tracking, and incoming messages become local
 * notifications through PushService. A data payload with a non-empty message takes priority; the
 * notification payload is used only when the data map is empty or has no message. When the data
 * payload carries an image URL, the image is fetched before the notification is built, and a null
 * result falls back to a text-only notification.
 */
package com.lanlalix.plugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.service.PushService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LanlalixFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    /**
     * Called when the FCM registration token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // Storing the token here lets other code read it later through getFCMToken.
        PluginFirebase.getInstance().setFCMToken(token);
        PluginAppsFlyer.getInstance().updateServerUninstallToken(this.getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Fall back to the notification payload when there is no data payload or it carries no
        // message
        boolean useNotification = remoteMessage.getData().isEmpty();
        // Only a non-empty "message" data entry is shown from the data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            String msg = remoteMessage.getData().get("message");
            String img_url = remoteMessage.getData().get("image");
            String msgTitle = remoteMessage.getData().get("title");
            if (msgTitle == null || msgTitle.isEmpty()) {
                // A missing or empty title in the data payload falls back to the app name
                // resource.
                msgTitle = getResources().getString(R.string.app_name);
            }

            if (msg != null && !msg.isEmpty()) {
                if (img_url != null && !img_url.isEmpty()) {
                    // Blocks until the image is fetched; a failed fetch or decode returns null,
                    // and the text-only notification is shown instead.
                    Bitmap big_img = getBitmapfromUrl(img_url);
                    if (big_img == null) {
                        sendNotification(msg, msgTitle);
                    }
                    else {
                        sendNotification(msg, msgTitle, big_img);
                    }
                }
                else {
                    sendNotification(msg, msgTitle);
                }
            }
            else {
                // A data payload without a message hands off to the notification payload below, if
                // one is present.
                useNotification = true;
            }
        }

        if (useNotification && remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String msgTitle = remoteMessage.getNotification().getTitle();
            if (msgTitle == null || msgTitle.isEmpty()) {
                msgTitle = getResources().getString(R.string.app_name);
            }
            // A null or empty body makes sendNotification return without showing anything.
            sendNotification(remoteMessage.getNotification().getBody(), msgTitle);
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String title) {
        if (messageBody == null || messageBody.isEmpty()) {
            return;
        }

        // The notification id is random in 1000 to 10999, e.g. Math.random() of 0.5 gives 5000 +
        // 1000 = 6000, so two messages replace each other only when their ids happen to match.
        PushService.shownotify(this, messageBody, title, (int)(Math.random() * 10000) + 1000, true);
        Intent intent = PushService.getIntent();
        intent.setPackage(getPackageName());
        // The PushService intent is started only below Android O, where background service starts
        // are not restricted; from O on, only the notification is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent);
        }
    }

    private void sendNotification(String messageBody, String title, Bitmap bigImage) {
        // Unlike the text version, a null image also returns without any notification, which is
        // why onMessageReceived checks the bitmap before choosing this overload.
        if (messageBody == null || messageBody.isEmpty() || bigImage == null) {
            return;
        }

        PushService.showNotifyWithImage(this, messageBody, (int)(Math.random() * 10000) + 1000, true, bigImage, title);
        Intent intent = PushService.getIntent();
        intent.setPackage(getPackageName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent);
        }
    }

    /**
     * Opens an HttpURLConnection, decodes the response stream into a Bitmap and disconnects in
     * finally; any exception, including a malformed URL, yields null, and decodeStream also
     * returns null for data it cannot decode.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void scheduleJob() {
    }
}
