/*
 * Application-wide singleton for reaching the user from anywhere. alert moves to the main thread
 * and shows an AlertDialogFragment on the current top activity. When no dialog can be shown, it
 * runs the callback directly. showPushNotification posts a system notification under its own id,
 * which can later be withdrawn through bolts cancellation tokens.
 */
package lct.vdispatch.appBase.ui.userInteractions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import bolts.CancellationTokenSource;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.functional.Action;
import lct.vdispatch.appBase.utils.Utils;
import lct.vdispatch.appBase.KnownNotifications;

public class UserInteraction
{
	private static UserInteraction sInstance;
	/**
	 * Incremented before use, so the first notification gets ID_BEGIN_USER_INTERACTION + 1 and
	 * each later one a new id, and they never replace each other.
	 */
	private AtomicInteger   mPushNotificationId = new AtomicInteger( KnownNotifications.ID_BEGIN_USER_INTERACTION );
	private Handler mHandler = new Handler( Looper.getMainLooper() );

	// static
	public static UserInteraction getInstance()
	{
		// Created on the first call and kept in the static field afterwards.
		if (sInstance == null) {
			sInstance = new UserInteraction();
		}

		return sInstance;
	}

	public void alert( final String title, final String text, final Action callbackOrNull )
	{
		// A null callback becomes a no-op, so every path below can call run without a null check.
		final Action finalCloseAction = callbackOrNull == null ? new Action()
		{
			@Override
			public void run()
			{
			}
		} : callbackOrNull;

		mHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				App.getAppContext()
						.runOnForeground( new Runnable()
						{
							@Override
							public void run()
							{
								try {
									Activity activity = App.getAppContext().getTopActivity();
									if (activity instanceof FragmentActivity) {
										// A random tag keeps concurrent alerts from colliding in
										// the fragment manager.
										AlertDialogFragment.createAlert( title, text, finalCloseAction )
												.show( ((FragmentActivity)activity).getSupportFragmentManager(),
														UUID.randomUUID().toString() );
									}
									else {
										// When no fragment activity is on top, or showing the
										// dialog failed, the callback runs at once, so the caller
										// is not left waiting for a dialog that never appears.
										finalCloseAction.run();
									}
								}
								catch (Exception e) {
									e.printStackTrace();
									finalCloseAction.run();
								}
							}
						} );
			}
		} );
	}

	public void showPushNotification( PushNotificationOptions options )
	{
		try {
			final int notifyId = mPushNotificationId.incrementAndGet();
			final Context context = App.getAppContext();
			final NotificationManager nm = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
			if (nm == null) {
				return;
			}

			String title = options.title;
			String message = options.message;

			// An identical title and message would repeat the same text, so only the message is
			// kept.
			if (TextUtils.equals( title, message )) {
				title = null;
			}

			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.setBigContentTitle( title );
			style.bigText( message );

			NotificationCompat.Builder builder = new NotificationCompat.Builder( context, KnownNotifications.CHANNEL_ID_DEFAULT )
					.setContentIntent( Utils.createResumePendingAppIntent( context ) )
					.setSmallIcon( R.mipmap.ic_launcher )
					.setStyle( style )
					.setContentTitle( title )
					.setContentText( message )
					.setAutoCancel( true )
					.setPriority( NotificationCompat.PRIORITY_MAX );

			Notification notification = builder.build();

			// A custom sound replaces the default; otherwise the default-sound flag is added to
			// whatever defaults the builder set.
			if (options.sound != null) {
				notification.sound = options.sound;
			}
			else {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			nm.notify( notifyId, notification );

			// Looks up the manager again when it runs and swallows errors, since it may fire long
			// after posting, from the token or from the timer.
			Runnable cancelNotification = new Runnable()
			{
				@Override
				public void run()
				{
					try {
						final NotificationManager nm = (NotificationManager) App.getAppContext().getSystemService( Context.NOTIFICATION_SERVICE );
						if (nm != null) {
							nm.cancel( notifyId );
						}
					}
					catch (Exception e) {
					}
				}
			};

			if (options.cancellationTokenSource != null) {
				options.cancellationTokenSource.getToken().register( cancelNotification );
			}

			// The delay is in milliseconds. A private token source fires the same cancel runnable,
			// so whichever trigger comes first removes the notification.
			if (options.cancelAfter != null) {
				CancellationTokenSource cts = new CancellationTokenSource();
				cts.cancelAfter( options.cancelAfter );
				cts.getToken().register( cancelNotification );
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
