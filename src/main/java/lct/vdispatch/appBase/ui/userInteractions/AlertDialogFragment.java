/*
 * Dialog fragment that shows either a cancelable alert with an OK button or a non-cancelable
 * confirm with OK and Cancel, chosen by which factory set the callback. Its state lives in plain
 * fields rather than arguments, so the instance is retained across configuration changes. The
 * buttons and cancellation all end in done, which reports the outcome to the callback.
 */
package lct.vdispatch.appBase.ui.userInteractions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import lct.vdispatch.appBase.functional.Action;
import lct.vdispatch.appBase.functional.Action1;
import lct.vdispatch.appBase.ui.core.BaseDialogFragment;

public class AlertDialogFragment extends BaseDialogFragment
{
    // fields
    private Action1<Boolean> mConfirmAction;
	private Action mAlertCallback;
    private String mTitle;
    private String mMessage;

	public static AlertDialogFragment createConfirm( String title, String message,
													 Action1<Boolean> confirmAction )
	{
		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.mTitle = title;
		dialog.mMessage = message;
		dialog.mConfirmAction = confirmAction;

		return dialog;
	}

	public static AlertDialogFragment createAlert( String title, String message,
												   Action alertCallback )
	{
		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.mTitle = title;
		dialog.mMessage = message;
		dialog.mAlertCallback = alertCallback;

		return dialog;
	}

	// override
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Set before super.onCreate; without retention the factory-set fields would be lost on
		// recreation, and createDialog would dismiss the dialog straight away.
		setRetainInstance( true );
		super.onCreate( savedInstanceState );
	}

	@Override
	protected Dialog createDialog( Bundle savedInstanceState )
	{
		// An instance recreated without going through a factory has no callbacks, so it closes
		// itself instead of showing a dialog with nothing to report to.
		if (mConfirmAction == null && mAlertCallback == null) {
			dismiss();
			return null;
		}

		boolean cancelable = mConfirmAction == null;

		AlertDialog.Builder ab = new AlertDialog.Builder( getActivity() )
				.setCancelable( cancelable );

		// An empty message falls back to the title, and a title equal to the message is dropped.
		// For example, title "Error" with message "" shows just "Error" as the message, with no
		// title.
		String msg = mMessage;
		if (TextUtils.isEmpty( msg )) {
			msg = mTitle;
		}

		String title = TextUtils.equals( mTitle, msg ) ? null : mTitle;

		if (!TextUtils.isEmpty( title )) {
			ab.setTitle( title );
		}
		ab.setMessage( msg );

		if (mConfirmAction != null) {
			ab.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					done( false );
				}
			} );
		}

		ab.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				done( true );
			}
		} );

		Dialog result = ab.create();
		result.setCanceledOnTouchOutside( cancelable );
		result.setCancelable( cancelable );
		result.show();

		setCancelable( cancelable );
		return result;
	}

	@Override
	public void onCancel( DialogInterface dialog )
	{
		super.onCancel( dialog );
		done( false );
	}

	// private
    private void done( boolean result )
    {
        // Cleared before running, so the confirm callback fires at most once even if a button
        // click and onCancel both arrive here. The alert callback is not cleared.
        Action1<Boolean> confirmAction = mConfirmAction;
        mConfirmAction = null;

        if (confirmAction != null) {
            confirmAction.run( result );
        }

		Action alertCallback = mAlertCallback;
		if( alertCallback != null ) {
			alertCallback.run();
		}
    }


}
