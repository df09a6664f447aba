/*
 * Fragment counterpart of BaseLCSActivity that also forwards view creation and view teardown to
 * its listeners. onCreateView reaches listeners from createView after the base view is built,
 * carrying only the saved state, not the view. Setup events go after the super call and teardown
 * events before it, except onPause, which listeners get after super.onPause.
 */
package lct.vdispatch.appBase.ui.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class BaseLCSFragment extends BaseFragment implements LifeCircleEventSource {
    /**
     * Same listener rules as the activity version: duplicates each get every event, and adding or
     * removing during a dispatch loop throws ConcurrentModificationException.
     */
    private ArrayList<LifeCircleEventSourceListener> mListeners = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onDestroy();
        }
        // Listeners are notified before BaseFragment.onDestroy closes the view Realm, so they can
        // still use getRealmForView.
        super.onDestroy();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A subclass that overrides createView must call super for listeners to be told about the
        // new view.
        View v = super.createView(inflater, container, savedInstanceState);
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onCreateView(savedInstanceState);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // Listeners run before BaseFragment clears isViewCreated, so they still see the view as
        // created.
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onDestroyView();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onSaveInstanceState(outState);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onStart();
        }
    }

    @Override
    public void onStop() {
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onStop();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onResume();
        }
    }

    @Override
    public void onPause() {
        // Unlike the other teardown events, listeners get onPause only after the super call.
        super.onPause();
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onPause();
        }
    }

    @Override
    public void addListener(LifeCircleEventSourceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(LifeCircleEventSourceListener listener) {
        mListeners.remove(listener);
    }
}
