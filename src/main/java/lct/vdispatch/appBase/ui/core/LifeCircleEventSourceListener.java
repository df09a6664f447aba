/*
 * Callbacks mirroring lifecycle steps; BaseLCSActivity sends all of them except onCreateView and
 * onDestroyView, which only BaseLCSFragment sends.
 */
package lct.vdispatch.appBase.ui.core;

import android.os.Bundle;

public interface LifeCircleEventSourceListener {
    void onCreate(Bundle savedInstanceState);

    void onCreateView(Bundle savedInstanceState);

    void onDestroy();

    void onDestroyView();

    void onSaveInstanceState(Bundle outState);

    void onStart();

    void onStop();

    void onResume();

    void onPause();

}
