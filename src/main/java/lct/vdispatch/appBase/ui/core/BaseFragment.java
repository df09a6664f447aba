/*
 * Tracks whether the fragment's view exists and hands out a default Realm that is opened on first
 * use, stays open while the view is torn down and recreated, and is closed only in onDestroy.
 * Subclasses build their view through createView, because onCreateView is final.
 */
package lct.vdispatch.appBase.ui.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.realm.Realm;

import lct.vdispatch.appBase.utils.Utils;

public class BaseFragment extends Fragment {
	private Realm mRealmForView;
	private boolean mIsRealmAvailableForView;
	private boolean mIsViewCreated;


	public Realm getRealmForView() {
		// This flag is false only after onDestroy, so until then a Realm is available even while
		// there is no view.
		if (!mIsRealmAvailableForView) {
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
		mIsRealmAvailableForView = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mIsRealmAvailableForView = true;
		// isViewCreated reports true from here until onDestroyView.
		mIsViewCreated = true;
		return createView(inflater, container, savedInstanceState);
	}

	/**
	 * Override point for building the view; the default defers to Fragment's own onCreateView.
	 */
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mIsRealmAvailableForView = true;
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		mIsViewCreated = false;
		super.onDestroyView();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		mIsViewCreated = false;
		// From here on getRealmForView returns null, and the open Realm is closed below.
		mIsRealmAvailableForView = false;
		if (mRealmForView != null) {
			Utils.closeQuietly(mRealmForView);
			mRealmForView = null;
		}
	}

	public boolean isViewCreated() {
		return mIsViewCreated;
	}
}
