/*
 * Records whether the activity is started, resumed or destroyed so callers can check its state
 * before touching the UI. It also hands out one default Realm for view code, opened on first use
 * and closed in onDestroy.
 */
package lct.vdispatch.appBase.ui.core;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;

import lct.vdispatch.appBase.busServices.AppInitializer;
import lct.vdispatch.appBase.utils.Utils;

public class BaseActivity extends AppCompatActivity {
	private Realm mRealmForView;

	private boolean mIsActivityStarted;
	private boolean mIsActivityResumed;
	private boolean mIsActivityDestroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsActivityDestroyed = false;
		AppInitializer.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mIsActivityStarted = true;
	}

	@Override
	protected void onStop() {
		// The flag drops before super.onStop, so code run from the super call already sees the
		// activity as stopped; onPause clears its flag in the same order.
		mIsActivityStarted = false;
		super.onStop();

	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActivityResumed = true;
	}

	@Override
	protected void onPause() {
		mIsActivityResumed = false;
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mIsActivityResumed = false;
		mIsActivityStarted = false;
		mIsActivityDestroyed = true;
		// Closes the Realm handed out by getRealmForView, so it cannot outlive the activity.
		if (mRealmForView != null) {
			Utils.closeQuietly(mRealmForView);
			mRealmForView = null;
		}
	}

	public Realm getRealmForView() {
		// Once the activity is finishing or destroyed, no Realm is handed out and any open one is
		// closed, so callers must handle null.
		if(isActivityFinishingOrDestroyed()){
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

	public void onBackPressed(View view) {
		onBackPressed();
	}

	public boolean isActivityResumed() {
		return mIsActivityResumed;
	}

	public boolean isActivityStarted() {
		return mIsActivityStarted;
	}

	public boolean isActivityStartedAndResumed() {
		return mIsActivityStarted && mIsActivityResumed;
	}

	public boolean isActivityStartedOrResumed(){
		return mIsActivityStarted || mIsActivityResumed;
	}

	public boolean isActivityFinishingOrDestroyed() {
		// isFinishing turns true as soon as finish is called, before onDestroy, so this also
		// catches an activity that is on its way out.
		return mIsActivityDestroyed || isFinishing();
	}
}
