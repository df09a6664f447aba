/*
 * Mutable settings for UserInteraction.showPushNotification, including an optional token source
 * and a delay that cancel the notification.
 */
package lct.vdispatch.appBase.ui.userInteractions;

import android.net.Uri;

import bolts.CancellationTokenSource;

public class PushNotificationOptions
{
	public String title;
	public String message;
	public Uri    sound;
	public Object userInfo;
	public CancellationTokenSource cancellationTokenSource;
	public Long cancelAfter;
}
