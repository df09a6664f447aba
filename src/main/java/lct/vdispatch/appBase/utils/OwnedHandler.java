/*
 * A Handler that passes each message to a weakly held owner through handleMessage(owner, msg),
 * which subclasses override. It drops the message when the owner has been collected or no
 * reference was given. This lets delayed messages run without keeping the owner reachable.
 */
package lct.vdispatch.appBase.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class OwnedHandler<T> extends Handler {

    private final WeakReference<T> mWeakOwner;

    /* constructor */
    public OwnedHandler(WeakReference<T> weakOwner, Looper looper) {
        super(looper);

        mWeakOwner = weakOwner;
    }

    //#region override
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // A null reference is allowed and behaves like a collected owner.
        T owner = mWeakOwner != null
            ? mWeakOwner.get()
            : null
            ;

        if (owner != null) {
            handleMessage(owner, msg);
        }
    }

    /**
     * The base version does nothing; subclasses override it to act on the message with a live
     * owner.
     */
    protected void handleMessage(T owner, Message msg) {

    }
    //#endregion
}
