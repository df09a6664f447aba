/*
 * Keeps one shared Firebase push token in private SharedPreferences together with a flag saying
 * whether the server has it, and gets the token to the server through the job transport
 * connections. registerPushNotification hops to the main thread, and then either reuses a token
 * that is already stored or asks Firebase for one on a pool thread, optionally deleting the old
 * instance ID first. Every newly stored token clears the flag and starts a sync, whether it comes
 * from this class or from the messaging service's onNewToken.
 */
package lct.vdispatch.appBase.cloudMessaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.plexsuss.IJobTransportConnection;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnectionState;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.utils.Utils;

import com.github.signalr4j.client.Action;

public class CloudMessagingHelper {
    private static final String TAG = "FcmHelper";

    private static final String TOKEN_KEY = "token";
    private static final String SENT_KEY = "sent";

    private static final CloudMessagingHelper sInstance = new CloudMessagingHelper();

    private CloudMessagingHelper(){

    }

    public static CloudMessagingHelper getInstance() {
        return sInstance;
    }

    /**
     * A null context falls back to the application context, so callers without a context still
     * reach the same preferences file.
     */
    private static SharedPreferences getPref(Context context) {
        if (context == null)
            context = App.getAppContext();

        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored; otherwise the token is prefixed with a transport tag,
     * for example stored "abc" gives "FCM|abc".
     */
    public String getToken(Context context) {
        String token = getPref(context).getString(TOKEN_KEY, "");

        return TextUtils.isEmpty(token) ? null : "FCM|" + token;
    }

    public void registerPushNotification(final Context context) {
        registerPushNotification(context, false);
    }

    public void registerPushNotification(final Context context, final boolean refreshToken) {
        // The rest of registration always runs on the main thread; from any other thread it is
        // posted there and this call returns before it runs.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            registerPushNotificationImpl(context, refreshToken);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    registerPushNotificationImpl(context, refreshToken);
                }
            });
        }
    }

    private void registerPushNotificationImpl(Context context, final boolean refreshToken) {
        try {
            if (context == null)
                context = App.getAppContext();

            if (!Utils.isGooglePlayServicesAvailable(context))
                return;

            // Refreshing clears the sent flag and the stored token, so the next token Firebase
            // returns differs from the stored value and is not skipped as unchanged.
            if (refreshToken) {
                markAsNotSentTokenToServer(context);
                storeToken(context, null);
            } else if (!TextUtils.isEmpty(getToken(context))) {
                ensureSyncTokenToServer(context);
                return;
            }

            final Context finalContext = context;

            // Firebase work is moved off the main thread, since deleteInstanceId blocks until it
            // finishes.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (refreshToken) {
                            try {
                                // A failed delete is only logged, so a token is still requested
                                // afterwards.
                                FirebaseInstanceId.getInstance().deleteInstanceId();
                            } catch (Throwable e) {
                                Log.e(TAG, "deleteInstanceId failed", e);
                            }
                        }

                        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();

                        task.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                // A failed or empty result is logged and leaves the stored token
                                // as it was.
                                if (!task.isSuccessful() || task.getResult() == null) {
                                    Log.e(TAG, "getInstanceId failed", task.getException());
                                    return;
                                }

                                String token = task.getResult().getToken();

                                CloudMessagingHelper.getInstance().storeToken(finalContext, token);
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "registerPushNotificationImpl failed", e);
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void markAsNotSentTokenToServer(Context context) {
        getPref(context).edit().putBoolean(SENT_KEY, false).commit();
    }

    /**
     * An unchanged token, including null over null, returns early without touching the flag or
     * starting a sync. A new value is written with the flag cleared, and only a non-empty one is
     * sent.
     */
    void storeToken(Context context, String token) {
        SharedPreferences pref = getPref(context);

        if(TextUtils.equals(token, pref.getString(TOKEN_KEY, null)))
            return;

        pref.edit()
                .putString(TOKEN_KEY, token)
                .putBoolean(SENT_KEY, false)
                .commit();

        markAsNotSentTokenToServer(context);

        if(!TextUtils.isEmpty(token))
            ensureSyncTokenToServer(context);
    }

    private void ensureSyncTokenToServer(Context context) {
        // Nothing is sent when the flag says the server already has the token, or when no token is
        // stored.
        if (getPref(context).getBoolean(SENT_KEY, false))
            return;

        if (TextUtils.isEmpty(getToken(context)))
            return;

        markAsNotSentTokenToServer(App.getAppContext());

        JobTransportConnections.forEach(new Action<IJobTransportConnection>() {
            @Override
            public void run(IJobTransportConnection connection) throws Exception {
                // Connections that are not Ready are skipped, so their token is only sent if a
                // later sync reaches them while they are Ready.
                if(connection.getState() == JobTransportConnectionState.Ready){
                    connection.updatePushToken();
                }
            }
        });
    }
}
