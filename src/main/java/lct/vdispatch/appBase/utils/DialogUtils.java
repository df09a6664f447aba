/*
 * Shows short toast messages for connectivity and general errors, choosing which by
 * Utils.checkInternet. Every message goes through showToast, which uses the app context when given
 * null and posts to the main looper when called from another thread.
 */
package lct.vdispatch.appBase.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import lct.vdispatch.appBase.App;

public class DialogUtils {
    /**
     * Returns true when offline, after showing the connection toast, so callers can stop early.
     */
    public static boolean showErrorIfDisconnect(Context context) {
        if (!Utils.checkInternet(context)) {
            showShortErrorInternet(context);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Being offline takes precedence over the exception: without a connection only the connection
     * message is shown.
     */
    public static void showShortInternetErrorOrUnknown(Context context, Throwable exception) {
        if (Utils.checkInternet(context)) {
            showShortUnknownError(context, exception);
        }
        else {
            showShortErrorInternet(context);
        }
    }

    public static void showShortErrorInternet(Context context) {
        showToast(context, "Please check your internet connection!", Toast.LENGTH_SHORT);
    }

    public static void showShortUnknownError(Context context, Throwable exception) {
        showShortUnknownError(context, null, exception);
    }

    public static void showShortUnknownError(Context context, String message, Throwable exception) {
        // The message acts as a prefix, and the exception text is appended with no separator, so
        // "Upload failed: " plus "timeout" gives "Upload failed: timeout"; the exception is also
        // logged.
        if (message == null) message = "";
        if (exception != null) {
            message += exception.getLocalizedMessage();
            Log.e("DialogUtils", exception.getMessage(), exception);
        }
        else {
            message += "Something is wrong, please try again later!";
        }
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int messageId, int duration) {
        showToast(context, context.getString(messageId), duration);
    }

    public static void showToast(Context context, final String message, final int toastLength) {
        final Context finalContext;
        if (context == null) {
            context = App.getAppContext();
        }
        finalContext = context;

        // Toasts are made on the main thread; from any other thread the same call is posted there,
        // and finalContext is captured because the reassigned parameter can't be used inside the
        // anonymous class.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                // Errors while showing are only printed, so a toast call does not throw to the
                // caller.
                Toast.makeText(context, message, toastLength).show();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(finalContext, message, toastLength).show();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
