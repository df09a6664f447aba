/*
 * Forwards the activity's lifecycle callbacks to registered listeners, so helper objects can
 * follow the activity without subclassing it. Setup events reach listeners after the framework
 * call, and teardown events reach them before it. Listeners are called in registration order.
 */
package lct.vdispatch.appBase.ui.core;

import android.os.Bundle;

import java.util.ArrayList;

public class BaseLCSActivity extends BaseActivity implements LifeCircleEventSource {
    /**
     * Duplicates are allowed and each copy gets every event; remove takes out one occurrence.
     * Adding or removing a listener from inside a callback makes the for-each loop throw
     * ConcurrentModificationException.
     */
    private ArrayList<LifeCircleEventSourceListener> mListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only listeners added before super.onCreate finishes get this event; later ones start
        // with whichever event follows.
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners run before BaseActivity.onDestroy closes the view Realm, so they can still use
        // getRealmForView.
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onStart();
        }
    }

    @Override
    protected void onStop() {
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onStop();
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onResume();
        }
    }

    @Override
    protected void onPause() {
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super, so listeners add their own entries to a bundle that already holds the
        // framework's state.
        for (LifeCircleEventSourceListener lcs : mListeners) {
            lcs.onSaveInstanceState(outState);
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
