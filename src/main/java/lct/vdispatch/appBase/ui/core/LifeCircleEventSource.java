/*
 * Lets lifecycle listeners register and unregister with an activity or fragment.
 */
package lct.vdispatch.appBase.ui.core;

public interface LifeCircleEventSource {
	void addListener(LifeCircleEventSourceListener listener);
	void removeListener(LifeCircleEventSourceListener listener);
}
