/*
 * Receives Firebase data messages and routes them by their "T" entry, either handing a dispatch
 * JSON payload to the dispatch processor or showing a text as a local notification. New tokens
 * from Firebase go to CloudMessagingHelper, which stores them and sends them to the server.
 */
package lct.vdispatch.appBase.cloudMessaging;

import android.media.RingtoneManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.DispatchMessageProcessor;
import lct.vdispatch.appBase.busServices.plexsuss.DispatchTransportType;
import lct.vdispatch.appBase.ui.userInteractions.PushNotificationOptions;
import lct.vdispatch.appBase.ui.userInteractions.UserInteraction;

public class MyFcmService extends FirebaseMessagingService {
    private static final String TAG = "MyFcmService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            Map<String, String> data = remoteMessage.getData();

            String messageType = data.get("T");

            // Messages without a type are shown as plain notifications using their "message"
            // entry.
            if (messageType == null || TextUtils.isEmpty(messageType)) {
                sendNotification(data.get("message"));
                return;
            }

            switch (messageType) {
                case "J3":
                    String json = data.get("D");
                    // The "D" entry is processed as raw dispatch JSON and marked as arriving by
                    // push.
                    DispatchMessageProcessor.getInstance().processRawJson(null, json, DispatchTransportType.push);
                    break;

                case "MSG":
                    // Text messages raise a notification only while the app has no foreground
                    // activity; other type values are ignored.
                    if(!App.getAppContext().hasForegroundActivities())
                        sendNotification(data.get("D"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        CloudMessagingHelper.getInstance().storeToken(App.getAppContext(), token);
    }

    private void sendNotification(String messageBody) {
        // Empty or missing bodies produce no notification.
        if (TextUtils.isEmpty(messageBody))
            return;

        PushNotificationOptions options = new PushNotificationOptions();
        options.title = getString(R.string.app_name);
        options.message = messageBody;
        options.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        UserInteraction.getInstance().showPushNotification(options);
    }
}
