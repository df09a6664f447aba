/*
 * Base for objects that hold their owner weakly; getOwner yields null if no reference was given or
 * the owner is gone.
 */
package lct.vdispatch.appBase.utils;

import java.lang.ref.WeakReference;

public abstract class ChildObject<T> {
    private final WeakReference<T> mWeakOwner;

    protected ChildObject(WeakReference<T> weakOwner) {
        mWeakOwner = weakOwner;
    }

    public T getOwner() {
        return mWeakOwner != null ? mWeakOwner.get() : null;
    }
}
