/*
 * Lets subclasses supply their dialog through createDialog, and hands out a default Realm whose
 * life follows the fragment's view. The Realm is closed and refused once the view is destroyed,
 * and access is allowed again when a new dialog or view is created.
 */
package lct.vdispatch.appBase.ui.core;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import io.realm.Realm;

import lct.vdispatch.appBase.utils.Utils;

public class BaseDialogFragment extends AppCompatDialogFragment {
	private boolean mIsFragmentViewDestroyed;
	private Realm mRealmForView;

	public Realm getRealmForView() {
		// After the view is destroyed this returns null and closes any Realm still open.
		if(isFragmentViewDestroyed()){
			if (mRealmForView != null) {
				Utils.closeQuietly(mRealmForView);
				mRealmForView = null;
			}
			return null;
		}
		if (mRealmForView == null) {
			mRealmForView = Realm.getDefaultInstance();
		}
		return mRealmForView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mIsFragmentViewDestroyed = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		mIsFragmentViewDestroyed = false;
		Dialog dialog = createDialog(savedInstanceState);
		return dialog == null ? super.onCreateDialog(savedInstanceState) : dialog;
	}

	protected Dialog createDialog(Bundle savedInstanceState){
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mIsFragmentViewDestroyed = false;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mIsFragmentViewDestroyed = false;
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// If the dismiss message were sent, the dialog's dismiss would reach the fragment's own
		// dismiss handling and remove the retained fragment during a rotation.
		if (getRetainInstance()) {
			/*
			 * A retained fragment outlives its view; close the dialog here
			 * without sending its dismiss message.
			 */
			Dialog dlg = getDialog();
			if (dlg != null) {
				dlg.setDismissMessage(null);
				dlg.dismiss();
			}
		}
		super.onDestroyView();
		// Set after the super call, so the Realm stays usable during super.onDestroyView; from
		// here on getRealmForView returns null.
		mIsFragmentViewDestroyed = true;
		if (mRealmForView != null) {
			Utils.closeQuietly(mRealmForView);
			mRealmForView = null;
		}
	}

	public boolean isFragmentViewDestroyed() {
		return mIsFragmentViewDestroyed;
	}

}
